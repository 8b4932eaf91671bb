package com.daldavel.peppermint.util;

import com.daldavel.peppermint.PeppermintCallback;
import com.galvivo.ResultAPI;
import com.galvivo.logger.LoggerImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Peppermint's helpers: the log of each answer, the engagement scheme and the Play Games steps.
 * No Play Games sign-in module is present, so no player is ever signed in through it.
 */
public class PeppermintUtilManager {

	private static final String LOG_TAG = "PeppermintUtilManager";
	private static final String PGS_MISSING = "no Play Games sign-in module is present";

	private static PeppermintUtilManager instance;

	private boolean enablePGSAutoLogin = false;

	public static synchronized PeppermintUtilManager getInstance() {
		if (instance == null) {
			instance = new PeppermintUtilManager();
		}
		return instance;
	}

	public void showLogWithJsonData(ResultAPI resultApi, String api, JSONObject data) {
		LoggerImpl.INSTANCE.i(LOG_TAG, api + " : " + resultApi + ", data : " + data);
	}

	public void setEngagementForHiveScheme() {
		LoggerImpl.INSTANCE.i(LOG_TAG, "setEngagementForHiveScheme");
	}

	/** Sends the signed-in Play Games player's id on; there is none while auto login is off or Play Games is missing. */
	public void pgsPlayerIdUpdate() {
		if (enablePGSAutoLogin) {
			LoggerImpl.INSTANCE.w(LOG_TAG, "pgsPlayerIdUpdate : " + PGS_MISSING);
		}
	}

	public void setEnablePGSAutoLogin(boolean enable) {
		enablePGSAutoLogin = enable;
	}

	/** Answers the callback, when there is one, with the outcome of the Play Games auto login. */
	public void prepareAutoLoginForPGS(PeppermintCallback peppermintCallback) {
		if (peppermintCallback == null) {
			return;
		}
		JSONObject response = new JSONObject();
		try {
			response.put("type", "pgs/auto_login");
			response.put("error_code", ResultAPI.Code.CommonLibraryMissing.getValue());
			response.put("error_msg", PGS_MISSING);
		} catch (JSONException e) {
			LoggerImpl.INSTANCE.w(LOG_TAG, "prepareAutoLoginForPGS json exception : " + e);
		}
		peppermintCallback.run(response);
	}
}
