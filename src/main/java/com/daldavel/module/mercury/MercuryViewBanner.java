package com.daldavel.module.mercury;

import android.app.Activity;

import com.galvivo.ui.promotion.PromotionViewBanner;

import org.json.JSONObject;

/** A promotion page above a bar with "Not today" and close. */
public class MercuryViewBanner extends MercuryView {

	public MercuryViewBanner(Mercury mercury, Activity activity, JSONObject entry, String showAlways, MercuryViewRequirementListener listener) {
		super(activity, entry, listener, new PromotionViewBanner(activity, info(entry), showAlways));
	}
}
