/*
 * Plain stand-in for the embedded IFrame player's IFramePlayerOptions
 * (com.prilerex.androidyoutubeplayer.player.options): the player parameters (playerVars) the player's
 * page is made with, as JSON.
 */
package com.prilerex.androidyoutubeplayer.player.options;

import org.json.JSONException;
import org.json.JSONObject;

public class IFramePlayerOptions {

	private final JSONObject playerVars;

	private IFramePlayerOptions(JSONObject playerVars) {
		this.playerVars = playerVars;
	}

	/** The parameters as the page reads them, e.g. {"controls":"0"}. */
	@Override
	public String toString() {
		return playerVars.toString();
	}

	public static class Builder {
		private final JSONObject playerVars = new JSONObject();

		public Builder addString(String name, String value) {
			try {
				playerVars.put(name, value);
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
			return this;
		}

		public IFramePlayerOptions build() {
			return new IFramePlayerOptions(playerVars);
		}
	}
}
