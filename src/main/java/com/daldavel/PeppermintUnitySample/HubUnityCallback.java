/*
 * Forwards each Peppermint response to a named Unity game object and method as a JSON string,
 * sending an empty string when the response is null.
 */
package com.daldavel.PeppermintUnitySample;

import com.daldavel.peppermint.PeppermintCallback;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

class HubUnityCallback implements PeppermintCallback {
	private String _gameObjectName;
	private String _callbackName;

	public HubUnityCallback(String gameObjectName, String callbackName) {
		_gameObjectName = gameObjectName;
		_callbackName = callbackName;
	}

	@Override
	public void run(JSONObject response) {
		String json = (response == null) ? "" : response.toString();
		UnityPlayer.UnitySendMessage(_gameObjectName, _callbackName, json);
	}
}
