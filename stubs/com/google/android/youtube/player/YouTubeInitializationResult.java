/*
 * Plain stand-in for the YouTube Android Player API's YouTubeInitializationResult
 * (com.google.android.youtube.player): why a player could not be initialised. The stand-in's player
 * always initialises, so none is ever made.
 */
package com.google.android.youtube.player;

public final class YouTubeInitializationResult {

	private YouTubeInitializationResult() {
	}
}
