/*
 * Plays one YouTube video named by the "videoId" and "developerId" intent extras, and reports the
 * outcome to the caller in the "result" extra of a copy of the launching intent. Playback first
 * goes through YouTubePlayerView. If that player fails to initialize, the screen switches to a
 * VideoView fed by a stream URL that the nested extractor fetches and parses on a background
 * thread. A non-modal dialog in the top-end corner holds a close button, shown while YouTube
 * playback is paused or once the VideoView is prepared. videoState, updated by the player
 * callbacks and by onPause, decides whether onResume restarts YouTube playback.
 */
package com.daldavel.module.mercury;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.VideoView;

import androidx.appcompat.widget.AppCompatImageView;

import com.daldavel.mercury.R;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.galvivo.v1.base.Resource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class MercuryVideoActivity extends YouTubeBaseActivity {
	private final static String TAG = "MercuryVideoActivity";
	/**
	 * Values written into the "result" extra; every setResult call in this class passes
	 * UNDEFINED_RESULT as its result code, so the outcome travels only in that extra.
	 */
	public final static int UNDEFINED_RESULT = -1;
	public final static int VIDEO_PLAY_FINISHED = 0;
	public final static int VIDEO_PLAY_CANCELED = 1;
	public final static int UNABLE_TO_PLAY = 2;

	/**
	 * Kept from onCreate and copied as the base of each reply intent, so the caller gets its own
	 * extras back together with "result".
	 */
	Intent mIntent;

	private final Activity mActivity = this;

	private YouTubePlayerView mYTPlayerView;
    private YouTubePlayer mYTPlayer;
    private String mYTVideoId = null;
    private String mYTDeveloperKey = null;

    private long mDelayToShowCloseButton = -1;
    private long mDelayToHideCloseButton = -1;

    /**
     * The onBackground_ values are set only by onPause, to remember whether playback was running
     * when the activity left the foreground.
     */
    enum YTPlayingState {
    	onPlaying, onPaused, onStopped, onBuffering, onSeekTo, 
    	onVideoEnded, onBackground_Playing, onBackground_Paused;
    }
    /**
     * Starting at onPaused means an onPause that arrives before any playback event records
     * onBackground_Paused, so onResume will not call play().
     */
    private YTPlayingState videoState = YTPlayingState.onPaused;

	private VideoView mVideoView = null;
	/**
	 * Milliseconds into the VideoView stream, saved in onPause and sought back to in onResume.
	 */
	private int mCurrentPosition = 0;
    private YouTubeControlDialog mYTCtrlDialog;

	/**
	 * Starts at UNDEFINED_RESULT; onCreate writes a fallback result only while it still is.
	 */
	private int mResult = UNDEFINED_RESULT;

	private String startAt = "";

	/**
	 * Frameless, transparent dialog that holds only the close button; tapping it cancels playback.
	 */
	public class YouTubeControlDialog extends Dialog {


		AppCompatImageView ivCloseButton;

		public YouTubeControlDialog(Context context) {
			super(context, R.style.ThemeOverlay_AppCompat_Dialog);
			// Back presses and outside touches cannot dismiss it, so it closes only when dismiss()
			// is called.
			setCancelable(false);

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(Resource.getLayoutId(context, "promotion_video_control_dialog"));

			Window window = getWindow();

			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			// Without dimming and with NOT_TOUCH_MODAL, touches outside the dialog's small window
			// fall through to the player beneath it.
			window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			window.setGravity(Gravity.TOP | Gravity.END);
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			createCloseButton(context);
		}

		public void createCloseButton(Context context) {
			ivCloseButton = findViewById(Resource.getViewId(context, "iv_close_button"));

			Bitmap bitmap  = BitmapFactory.decodeResource(context.getResources(), Resource.getDrawableId(context, "hive_promotion_btn_native_x"));
			Bitmap orgBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
			ivCloseButton.setImageBitmap(orgBitmap);

			// The click goes through onCancelVideo, which releases the players and reports
			// VIDEO_PLAY_CANCELED.
			ivCloseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onCancelVideo();
				}
			});

			// Black at alpha 117 of 255, about 46% opacity, laid over the button while it is
			// pressed.
			final int CLICK_DIM_COLOR = Color.argb(117, 0, 0, 0);
			// Only handles the pressed look; returning false lets the click listener still receive
			// the gesture.
			ivCloseButton.setOnTouchListener(new View.OnTouchListener() {
				private Rect rect;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					AppCompatImageView imageView = (AppCompatImageView) v;

					switch(event.getAction()) {
						case MotionEvent.ACTION_DOWN: {
							// Bounds are taken in parent coordinates at press time. A MOVE
							// converts the view-relative touch point into the same space, e.g.
							// left 900 plus x 20 gives 920, and the dim is cleared as soon as that
							// point leaves the rect.
							rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
							imageView.setColorFilter(CLICK_DIM_COLOR);
							break;
						}
						case MotionEvent.ACTION_UP: {
							imageView.setColorFilter(0);
							break;
						}
						case MotionEvent.ACTION_MOVE: {
							int x = v.getLeft() + (int)event.getX();
							int y = v.getTop() + (int)event.getY();
							if (! rect.contains(x, y)) {
								imageView.setColorFilter(0);
							} else {
								imageView.setColorFilter(CLICK_DIM_COLOR);
							}

						}
					}
					return false;
				}
			});
		}
	}

    /**
     * Each call builds a new dialog without showing it; show() happens on pause events or
     * VideoView preparation.
     */
    private void initControlDialog() {
        mYTCtrlDialog = new YouTubeControlDialog(mActivity);
    }
	
	// overrides
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		setContentView(getApplicationContext().getResources().getIdentifier("promotion_video_main", "layout", getApplicationContext().getPackageName()));

		mIntent = getIntent();

		// Hides the system bars and keeps them hidden through the listener set up in
		// setSystemUiVisibility.
		setSystemUiVisibility(getWindow().getDecorView());

        // get data from Intent
        mYTVideoId = mIntent.getStringExtra("videoId");
        mYTDeveloperKey = mIntent.getStringExtra("developerId");

        // if previous data is not valid, finish VideoActivity.
        if(TextUtils.isEmpty(mYTVideoId) || TextUtils.isEmpty(mYTDeveloperKey)) {
			prepareFinish();
			Intent reIntent = new Intent(mIntent);
			reIntent.putExtra("result", UNABLE_TO_PLAY);
			reIntent.putExtra("errorMessage", "invalid_parameter" );
			mActivity.setResult(UNDEFINED_RESULT, reIntent);
			mResult = UNABLE_TO_PLAY;
			finish();
			// Still created on this path, so later lifecycle callbacks find a dialog.
			initControlDialog();
            return;
        }

        // construct component
        mYTPlayerView = findViewById(getApplicationContext().getResources().getIdentifier("player", "id", getApplicationContext().getPackageName()));
        // Initialization completes asynchronously in mOnInitializeListener, which either starts
        // the video or falls back to playWithVideoView.
        mYTPlayerView.initialize(mYTDeveloperKey, mOnInitializeListener);

        initControlDialog();

		// Reported until a cancel, finish or error path replaces it, e.g. when the caller finishes
		// the activity.
		if(mResult == UNDEFINED_RESULT) {
			Intent reIntent = new Intent(mIntent);
			reIntent.putExtra("result", UNDEFINED_RESULT);
			mActivity.setResult(UNDEFINED_RESULT, reIntent);
		}
    }
    
    /**
     * No call to super, so the back key never closes the screen; only the close button, the end of
     * the video or an error does.
     */
    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed()");
    }

	/**
	 * Posting to the main looper lets any thread call this; players are released before the result
	 * is set and finish() runs.
	 */
	public void onCancelVideo() {
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				prepareFinish();
				Intent reIntent = new Intent(mIntent);
				reIntent.putExtra("result", VIDEO_PLAY_CANCELED);
				mActivity.setResult(UNDEFINED_RESULT, reIntent);
				mResult = VIDEO_PLAY_CANCELED;
				finish();
			}
		});
	}

	/**
	 * Reached from the YouTube onStopped callback after the video ended, and from VideoView
	 * completion.
	 */
	public void onFinishVideo() {
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				prepareFinish();
				Intent reIntent = new Intent(mIntent);
				reIntent.putExtra("result", VIDEO_PLAY_FINISHED);
				mActivity.setResult(UNDEFINED_RESULT, reIntent);
				mResult = VIDEO_PLAY_FINISHED;
				finish();
			}
		});
	}

	/**
	 * Also nulls both references, so onDestroy's checks skip them and a late extractor result sees
	 * a null VideoView and stops.
	 */
	private void prepareFinish() {
		if(mYTPlayer != null) {
			mYTPlayer.release();
			mYTPlayer = null;
		}
		if(mVideoView != null) {
			mVideoView.stopPlayback();
			mVideoView = null;
		}
	}

	@Override
    protected void onPause() {
    	Log.i(TAG, "onPause()");

		// The close button is hidden while the screen is in the background; onResume shows it
		// again only for the VideoView.
		if (mYTCtrlDialog != null) {
			mYTCtrlDialog.dismiss();
		}

    	// Example: playing when the home key is pressed gives onBackground_Playing, and onResume
    	// then calls play().
    	if(videoState == YTPlayingState.onPlaying ||
    			videoState == YTPlayingState.onBuffering) {
    		videoState = YTPlayingState.onBackground_Playing;
    	} else {
    		videoState = YTPlayingState.onBackground_Paused;
    	}

    	if(mVideoView != null) {
			// The position must be read before pause() so that onResume can seek back to it.
			mCurrentPosition = mVideoView.getCurrentPosition();
			mVideoView.pause();
		}

    	super.onPause();
   }

	@Override
	protected void onResume() {
		super.onResume();

		Log.i(TAG, "onResume()");

		if(mYTPlayer != null) {
			if(videoState == YTPlayingState.onBackground_Playing) {
				// 영상이 재생중이었을 경우 계속 영상을 보여준다.
				Log.i(TAG, "::onResume() : Try to play.");
				mYTPlayer.play();
			} else {
				// 영상이 멈춰있었을 경우 그대로 놔둔다.
				Log.i(TAG, "::onResume() : Do nothing.");
			}
		}
		// The VideoView always restarts from the saved position, whatever its state was before,
		// with its close button, which onPause hid.
		if(mVideoView != null) {
			mVideoView.seekTo(mCurrentPosition);
			mVideoView.start();
			mYTCtrlDialog.show();
		}
	}

	@Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy()");
		// Covers a destroy that did not go through prepareFinish.
		if(mYTPlayer != null) {
			mYTPlayer.release();
			mYTPlayer = null;
		}
		if(mVideoView != null) {
			mVideoView.stopPlayback();
			mVideoView = null;
		}
        super.onDestroy();
    }
 
    // implements (YouTube)
	YouTubePlayer.OnInitializedListener mOnInitializeListener = new YouTubePlayer.OnInitializedListener() {
		@Override
		public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
			// Kept so the lifecycle methods can resume and release this player.
			mYTPlayer = player;
			player.addFullscreenControlFlag(8);
			player.setOnFullscreenListener(mOnFullScreenListener);
			player.setFullscreen(true);
			player.setPlaybackEventListener(mPlaybackEventListener);
			player.setPlayerStateChangeListener(mPlayerStateChangeListener);
			player.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
			// loadVideo loads the video and starts it without a separate play() call.
			player.loadVideo(mYTVideoId);
		}
		@Override
		public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
			// Any initialization failure switches to the VideoView path rather than ending the
			// screen.
			playWithVideoView();
		}
	};

	YouTubePlayer.OnFullscreenListener mOnFullScreenListener = new YouTubePlayer.OnFullscreenListener() {
		@Override
		public void onFullscreen(boolean isFullscreen) {
		}
	};

	YouTubePlayer.PlaybackEventListener mPlaybackEventListener = new YouTubePlayer.PlaybackEventListener() {
		@Override
		public void onPlaying() {
			Log.i(TAG, "PEL::onPlaying()");
			// The close button is shown only while paused, so it is dismissed whenever playback
			// runs.
			videoState = YTPlayingState.onPlaying;
			if (mYTCtrlDialog != null) {
				mYTCtrlDialog.dismiss();
			}
		}
		@Override
		public void onPaused() {
			Log.i(TAG, "PEL::onPaused()");

			// Keeps the background state set by onPause. Otherwise the pause the player reports
			// after backgrounding would overwrite onBackground_Playing and onResume would not
			// restart playback.
			if(videoState != YTPlayingState.onBackground_Paused &&
					videoState != YTPlayingState.onBackground_Playing) {
				videoState = YTPlayingState.onPaused;
			}

			if (mYTCtrlDialog != null) {
				mYTCtrlDialog.show();
			}
		}
		@Override
		public void onStopped() {
			Log.i(TAG, "PEL::onStopped()");

			// A stop counts as completion only after onVideoEnded has set the state; other stops
			// leave the screen open.
			if(videoState == YTPlayingState.onVideoEnded) {
				Log.i(TAG, "::PEL::onStopped() : with Video Ended");
				onFinishVideo();
			}
		}
		@Override
		public void onBuffering(boolean isBuffering) {
			Log.i(TAG, "PEL::onBuffering(" + isBuffering + ")");
		}
		@Override
		public void onSeekTo(int newPositionMillis) {
			Log.i(TAG, "PEL::onSeekTo(" + newPositionMillis + ")");
		}
	};

	YouTubePlayer.PlayerStateChangeListener mPlayerStateChangeListener = new YouTubePlayer.PlayerStateChangeListener() {
		/**
		 * The player will be loading for as long as this method executes until it returns,
		 * so you should be careful not to execute any blocking operations during this method.
		 */
		@Override
		public void onLoading() {
			Log.i(TAG, "PSCL::onLoading()");
			// Called when the player is loading a video
			// At this point, it's not ready to accept commands affecting playback such as play() or pause()
		}
		@Override
		public void onLoaded(String s) {
			Log.i(TAG, "PSCL::onLoaded(" + s + ")");
			// Called when a video is done loading.
			// Playback methods such as play(), pause() or seekToMillis(int) may be called after this callback.
		}
		
		@Override
		public void onAdStarted() {
			Log.i(TAG, "PSCL::onAdStarted()");
			// Called when playback of an advertisement starts.
		}
		@Override
		public void onVideoStarted() {
			Log.i(TAG, "PSCL::onVideoStarted()");
			// Called when playback of the video starts.
			videoState = YTPlayingState.onPlaying;
		}
		@Override
		public void onVideoEnded() {
			Log.i(TAG, "PSCL::onVideoEnded()");
			// Called when the video reaches its end.
			videoState = YTPlayingState.onVideoEnded;
		}
		@Override
		public void onError(YouTubePlayer.ErrorReason errorReason) {
			Log.i(TAG, "PSCL::onError(" + errorReason + ")");

            if(errorReason == YouTubePlayer.ErrorReason.UNAUTHORIZED_OVERLAY) {
                // overlay errors are ignored
                return;
            }

			// mark finish
			prepareFinish();

			Intent reIntent = new Intent(mIntent);
			reIntent.putExtra("result", UNABLE_TO_PLAY);
			// The reason enum's name in lower case becomes the error text, e.g. NOT_PLAYABLE gives
			// "not_playable".
			reIntent.putExtra("errorMessage", errorReason.toString().toLowerCase());
			mActivity.setResult(UNDEFINED_RESULT, reIntent);
			mResult = UNABLE_TO_PLAY;
			finish();
		}
	};
	
	// final class YouTubeExtractor
	private final static class YouTubeExtractor {

		/**
		 * Stream identifiers compared with each stream's "itag" value when a URL is chosen.
		 */
		public static final int YOUTUBE_VIDEO_QUALITY_SMALL_240 = 36;
		public static final int YOUTUBE_VIDEO_QUALITY_MEDIUM_360 = 18;
		public static final int YOUTUBE_VIDEO_QUALITY_HD_720 = 22;
		public static final int YOUTUBE_VIDEO_QUALITY_HD_1080 = 37;
		
		public interface YouTubeExtractorListener {
			public abstract void onSuccess(YouTubeExtractorResult result);
			public abstract void onFailure(Error error);
		}
		
		public static final class YouTubeExtractorResult {

			private final Uri mVideoUri;
			private final Uri mMediumThumbUri;
			private final Uri mHighThumbUri;
			private final Uri mDefaultThumbUri;
			private final Uri mStandardThumbUri;

			private YouTubeExtractorResult(Uri videoUri, Uri mediumThumbUri, Uri highThumbUri, Uri defaultThumbUri,
										   Uri standardThumbUri) {
				mVideoUri = videoUri;
				mMediumThumbUri = mediumThumbUri;
				mHighThumbUri = highThumbUri;
				mDefaultThumbUri = defaultThumbUri;
				mStandardThumbUri = standardThumbUri;
			}

			public Uri getVideoUri() {
				return mVideoUri;
			}

			public Uri getMediumThumbUri() {
				return mMediumThumbUri;
			}

			public Uri getHighThumbUri() {
				return mHighThumbUri;
			}

			public Uri getDefaultThumbUri() {
				return mDefaultThumbUri;
			}

			public Uri getStandardThumbUri() {
				return mStandardThumbUri;
			}
		}
		
		private HttpsURLConnection mConnection;
		private boolean mCancelled;
		private final String mVideoIdentifier;
		/**
		 * Values for the "el" query parameter; each startExtracting call consumes the first entry,
		 * and the empty entry sends no parameter.
		 */
		private final List<String> mElFields;
		/**
		 * Order of preference; getYouTubeResult takes the first quality that has a usable URL.
		 */
		private List<Integer> mPreferredVideoQualities;


		public YouTubeExtractor(String videoIdentifier) {
			mVideoIdentifier = videoIdentifier;
			mElFields = new ArrayList<>(Arrays.asList("embedded", "detailpage", "vevo", ""));
			mPreferredVideoQualities = Arrays.asList(
					YOUTUBE_VIDEO_QUALITY_MEDIUM_360,
					YOUTUBE_VIDEO_QUALITY_SMALL_240,
					YOUTUBE_VIDEO_QUALITY_HD_720, 
					YOUTUBE_VIDEO_QUALITY_HD_1080);
		}
		
		public List<Integer> getPreferredVideoQualities() {
			return mPreferredVideoQualities;
		}

		public void setPreferredVideoQualities(List<Integer> preferredVideoQualities) {
			mPreferredVideoQualities = preferredVideoQualities;
		}

		public void startExtracting(final YouTubeExtractorListener listener) {

			String el = mElFields.get(0);
			// Removing the entry means a later call on this object tries the next value.
			mElFields.remove(0);

			// Example: "embedded" becomes "&el=embedded", while the empty entry adds nothing to
			// the request.
			if (el.length() > 0) {
				el = "&el=" + el;
			}

			String language = Locale.getDefault().getLanguage();
			final String link = String.format("https://www.youtube.com/get_video_info?video_id=%s%s&ps=default&eurl=&gl=US&hl=%s", 
					mVideoIdentifier, el,  language);

			// A new background thread is created for each call and quit in the finally block once
			// its single task ends.
			HandlerThread youtubeExtractorThread = new HandlerThread("YouTubeExtractorThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
			youtubeExtractorThread.start();
			Handler youtubeExtractorHandler = new Handler(youtubeExtractorThread.getLooper());
			// Both outcomes are posted here, so listener methods run on the main thread.
			final Handler listenerHandler = new Handler(Looper.getMainLooper());
			
			youtubeExtractorHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						mConnection = (HttpsURLConnection) new URL(link).openConnection();
						mConnection.setRequestProperty("Accept-Language", language);

						BufferedReader reader = new BufferedReader(new InputStreamReader(mConnection.getInputStream()));
						StringBuilder builder = new StringBuilder();
						String line;

						// Lines are joined without separators, giving one query string; a cancel
						// stops the read early.
						while ((line = reader.readLine()) != null && !mCancelled) {
							builder.append(line);
						}

						reader.close();

						if (!mCancelled) {

							final YouTubeExtractorResult result = getYouTubeResult(builder.toString());

							listenerHandler.post(new Runnable() {
								@Override
								public void run() {
									// Cancellation is checked again because cancelExtracting may
									// run between parsing and delivery.
									if (!mCancelled && listener != null) {
										listener.onSuccess(result);
									}
								}
							});
						}
					} catch (final Exception e) {
						
						// Covers network errors, parse errors and YouTubeExtractorException alike,
						// each wrapped in an Error for onFailure.
						listenerHandler.post(new Runnable() {
							@Override
							public void run() {
								if (!mCancelled && listener != null) {
									listener.onFailure(new Error(e));
								}
							}
						});
						
					} finally {
						if (mConnection != null) {
							mConnection.disconnect();
						}

						youtubeExtractorThread.quit();
					}
				}
			});
			
		}

		public void cancelExtracting() {
			// Only sets the flag; the read loop and both posted callbacks check it.
			mCancelled = true;
		}

		/**
		 * Splits on "&" and then "=", keeping only fields with exactly one "=" and URL-decoding
		 * the value but not the key. Example: "a=1&b=x%20y&c" gives {a=1, b=x y}, and a repeated
		 * key keeps its last value.
		 */
		private static HashMap<String, String> getQueryMap(String query, String charsetName) 
				throws UnsupportedEncodingException {

			HashMap<String, String> map = new HashMap<>();

			String[] fields = query.split("&");

			for (String field : fields) {
				String[] pair = field.split("=");

				if (pair.length == 2) {
					map.put(pair[0], URLDecoder.decode(pair[1], charsetName));	
				}
			}

			return map;
		}

		private YouTubeExtractorResult getYouTubeResult(String videoInfo) 
				throws UnsupportedEncodingException, YouTubeExtractorException {

			HashMap<String, String> videoInfoMap = getQueryMap(videoInfo, "UTF-8");
			
			if (videoInfoMap.containsKey("url_encoded_fmt_stream_map")) {
				
				// The stream map's value is a comma-separated list of query strings, one per
				// stream.
				List<String> streamQueries = 
						new ArrayList<>(Arrays.asList(videoInfoMap.get("url_encoded_fmt_stream_map").split(",")));

				if (videoInfoMap.containsKey("adaptive_fmts")) {
					streamQueries.addAll(new ArrayList<>(Arrays.asList(videoInfoMap.get("adaptive_fmts").split(","))));
				}
				SparseArray<String> downloadUrls = new SparseArray<>();
				
				for (String streamQuery : streamQueries) {
					
					HashMap<String, String> streamMap = getQueryMap(streamQuery, "UTF-8");
					
					if (!streamMap.containsKey("type")) {
						continue;
					}
					// Drops parameters from the type, e.g. "video/mp4; codecs=..." gives
					// "video/mp4", which MimeTypeMap must know.
					String type = streamMap.get("type").split(";")[0];
					String downloadUrl = streamMap.get("url");
					
					if (downloadUrl != null && MimeTypeMap.getSingleton().hasMimeType(type)) {
						
						String signature = streamMap.get("sig");
						
						if (signature != null) {
							// A separate "sig" value is appended as a "signature" parameter. The
							// stream is kept only if its URL then carries that parameter, either
							// from the start or through this step.
							downloadUrl += "&signature=" + signature;
						}
						
						if (getQueryMap(downloadUrl, "UTF-8").containsKey("signature")) {
							// A missing or non-numeric itag makes parseInt throw, and the whole
							// extraction then reports failure; a repeated itag keeps the last URL.
							int iTag = Integer.parseInt(streamMap.get("itag"));
							downloadUrls.put(iTag, downloadUrl);
						}
					}	
				}
				
				Uri bestVideoUri = null;
				
				// Example: if only itags 22 and 36 are present, 18 is skipped and 36 is chosen. If
				// none match, the video URI stays null.
				for (Integer quality : mPreferredVideoQualities) {
					
					if (downloadUrls.get(quality, null) != null) {
						bestVideoUri = Uri.parse(downloadUrls.get(quality));
						break;
					}
				}

				Uri mediumThumbUri = null;
				Uri highThumbUri = null;
				Uri defaultThumbUri = null;
				Uri standardThumbUri = null;
				
				// Each thumbnail is optional and stays null when its key is absent.
				if (videoInfoMap.containsKey("iurlmq")) {
					mediumThumbUri = Uri.parse(videoInfoMap.get("iurlmq")); 
				}
				
				if (videoInfoMap.containsKey("iurlhq")) {
					highThumbUri = Uri.parse(videoInfoMap.get("iurlhq"));
				}
				
				if (videoInfoMap.containsKey("iurl")) {
					defaultThumbUri = Uri.parse(videoInfoMap.get("iurl"));
				}
				
				if (videoInfoMap.containsKey("iurlsd")) {
					standardThumbUri = Uri.parse(videoInfoMap.get("iurlsd"));
				}
				
				return new YouTubeExtractorResult(bestVideoUri, 
						 mediumThumbUri, highThumbUri, defaultThumbUri, standardThumbUri);  
			}
			else {
				// Without a stream map the response is treated as an error; absent keys appear as
				// "null" in the message.
				throw new YouTubeExtractorException("Status: " + videoInfoMap.get("status") + 
						"\nReason: " + videoInfoMap.get("reason") + "\nError code: " + videoInfoMap.get("errorcode")); 
			}
		}
		
		public final class YouTubeExtractorException extends Exception {

			public YouTubeExtractorException(String detailMessage) {
				super(detailMessage);
			}
		}
	}

	// VideoView
	private void playWithVideoView() {
		// Replaces the YouTube layout with one holding the VideoView.
		setContentView(getApplicationContext().getResources().getIdentifier("promotion_video_sub", "layout", getApplicationContext().getPackageName()));
		mVideoView = findViewById(getApplicationContext().getResources().getIdentifier("vv_youtube", "id", getApplicationContext().getPackageName()));

		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				Log.i(TAG, "::OCL::onCompletion(MediaPlayer)");

				// Finished
				onFinishVideo();
			}
		});

		// Shared by MediaPlayer errors and extractor failures, which call it with a null player
		// and zero codes. Returning true marks the error as handled, so the completion listener is
		// not also called.
		final MediaPlayer.OnErrorListener onError = new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.i(TAG, "::OCL::onError(MediaPlayer, what(" + what + "), extra(" + extra + "))");
				prepareFinish();

				// mark finish
				Intent reIntent = new Intent(mIntent);
				reIntent.putExtra("result", UNABLE_TO_PLAY);
				reIntent.putExtra("errorMessage", "mediaplayer_error" );
				mActivity.setResult(UNDEFINED_RESULT, reIntent);
				mResult = UNABLE_TO_PLAY;
				finish();

				return true;
			}
		};
		mVideoView.setOnErrorListener(onError);

		// Shows the close button once the stream is ready. If no dialog exists, one is only
		// created here, not shown.
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (null == mYTCtrlDialog) {
					new Handler(getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							initControlDialog();
						}
					});
				} else {
					mYTCtrlDialog.show();
				}
			}
		});

		// Started after the listeners are set; its callbacks arrive on the main thread, where
		// mVideoView may already be null.
		new YouTubeExtractor(mYTVideoId).startExtracting(new YouTubeExtractor.YouTubeExtractorListener() {
			@Override
			public void onSuccess(YouTubeExtractor.YouTubeExtractorResult result) {
				Uri videoUri = result.getVideoUri();
				if (mVideoView == null) {
					// the screen ended first and released its player
					return;
				}
				if (videoUri == null) {
					// no stream of a preferred quality
					onError.onError(null, 0, 0);
					return;
				}
				mVideoView.setVideoURI(videoUri);
				mVideoView.start();
			}

			@Override
			public void onFailure(Error error) {
				onError.onError(null, 0, 0);
			}
		});
	}

	private void setSystemUiVisibility(final View decorView) {

		if (null == decorView) {
			return;
		}

		// Flags are read once. A window with no flags gets the immersive fullscreen set; otherwise
		// its existing flags are reapplied.
		final int uiFlags = getSystemUiVisibility();

		if (0 == uiFlags) {
			decorView.setSystemUiVisibility((View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));
		} else {
			decorView.setSystemUiVisibility(uiFlags);
		}

		decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {

				// Whenever the fullscreen flag is cleared, for example when the bars are revealed,
				// the same choice as above is applied again.
				if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
					if (0 == uiFlags) {
						decorView.setSystemUiVisibility((View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));
					} else {
						decorView.setSystemUiVisibility(uiFlags);
					}
				}
			}
		});
	}

	/**
	 * Returns the decor view's current flags, or 0 when the held activity is not an Activity.
	 */
	private int getSystemUiVisibility() {

		final Activity contextWrapper = mActivity;

		if (!(contextWrapper instanceof Activity)) {
			return 0;
		}

		return contextWrapper.getWindow().getDecorView().getSystemUiVisibility();

	}
}
