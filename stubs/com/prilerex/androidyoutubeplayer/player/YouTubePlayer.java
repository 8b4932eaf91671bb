/*
 * Plain stand-in for the embedded IFrame player's YouTubePlayer
 * (com.prilerex.androidyoutubeplayer.player): the commands a page's player takes. The player is
 * views.YouTubePlayerView's stand-in, which plays nothing.
 */
package com.prilerex.androidyoutubeplayer.player;

public interface YouTubePlayer {

	/** Loads the video and plays it from startSeconds. */
	void loadVideo(String videoId, float startSeconds);

	/** Loads the video and waits at startSeconds until the viewer plays it. */
	void cueVideo(String videoId, float startSeconds);
}
