package com.daldavel.module.mercury;

import com.galvivo.base.Property;

/**
 * Mercury's persistent values (the day a promotion was closed for today, by its pid), kept in the
 * SDK's shared store under keys of their own.
 */
public class MercuryProperties {

	private static final String PREFIX = "mercury_";

	/** The value, or null when none is kept. */
	public static String getProperty(String key) {
		return Property.Companion.getINSTANCE().getValue(PREFIX + key);
	}

	public static void setProperty(String key, String value) {
		Property.Companion.getINSTANCE().setValue(PREFIX + key, value, null);
		Property.Companion.getINSTANCE().writeProperties();
	}
}
