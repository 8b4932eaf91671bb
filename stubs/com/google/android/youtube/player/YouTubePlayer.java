/*
 * Plain stand-in for the YouTube Android Player API's YouTubePlayer (com.google.android.youtube.player):
 * the player's commands and the listeners that hear its events. The player itself is
 * YouTubePlayerView's stand-in, which plays nothing.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

	void release();

	void play();

	void addFullscreenControlFlag(int flag);

	void setOnFullscreenListener(OnFullscreenListener listener);

	void setFullscreen(boolean fullscreen);

	void setPlaybackEventListener(PlaybackEventListener listener);

	void setPlayerStateChangeListener(PlayerStateChangeListener listener);

	void setPlayerStyle(PlayerStyle style);

	void loadVideo(String videoId);

	/** The service that made the player. */
	interface Provider {
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	interface OnFullscreenListener {
		void onFullscreen(boolean isFullscreen);
	}

	interface PlaybackEventListener {
		void onPlaying();

		void onPaused();

		void onStopped();

		void onBuffering(boolean isBuffering);

		void onSeekTo(int newPositionMillis);
	}

	interface PlayerStateChangeListener {
		void onLoading();

		void onLoaded(String videoId);

		void onAdStarted();

		void onVideoStarted();

		void onVideoEnded();

		void onError(ErrorReason reason);
	}

	enum ErrorReason {
		/** A view lies over the player. */
		UNAUTHORIZED_OVERLAY,
		/** The video cannot be played, e.g. because no video has that id. */
		NOT_PLAYABLE
	}

	enum PlayerStyle {
		/** A time bar and a play/pause control only. */
		MINIMAL
	}
}
