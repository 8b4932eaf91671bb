/*
 * Plain stand-in for the embedded IFrame player's AbstractYouTubePlayerListener
 * (com.prilerex.androidyoutubeplayer.player.listeners): a player listener that ignores each event
 * its subclass does not override.
 */
package com.prilerex.androidyoutubeplayer.player.listeners;

import com.prilerex.androidyoutubeplayer.player.PlayerConstants;
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer;

public abstract class AbstractYouTubePlayerListener {

	/** The player is ready for commands. */
	public void onReady(YouTubePlayer youTubePlayer) {
	}

	public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state) {
	}

	public void onError(YouTubePlayer youTubePlayer, PlayerConstants.PlayerError error) {
	}
}
