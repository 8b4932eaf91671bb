package com.daldavel.module.util;

import android.util.Log;

/**
 * A module's logger: writes debug lines under the module's name, or under the tag given.
 */
public class Logger {

	private final String name;

	Logger(String name) {
		this.name = name;
	}

	public void d(String msg) {
		Log.d(name, msg);
	}

	public void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
