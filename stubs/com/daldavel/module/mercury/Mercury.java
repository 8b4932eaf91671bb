/*
 * Plain stand-in for the SDK's Mercury ad service (com.daldavel.module.mercury.Mercury), which asks
 * its server for the custom views, banners and user-acquisition (UA) campaigns published for the
 * player and opens them in its MercuryDialog. Neither the service nor its server is here: each call
 * answers as the service does for a player with no ads to see. Nothing is published for any type or
 * country, so every query answers 0 and empty data, and the dialog is never opened.
 */
package com.daldavel.module.mercury;

import android.app.Activity;

import java.util.Collections;
import java.util.Map;

public class Mercury {

	public interface MercuryCB {
		void mercuryCallBack(int ret);
	}

	public interface MercuryCBWithData {
		void mercuryCallBackWithData(int status, String data);
	}

	/** What the server has published for the player, by "kind/type/country"; nothing here. */
	private static final Map<String, String> published = Collections.emptyMap();

	/** The activity of the latest service made: the dialog's views are made with it. */
	private static Activity mercuryActivity;

	public Mercury(Activity activity) {
		mercuryActivity = activity;
	}

	public static Activity getMercuryActivity() {
		return mercuryActivity;
	}

	/** The callback would be told when the service's dialog closes; with nothing to show it never opens. */
	public void setCallBack(MercuryCB callBack) {
	}

	/** Answers how many of the published items it found (0 or 1) and their data, "" when none. */
	private static void answer(MercuryCBWithData callBack, String kind, String type, String country) {
		String data = published.get(kind + "/" + type + "/" + country);
		callBack.mercuryCallBackWithData(data == null ? 0 : 1, data == null ? "" : data);
	}

	public void mercuryGetCustomViewInfo(String type, int count, MercuryCBWithData callBack) {
		answer(callBack, "customview", type, "");
	}

	public void mercuryRequestUAInfo(String type, String country, MercuryCBWithData callBack) {
		answer(callBack, "ua", type, country);
	}

	public void getBannerInfo(String type, String country, MercuryCBWithData callBack) {
		answer(callBack, "banner", type, country);
	}

	/** Whether the service's views keep clear of the display cutout; it has no views to show. */
	public void setUseCutout(boolean useCutout) {
	}

	/** The server's setting that a main promotion closed "today" stays closed even when forced: off. */
	public boolean getBIgnoreForcedFlag() {
		return false;
	}
}
