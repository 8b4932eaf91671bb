/*
 * Plain stand-in for the game-services notice server, which ActiveUser asks for the notice popup
 * due for the app. The server is not here and is not rebuilt: this one has no
 * notice published for any app, so for every app and user the answer is that none is due.
 */
package com.daldavel.module.activeuser;

import java.util.Collections;
import java.util.Map;

public final class NoticeServer {

	/** The info of the popup due now for each app id; nothing is published here. */
	private static final Map<String, String> duePopups = Collections.emptyMap();

	/** The info of the popup due now for the app, or "" when none is due. */
	public static String duePopup(String appId) {
		String info = duePopups.get(appId);
		return info == null ? "" : info;
	}
}
