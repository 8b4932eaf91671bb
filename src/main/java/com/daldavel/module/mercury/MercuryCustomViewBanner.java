package com.daldavel.module.mercury;

import android.app.Activity;

import org.json.JSONObject;

/** A promotion of appearance "frame": its page, shown over the whole screen as the full-screen view shows it. */
public class MercuryCustomViewBanner extends MercuryViewFullscreen {

	public MercuryCustomViewBanner(Mercury mercury, Activity activity, JSONObject entry, String showAlways, MercuryViewRequirementListener listener) {
		super(mercury, activity, entry, showAlways, listener);
	}
}
