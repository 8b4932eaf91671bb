/*
 * Wraps one Peppermint instance so Unity code can drive it with plain strings and int return
 * codes. Initialize or InitializeEx creates the instance once. Uninitialize releases it and clears
 * the field, so it can be initialized again. Calls made before initializing return -16 (GetIsPGS
 * returns 0) without reaching Peppermint. Each call that takes a callback builds a fresh
 * HubUnityCallback, so its result reaches the given game object and method.
 */
package com.daldavel.PeppermintUnitySample;

import android.app.Activity;

import com.daldavel.peppermint.Peppermint;

import org.json.JSONException;
import org.json.JSONObject;

public class HubUnityController {
	private Activity mainActivity = null;
	/**
	 * Null until an initialize call runs, and null again after Uninitialize; the wrappers below
	 * test this field to detect the uninitialized state.
	 */
	private Peppermint peppermint = null;
	
	public HubUnityController(Activity activity) {
		mainActivity = activity;
	}
	
	public Peppermint getPeppermint() {
		return peppermint;
	}

	public int Initialize(String gameCode, String apiKey, boolean bLive) {
		// A repeat call is ignored and reports 0, keeping the first instance and its settings.
		if (peppermint != null) {
			return 0;
		}

		// The field is set before initialize runs, so it stays set even if initialize reports a
		// failure code.
		peppermint = new Peppermint(mainActivity);
		return peppermint.initialize(gameCode, apiKey, bLive);
	}

	public int InitializeEx(String gameCode, int serverType) {
		if (peppermint != null) {
			return 0;
		}

		peppermint = new Peppermint(mainActivity);
		return peppermint.initializeEx(gameCode, serverType);
	}

	public int Uninitialize() {
		if (peppermint == null) {
			return 0;
		}

		int result = peppermint.uninitialize();
		peppermint = null;
		return result;
	}

	public int Auth(String gameObjectName, String callbackName) {
		if (peppermint == null) return -16;
		return peppermint.auth(new HubUnityCallback(gameObjectName, callbackName));
	}

	public int Logout(String gameObjectName, String callbackName) {
		if (peppermint == null) return -16;
		return peppermint.logout(new HubUnityCallback(gameObjectName, callbackName));
	}

	public int GuestAcquireUid(String gameObjectName, String callbackName) {
		if (peppermint == null) return -16;
		return peppermint.guestAcquireUid(new HubUnityCallback(gameObjectName, callbackName));
	}

	public int GuestBind(String uid, String code, String gameObjectName, String callbackName) {
		if (peppermint == null) return -16;
		return peppermint.guestBind(uid, code, new HubUnityCallback(gameObjectName, callbackName));
	}

	public int ShowDialog(String pageName, String gameObjectName, String callbackName) {
		if (peppermint == null) return -16;
		return peppermint.showDialog(pageName, new HubUnityCallback(gameObjectName, callbackName));
	}

	public int ShowDialogForChatbot(String pageName, String gameObjectName, String callbackName) {
		if (peppermint == null) return -16;
		return peppermint.showDialogForChatbot(pageName, new HubUnityCallback(gameObjectName, callbackName));
	}

	public int AsyncRequest(String apiName, String requestJson, String gameObjectName, String callbackName) {
		if (peppermint == null) return -16;

		try {
			// Create setRequestJson object
			JSONObject setRequestJson = null;
			// A null or empty string becomes {} instead of a parse error; any other malformed text
			// throws and ends at the 1201 return.
			if (requestJson == null || requestJson.length() == 0) {
				setRequestJson = new JSONObject();
			} else {
				setRequestJson = new JSONObject(requestJson);
			}

			return peppermint.asyncRequest(apiName, setRequestJson, new HubUnityCallback(gameObjectName, callbackName));
		}
		catch (JSONException e) {
		}

		// Reached only when parsing failed; no callback was created, so the game object gets no
		// message.
		return 1201;
	}

	public int SocialRequest(String platformName, String apiName, String requestJson, String gameObjectName, String callbackName) {
		if (peppermint == null) return -16;

		try {
			// Create setRequestJson object
			JSONObject setRequestJson = null;
			if (requestJson == null || requestJson.length() == 0) {
				setRequestJson = new JSONObject();
			} else {
				// Same parsing rules as AsyncRequest.
				setRequestJson = new JSONObject(requestJson);
			}

			return peppermint.socialRequest(platformName, apiName, setRequestJson, new HubUnityCallback(gameObjectName, callbackName));
		}
		catch (JSONException e) {
		}

		return 1201;
	}

	public int setOption(String optionName, String optionValue) {
		if (peppermint == null) return -16;
		return peppermint.setOption(optionName, optionValue);
	}

	public int PgsLoginProc(String gameObjectName, String callbackName) {
		if (peppermint == null) return -16;
		return peppermint.pgsLoginProc(new HubUnityCallback(gameObjectName, callbackName));
	}
	
	public int GetIsPGS() {
		// The value comes from a static on Peppermint, so the instance only gates the call.
		if (peppermint != null)
			return Peppermint.getIsPGS();
		
		return 0;
	}
}
