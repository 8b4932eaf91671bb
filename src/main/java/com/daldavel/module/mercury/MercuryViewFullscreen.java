package com.daldavel.module.mercury;

import android.app.Activity;

import com.galvivo.ui.promotion.PromotionViewFullscreen;

import org.json.JSONObject;

/** A full-screen promotion page, from a server entry or from a link opened in the dialog. */
public class MercuryViewFullscreen extends MercuryView {

	public MercuryViewFullscreen(Mercury mercury, Activity activity, JSONObject entry, String showAlways, MercuryViewRequirementListener listener) {
		super(activity, entry, listener, new PromotionViewFullscreen(activity, info(entry), showAlways));
	}

	public MercuryViewFullscreen(Mercury mercury, Activity activity, String url, MercuryViewRequirementListener listener) {
		super(activity, new JSONObject(), listener, new PromotionViewFullscreen(activity, url));
	}
}
