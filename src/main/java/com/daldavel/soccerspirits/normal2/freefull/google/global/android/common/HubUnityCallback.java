/*
 * Bridges a PeppermintCallback to Unity: each run sends the JSON result as text to the game object
 * and method named at construction, through UnityPlayer.UnitySendMessage.
 */
package com.daldavel.soccerspirits.normal2.freefull.google.global.android.common;

import com.daldavel.peppermint.PeppermintCallback;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

class HubUnityCallback implements PeppermintCallback {

	/********************************************************
	 Private Variables
	 ********************************************************/

	private String _gameObjectName;
	private String _callbackName;

	/********************************************************
	 Methods
	 ********************************************************/

	public HubUnityCallback (String gameObjectName, String callbackName) {
		_gameObjectName = gameObjectName;
		_callbackName = callbackName;
	}

	public void run (JSONObject result) {
		// A null result is sent as an empty string.
		String resultString = (result == null) ? "" : result.toString();
		UnityPlayer.UnitySendMessage(_gameObjectName, _callbackName, resultString);
	}

}
