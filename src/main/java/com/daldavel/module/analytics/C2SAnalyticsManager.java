package com.daldavel.module.analytics;

import com.galvivo.v1.impl.AnalyticsImpl;

/**
 * The older modules' way into the SDK's analytics: hands each funnel step on to the analytics module.
 */
public class C2SAnalyticsManager {

	private static final C2SAnalyticsManager instance = new C2SAnalyticsManager();

	public static C2SAnalyticsManager getInstance() {
		return instance;
	}

	public void sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack track) {
		com.galvivo.analytics.AnalyticsImpl.INSTANCE.sendUserEntryFunnelsLogs(track.name());
	}
}
