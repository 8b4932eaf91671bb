package com.daldavel.module.mercury;

import android.app.Activity;

import org.json.JSONObject;

/** A promotion of appearance "fullscreen": its page over the whole screen. */
public class MercuryCustomViewFullscreen extends MercuryViewFullscreen {

	public MercuryCustomViewFullscreen(Mercury mercury, Activity activity, JSONObject entry, String showAlways, MercuryViewRequirementListener listener) {
		super(mercury, activity, entry, showAlways, listener);
	}
}
