/*
 * Plays a single video full screen and reports the outcome to the caller through the "result"
 * extra of the activity result. onCreate reads the video id, close-button timings and flags from
 * the launching intent and builds the player view. The player's listener, the close button and the
 * end of playback then each finish the activity through setResult. Layouts and view ids are looked
 * up by resource name through the application context of the activity returned by
 * Mercury.getMercuryActivity().
 */
package com.daldavel.module.mercury;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.prilerex.androidyoutubeplayer.player.PlayerConstants;
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer;
import com.prilerex.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;
import com.prilerex.androidyoutubeplayer.player.options.IFramePlayerOptions;
import com.prilerex.androidyoutubeplayer.player.views.YouTubePlayerView;

import java.util.Set;

public class MercuryWebVideoActivity extends AppCompatActivity {

    private static final String TAG = "MercuryWebVideoActivity";

    /**
     * Values written to the "result" extra; the activity result code itself is always RESULT_OK,
     * so callers must read this extra to learn what happened.
     */
    public static final int VIDEO_PLAY_FINISHED = 0;
    public static final int VIDEO_PLAY_CANCELED = 1;
    public static final int UNABLE_TO_PLAY = 2;
    public static final int UNDEFINED_RESULT = -1;

    private YouTubePlayerView mYTPlayerView;

    private MercuryWebVideoPlayerUiController mercuryWebVideoPlayerUiController;

    Intent mIntent;

    private final Activity mActivity = this;
    private Activity mercuryActivity = null;

    private String mYTVideoId = null;
    private String mQueryParameter;
    private long mDelayToShowCloseButton = -1;
    private long mDelayToHideCloseButton = -1;
    private Boolean mLoop;
    private Boolean mAutoPlay;
    private Boolean mEnableUserInteraction;

    /**
     * Last outcome recorded; stays UNDEFINED_RESULT until an error, cancel or finish path sets it.
     */
    private int mResult = UNDEFINED_RESULT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getMercuryActivity().getApplicationContext().getResources().getIdentifier("promotion_webvideo_main", "layout", getMercuryActivity().getApplicationContext().getPackageName()));

        mIntent = getIntent();

        View decorView = getWindow().getDecorView();
        // Flags passed by the caller are applied to this window's decor view, with 0 when the
        // extra is absent.
        int uiFlags = mIntent.getIntExtra("uiFlags", 0);
        Log.i(TAG, "Ya uiFlags of this : " + decorView.getSystemUiVisibility());
        Log.i(TAG, "Ya uiFlags from intent : " + uiFlags);
        Log.i(TAG, "call setSystemUiVisibility");
        decorView.setSystemUiVisibility(uiFlags);

        mYTVideoId = mIntent.getStringExtra("videoId");

        //OptionParam
        String showAfter = mIntent.getStringExtra("showAfter");
        // Delays arrive as whole seconds in strings and are stored as milliseconds, so "5" becomes
        // 5000; a non-numeric value makes Long.valueOf throw NumberFormatException. The show delay
        // defaults to 3000 ms.
        if(!TextUtils.isEmpty(showAfter)) {
            mDelayToShowCloseButton = Long.valueOf(showAfter) * 1000;
        } else {
            mDelayToShowCloseButton = 3*1000;
        }
        String hideAfter = mIntent.getStringExtra("hideAfter");
        if(!TextUtils.isEmpty(hideAfter)) {
            mDelayToHideCloseButton = Long.valueOf(hideAfter) * 1000;
        } else {
            // -1 is handed to the UI controller when no hide delay was given.
            mDelayToHideCloseButton = -1;
        }
        String queryParameter = mIntent.getStringExtra("queryParameter");
        if(!TextUtils.isEmpty(queryParameter)) {
            mQueryParameter = queryParameter;
        } else {
            mQueryParameter = null;
        }
        String autoPlay = mIntent.getStringExtra("autoplay");
        if(!TextUtils.isEmpty(autoPlay)) {
            // Only the exact string "1" turns a flag on; "true" or "0" leave it false, as does an
            // absent extra.
            mAutoPlay = "1".equals(autoPlay);
        } else {
            mAutoPlay = false;
        }
        String enableUserInteraction = mIntent.getStringExtra("enableUserInteraction");
        if(!TextUtils.isEmpty(enableUserInteraction)) {
            mEnableUserInteraction = "1".equals(enableUserInteraction);
        } else {
            mEnableUserInteraction = false;
        }
        String loop = mIntent.getStringExtra("loop");
        if(!TextUtils.isEmpty(loop)) {
            mLoop = "1".equals(loop);
        } else {
            mLoop = false;
        }

        // A missing or empty videoId ends the activity right away with UNABLE_TO_PLAY and
        // "invalid_parameter". Setting mResult first keeps the fallback below from replacing it.
        if (!TextUtils.isEmpty(mYTVideoId)) {
            mYTPlayerView = findViewById(getMercuryActivity().getApplicationContext().getResources().getIdentifier("youtube_player_view", "id", getMercuryActivity().getApplicationContext().getPackageName()));
            initYouTubePlayerView();
        } else {
            Intent intent = new Intent(mIntent);
            intent.putExtra("result", UNABLE_TO_PLAY);
            intent.putExtra("errorMessage", "invalid_parameter");
            mActivity.setResult(Activity.RESULT_OK, intent);
            mResult = UNABLE_TO_PLAY;
            finish();
        }
        // Until an outcome is recorded, for example when the activity is finished by its caller,
        // UNDEFINED_RESULT is reported.
        if (mResult == UNDEFINED_RESULT) {
            Intent intent = new Intent(mIntent);
            intent.putExtra("result", UNDEFINED_RESULT);
            mActivity.setResult(Activity.RESULT_OK, intent);
        }
    }

    private void initYouTubePlayerView(){
        // Registering the view as a lifecycle observer lets it follow this activity's lifecycle
        // events.
        getLifecycle().addObserver(mYTPlayerView);

        final IFramePlayerOptions.Builder playerOptionBuilder = new IFramePlayerOptions.Builder();
        if (!TextUtils.isEmpty(mQueryParameter)) {
            Uri.Builder builder = new Uri.Builder();
            // The query string is parsed as already encoded, so "controls=0&rel=0" yields the
            // names controls and rel, each added with its decoded value. Names come from a Set, so
            // a repeated key is added once, with its first value.
            builder.encodedQuery(mQueryParameter);
            Uri uri = builder.build();
            Set<String> names = uri.getQueryParameterNames();
            for(String param : names){
                switch(param){
                    case "playlist" :
                        // playlist is not passed to the player options
                        break;
                    default :
                        playerOptionBuilder.addString(param, uri.getQueryParameter(param));
                }
            }
        }

        AbstractYouTubePlayerListener abstractYouTubePlayerListener = new AbstractYouTubePlayerListener() {

            @Override
            public void onError(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerError playerError) {
                super.onError(youTubePlayer, playerError);
                // The failure is reported as UNABLE_TO_PLAY with the lower-cased error constant
                // name as errorMessage. Unlike cancel and finish, this finishes directly rather
                // than posting to the main looper.
                Intent intent = new Intent(mIntent);
                intent.putExtra("result", UNABLE_TO_PLAY);
                intent.putExtra("errorMessage", playerError.toString().toLowerCase());
                mActivity.setResult(Activity.RESULT_OK, intent);
                mResult = UNABLE_TO_PLAY;
                finish();
            }

            @Override
            public void onReady(@NonNull YouTubePlayer youTubePlayer) {
                // Playback only starts once the player reports ready, because play needs a live
                // player instance.
                play(youTubePlayer);
            }

            @Override
            public void onStateChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerState playerState) {
                super.onStateChange(youTubePlayer, playerState);
                Log.i(TAG, "PlayerState : "+ playerState);
                switch(playerState) {
                    case ENDED :
                        // With loop on, an ended video is restarted through play, which also
                        // restarts the close-button timer when autoplay is set; otherwise the
                        // finished outcome is reported.
                        if(!mLoop){
                            onFinishVideo();
                        } else {
                            play(youTubePlayer);
                        }
                        break;
                }
            }
        };
        mYTPlayerView.initializePlayer(abstractYouTubePlayerListener, true, playerOptionBuilder.build());
        // The default player UI is hidden so that the custom control layout inflated next is the
        // only UI shown.
        mYTPlayerView.getPlayerUiController().showUi(false);

        View inflatedView = mYTPlayerView.inflateCustomPlayerUi(getMercuryActivity().getApplicationContext().getResources().getIdentifier("promotion_video_control_dialog", "layout", getMercuryActivity().getApplicationContext().getPackageName()));
        YouTubePlayer youTubePlayer = mYTPlayerView.getYouTubePlayer();
        MercuryWebVideoPlayerUiController.PlayerUiControllerListener playerUiControllerListener = new MercuryWebVideoPlayerUiController.PlayerUiControllerListener() {

            @Override
            public void onCloseButton() {
                onCancelVideo();
            }
        };
        // The controller is configured with the delays and interaction flag before it is
        // registered as a player listener.
        mercuryWebVideoPlayerUiController = new MercuryWebVideoPlayerUiController(inflatedView, youTubePlayer, playerUiControllerListener);
        mercuryWebVideoPlayerUiController.setDelayToHideCloseButton(mDelayToHideCloseButton);
        mercuryWebVideoPlayerUiController.setDelayToShowCloseButton(mDelayToShowCloseButton);
        mercuryWebVideoPlayerUiController.setEnableUserInteraction(mEnableUserInteraction);
        mYTPlayerView.addYouTubePlayerListener(mercuryWebVideoPlayerUiController);
        mYTPlayerView.enterFullScreen();
    }

    @Override
    public void onBackPressed() {
        //ignore back pressed
    }

    private void play(@NonNull final YouTubePlayer youTubePlayer) {
        //control CloseButton
        if(mAutoPlay) {
            youTubePlayer.loadVideo(mYTVideoId, 0f);
            mercuryWebVideoPlayerUiController.setCloseButtonShowTimer();
        } else {
            youTubePlayer.cueVideo(mYTVideoId, 0f);
            mercuryWebVideoPlayerUiController.showCloseButton();
        }
    }

    public void onCancelVideo() {
        // Posting to the main looper makes setResult and finish run on the main thread whichever
        // thread calls this method.
        new Handler(getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        // Each result intent copies the launching intent, so the caller receives
                        // its original extras back with "result" added.
                        Intent intent = new Intent(mIntent);
                        intent.putExtra("result", VIDEO_PLAY_CANCELED);
                        mActivity.setResult(Activity.RESULT_OK, intent);
                        mResult = VIDEO_PLAY_CANCELED;
                        finish();
                    }
                });
    }

    public void onFinishVideo() {
        // Called when playback ends without looping; posted to the main looper like onCancelVideo.
        new Handler(getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(mIntent);
                        intent.putExtra("result", VIDEO_PLAY_FINISHED);
                        mActivity.setResult(Activity.RESULT_OK, intent);
                        mResult = VIDEO_PLAY_FINISHED;
                        finish();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();
    }

    private Activity getMercuryActivity() {
        // The activity from Mercury is fetched on first use and then cached, so later lookups
        // reuse the same instance.
        if (mercuryActivity == null) mercuryActivity = Mercury.getMercuryActivity();
        return mercuryActivity;
    }
}
