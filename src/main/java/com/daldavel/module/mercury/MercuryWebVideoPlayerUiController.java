package com.daldavel.module.mercury;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.galvivo.v1.base.Resource;
import com.prilerex.androidyoutubeplayer.player.PlayerConstants;
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer;
import com.prilerex.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;

/**
 * The controls laid over MercuryWebVideoActivity's player: a close button that shows after a delay
 * (or at once), may hide again after another, and shows whenever the video pauses.
 */
public class MercuryWebVideoPlayerUiController extends AbstractYouTubePlayerListener {

	public interface PlayerUiControllerListener {
		void onCloseButton();
	}

	private final View controls;
	private final View closeButton;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private long delayToShowCloseButton = 3000;
	private long delayToHideCloseButton = -1;

	private final Runnable hide = new Runnable() {
		@Override
		public void run() {
			closeButton.setVisibility(View.GONE);
		}
	};

	private final Runnable show = new Runnable() {
		@Override
		public void run() {
			closeButton.setVisibility(View.VISIBLE);
			if (delayToHideCloseButton >= 0) handler.postDelayed(hide, delayToHideCloseButton);
		}
	};

	/** The player is the one the callbacks hand over; the one given here may not exist yet. */
	public MercuryWebVideoPlayerUiController(View controls, YouTubePlayer youTubePlayer, final PlayerUiControllerListener listener) {
		this.controls = controls;
		closeButton = controls.findViewById(Resource.getViewId(controls.getContext(), "iv_close_button"));
		closeButton.setVisibility(View.GONE);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onCloseButton();
			}
		});
	}

	public void setDelayToShowCloseButton(long delayMillis) {
		delayToShowCloseButton = delayMillis;
	}

	/** -1 keeps the button once shown. */
	public void setDelayToHideCloseButton(long delayMillis) {
		delayToHideCloseButton = delayMillis;
	}

	/** Without user interaction the controls take every touch, so the video cannot be paused or sought. */
	public void setEnableUserInteraction(Boolean enable) {
		controls.setClickable(!enable);
	}

	/** Shows the close button after the show delay; called again (on a loop) it starts over. */
	public void setCloseButtonShowTimer() {
		handler.removeCallbacks(show);
		handler.removeCallbacks(hide);
		handler.postDelayed(show, delayToShowCloseButton);
	}

	public void showCloseButton() {
		handler.removeCallbacks(show);
		handler.removeCallbacks(hide);
		show.run();
	}

	@Override
	public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state) {
		if (state == PlayerConstants.PlayerState.PAUSED) showCloseButton();
	}
}
