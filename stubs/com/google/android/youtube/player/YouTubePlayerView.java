/*
 * Plain stand-in for the YouTube Android Player API's YouTubePlayerView
 * (com.google.android.youtube.player), the view in which the YouTube app's service plays a video.
 * Neither the service nor a video decoder is here: the view stays black and plays nothing, but its
 * player reports the events of a video that lasts VIDEO_MILLIS on the main looper's clock, in the
 * service's order. Initialisation always succeeds. loadVideo reports onLoading; then a video id that
 * is not YouTube's form (11 letters, digits, '-' or '_') gives onError(NOT_PLAYABLE), any other
 * onLoaded, onVideoStarted and onPlaying, and at the end onVideoEnded then onStopped. A tap on the
 * view pauses the video (onPaused) and another goes on playing it (onPlaying).
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class YouTubePlayerView extends View implements YouTubePlayer.Provider {

	/** How long every video lasts. */
	public static final long VIDEO_MILLIS = 10_000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Player player = new Player();

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.BLACK);
		setOnClickListener(v -> player.toggle());
	}

	/** The service answers later on the main looper, never during this call. */
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		handler.post(() -> listener.onInitializationSuccess(this, player, false));
	}

	private final class Player implements YouTubePlayer {
		private PlaybackEventListener playback;
		private PlayerStateChangeListener states;
		private OnFullscreenListener fullscreen;
		private boolean playing;
		private long left;
		private long since;
		private final Runnable end = () -> {
			playing = false;
			left = 0;
			states.onVideoEnded();
			playback.onStopped();
		};

		@Override
		public void loadVideo(String videoId) {
			handler.post(() -> {
				states.onLoading();
				if (videoId == null || !videoId.matches("[A-Za-z0-9_-]{11}")) {
					states.onError(ErrorReason.NOT_PLAYABLE);
					return;
				}
				states.onLoaded(videoId);
				left = VIDEO_MILLIS;
				states.onVideoStarted();
				play();
			});
		}

		@Override
		public void play() {
			if (playing || left <= 0) return;
			playing = true;
			since = SystemClock.uptimeMillis();
			handler.postDelayed(end, left);
			playback.onPlaying();
		}

		void toggle() {
			if (!playing) {
				play();
				return;
			}
			playing = false;
			handler.removeCallbacks(end);
			left -= SystemClock.uptimeMillis() - since;
			playback.onPaused();
		}

		@Override
		public void release() {
			handler.removeCallbacksAndMessages(null);
			playing = false;
			left = 0;
		}

		@Override
		public void addFullscreenControlFlag(int flag) {
			// no controls are drawn
		}

		@Override
		public void setOnFullscreenListener(OnFullscreenListener listener) {
			fullscreen = listener;
		}

		@Override
		public void setFullscreen(boolean fullscreen) {
			if (this.fullscreen != null) this.fullscreen.onFullscreen(fullscreen);
		}

		@Override
		public void setPlaybackEventListener(PlaybackEventListener listener) {
			playback = listener;
		}

		@Override
		public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
			states = listener;
		}

		@Override
		public void setPlayerStyle(PlayerStyle style) {
			// no controls are drawn
		}
	}
}
