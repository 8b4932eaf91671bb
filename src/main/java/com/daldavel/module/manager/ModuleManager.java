/*
 * Holds an eagerly created singleton, an enum mapping each server state to an integer code, and a
 * getDatas factory that ignores its activity and returns a new ModuleData. It also has a helper
 * that logs a deprecated API name and, when a recent activity exists and the name is non-empty,
 * shows a long toast naming it on the main thread.
 */
package com.daldavel.module.manager;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.galvivo.HiveActivity;
import com.galvivo.logger.LoggerImpl;

public class ModuleManager {

	public static ModuleManager manager = new ModuleManager();	

	public static ModuleManager getInstance() {
		return manager;
	}

	private ModuleManager() {
	}

	public static ModuleData getDatas(Activity activity) {
		return new ModuleData();
	}

	public enum SERVER_STATE {
		/**
		 * Codes run from NON_SETTING at -1 to DEV_SERVER at 3; getStringValue turns STAGING_SERVER
		 * into "1".
		 */
		NON_SETTING(-1), LIVE_SERVER(0), STAGING_SERVER(1), SANDBOX_SERVER(2), DEV_SERVER(3);
		int number = -1;

		private SERVER_STATE(int number) {
			setValue(number);
		}

		private void setValue(int number) {
			this.number = number;
		}

		public int getValue() {
			return number;
		}

		public String getStringValue() {
			return String.valueOf(number);
		}
	};

	private static final String LOG_TAG = "ModuleManager";
	
	public void showToastMessageAboutDeprecatedApi(String api) {
		
		if (TextUtils.isEmpty(api)) {
			LoggerImpl.INSTANCE.i(LOG_TAG, "showToastMessageAboutDeprecatedApi");
		} else {
			LoggerImpl.INSTANCE.i(LOG_TAG, "showToastMessageAboutDeprecatedApi, API : " + api);
		}
		
		// A final copy lets the anonymous Runnable below capture the name.
		final String apiName = api;
		if (HiveActivity.INSTANCE.getRecentActivity() != null && TextUtils.isEmpty(apiName) == false) {
			// Toast needs a thread with a Looper, so posting to the main looper lets this be
			// called from background threads.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					// The activity is read again when the runnable runs, not taken from the check
					// above.
					Toast.makeText(HiveActivity.INSTANCE.getRecentActivity(), "[API : " + apiName + "] deprecated.", Toast.LENGTH_LONG).show();					
				}
			});
		} 
		
	}
	
}
