package com.daldavel.module.util;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one Logger per module name.
 */
public class LoggerGroup {

	private static final Map<String, Logger> loggers = new HashMap<String, Logger>();

	public static synchronized Logger createLogger(String name) {
		Logger logger = loggers.get(name);
		if (logger == null) {
			logger = new Logger(name);
			loggers.put(name, logger);
		}
		return logger;
	}

	/** The activity may be null; the logger does not need it. */
	public static Logger createLogger(String name, Activity activity) {
		return createLogger(name);
	}
}
