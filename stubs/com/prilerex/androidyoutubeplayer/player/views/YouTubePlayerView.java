/*
 * Plain stand-in for the embedded IFrame player's YouTubePlayerView
 * (com.prilerex.androidyoutubeplayer.player.views), a web page playing a video through YouTube's
 * IFrame API. Neither the page nor a video decoder is here: the view stays black and plays nothing,
 * but its player reports the events of a video that lasts VIDEO_MILLIS on the main looper's clock,
 * in the page's order. onReady comes after initializePlayer has returned (posted on the main
 * looper). A video id that is not YouTube's form (11 letters, digits, '-' or '_') gives
 * onError(INVALID_PARAMETER_IN_REQUEST); loadVideo otherwise reports PLAYING and at the end ENDED,
 * cueVideo VIDEO_CUED. A tap that reaches the view pauses a playing video (PAUSED) and plays any
 * other (PLAYING).
 */
package com.prilerex.androidyoutubeplayer.player.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.lifecycle.LifecycleObserver;

import com.prilerex.androidyoutubeplayer.player.PlayerConstants.PlayerError;
import com.prilerex.androidyoutubeplayer.player.PlayerConstants.PlayerState;
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer;
import com.prilerex.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;
import com.prilerex.androidyoutubeplayer.player.options.IFramePlayerOptions;

import java.util.ArrayList;
import java.util.List;

public class YouTubePlayerView extends FrameLayout implements LifecycleObserver {

	/** How long every video lasts. */
	public static final long VIDEO_MILLIS = 10_000;

	/** The player's own controls, drawn over the video. */
	public interface PlayerUiController {
		void showUi(boolean show);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<AbstractYouTubePlayerListener> listeners = new ArrayList<>();
	private final Player player = new Player();

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.BLACK);
		setOnClickListener(v -> player.toggle());
	}

	public void initializePlayer(AbstractYouTubePlayerListener listener, boolean handleNetworkEvents, IFramePlayerOptions options) {
		listeners.add(listener);
		handler.post(() -> {
			for (AbstractYouTubePlayerListener each : listeners) each.onReady(player);
		});
	}

	/** The stand-in draws no controls of its own, so there are none to show or hide. */
	public PlayerUiController getPlayerUiController() {
		return show -> { };
	}

	/** Inflates the layout over the video and answers its view. */
	public View inflateCustomPlayerUi(int layoutId) {
		View ui = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
		addView(ui);
		return ui;
	}

	public YouTubePlayer getYouTubePlayer() {
		return player;
	}

	public void addYouTubePlayerListener(AbstractYouTubePlayerListener listener) {
		listeners.add(listener);
	}

	/** The view takes the whole of its parent. */
	public void enterFullScreen() {
		ViewGroup.LayoutParams params = getLayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		setLayoutParams(params);
	}

	private final class Player implements YouTubePlayer {
		private boolean playing;
		private long left;
		private long since;
		private final Runnable end = () -> {
			playing = false;
			left = 0;
			report(PlayerState.ENDED);
		};

		@Override
		public void loadVideo(String videoId, float startSeconds) {
			open(videoId, startSeconds, true);
		}

		@Override
		public void cueVideo(String videoId, float startSeconds) {
			open(videoId, startSeconds, false);
		}

		private void open(String videoId, float startSeconds, boolean play) {
			handler.post(() -> {
				handler.removeCallbacks(end);
				playing = false;
				if (videoId == null || !videoId.matches("[A-Za-z0-9_-]{11}")) {
					for (AbstractYouTubePlayerListener each : listeners) each.onError(this, PlayerError.INVALID_PARAMETER_IN_REQUEST);
					return;
				}
				left = VIDEO_MILLIS - (long) (startSeconds * 1000);
				if (play) toggle(); else report(PlayerState.VIDEO_CUED);
			});
		}

		void toggle() {
			if (playing) {
				playing = false;
				handler.removeCallbacks(end);
				left -= SystemClock.uptimeMillis() - since;
				report(PlayerState.PAUSED);
			} else if (left > 0) {
				playing = true;
				since = SystemClock.uptimeMillis();
				handler.postDelayed(end, left);
				report(PlayerState.PLAYING);
			}
		}

		private void report(PlayerState state) {
			for (AbstractYouTubePlayerListener each : listeners) each.onStateChange(this, state);
		}
	}
}
