/*
 * Plain stand-in for the embedded IFrame player's PlayerConstants
 * (com.prilerex.androidyoutubeplayer.player): the player's states and errors that its callers use.
 */
package com.prilerex.androidyoutubeplayer.player;

public final class PlayerConstants {

	private PlayerConstants() {
	}

	public enum PlayerState {
		VIDEO_CUED, PLAYING, PAUSED, ENDED
	}

	public enum PlayerError {
		/** The request has a wrong value, e.g. a video id that is not 11 letters, digits, '-' or '_'. */
		INVALID_PARAMETER_IN_REQUEST
	}
}
