package com.galvivo.v1.base;

import android.content.Context;

/** The v1 SDK's look-ups of its resources by name in the app's package (as com.galvivo.ui.Resource). */
public class Resource {

	public static int getLayoutId(Context context, String name) {
		return com.galvivo.ui.Resource.INSTANCE.getLayoutId(context, name);
	}

	public static int getViewId(Context context, String name) {
		return com.galvivo.ui.Resource.INSTANCE.getViewId(context, name);
	}

	public static int getDrawableId(Context context, String name) {
		return com.galvivo.ui.Resource.INSTANCE.getDrawableId(context, name);
	}
}
