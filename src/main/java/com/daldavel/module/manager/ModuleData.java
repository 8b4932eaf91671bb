package com.daldavel.module.manager;

import com.galvivo.configuration.ConfigurationImpl;

import java.util.Locale;

/**
 * The languages a module's screen chooses its texts by.
 */
public class ModuleData {

	/** The language the game set, or null while it has set none. */
	public String getGameLanguage() {
		return ConfigurationImpl.INSTANCE.getGameLanguage();
	}

	/** The device's language. */
	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}
}
