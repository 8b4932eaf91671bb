/*
 * Plain stand-in for the SDK's offerwall service (com.daldavel.module.offerwall.Offerwall), which
 * tells the game which offerwall style to show the player and hands over the rewards the player
 * earned on it. Neither the service nor its server is here: it answers as for a player with no
 * offerwall, style 0, and with no rewards.
 */
package com.daldavel.module.offerwall;

import android.app.Activity;

import java.util.Collections;
import java.util.Map;

public class Offerwall {

	public interface OfferwallCB {
		void offerwallCallBack(int styleNo);
	}

	public interface OfferwallRewardCB {
		void offerwallRewardCallBack(int styleNo, String rewardId, int count, String itemName, String itemLogId, int rewardState);
	}

	/** The offerwall style published for each user id; none here, which is style 0. */
	private static final Map<String, Integer> styles = Collections.emptyMap();

	public Offerwall(Activity activity) {
	}

	public void initialize(String userId, boolean isShowAck, OfferwallCB callBack) {
		Integer style = styles.get(userId);
		callBack.offerwallCallBack(style == null ? 0 : style);
	}

	/** As initialize; the rewards the player earned would follow, but a player with no offerwall has none. */
	public void initializeEx(String userId, boolean isShowAck, OfferwallCB callBack, OfferwallRewardCB rewardCallBack) {
		initialize(userId, isShowAck, callBack);
	}
}
