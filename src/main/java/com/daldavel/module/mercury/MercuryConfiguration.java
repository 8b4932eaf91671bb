package com.daldavel.module.mercury;

import com.galvivo.configuration.ConfigurationImpl;

/** Mercury's settings, read from the SDK's. */
public class MercuryConfiguration {

	/** Milliseconds a promotion page may take to load before its error page shows. */
	public static long getHttpReadTimeout() {
		return ConfigurationImpl.INSTANCE.getHttpConnectTimeout() * 1000L;
	}
}
