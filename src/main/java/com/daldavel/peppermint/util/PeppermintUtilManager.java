package com.daldavel.peppermint.util;

import com.daldavel.peppermint.PeppermintCallback;
import com.galvivo.ResultAPI;
import com.galvivo.logger.LoggerImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Peppermint's helpers: the log of each answer, the engagement scheme and the Play Games steps.
 * The SDK's own Play Games sign-in module is not in this build, so no player is ever signed in through it.
 */
public class PeppermintUtilManager {

	private static final String LOG_TAG = "PeppermintUtilManager";
	private static final String PGS_MISSING = "the SDK's Play Games sign-in module is not in this build";

	private static PeppermintUtilManager instance;

	/** Set once a Hub sign-in or social request succeeded: links of the Hive scheme may be handled. */
	private boolean engagementReady = false;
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
		engagementReady = true;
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
