/*
 * Thin wrapper over the Property singleton. setProperty stores only when both key and value are
 * non-empty. getProperty returns null for an empty key without touching the store, else whatever
 * Property returns.
 */
package com.daldavel.module.modulemanager;

import android.text.TextUtils;

import com.galvivo.base.Property;
import com.galvivo.logger.LoggerImpl;

public class ModuleUtilManager {
	
	public static ModuleUtilManager moduleUtilManager = new ModuleUtilManager();

	public static ModuleUtilManager getInstance() {
		return moduleUtilManager;
	}

	private ModuleUtilManager() {
	}

	private static final String LOG_TAG = "ModuleUtilManager";
	
	public void setProperty(String key, String value) {
		
		LoggerImpl.INSTANCE.i(LOG_TAG, "setProperty");
		
		if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) { 
			LoggerImpl.INSTANCE.i(LOG_TAG, "setProperty, key or value is empty (not saved)");
		} else {
			// Since empty values are rejected above, the SaveEmptyString option never gets an
			// empty value from here.
			Property.Companion.getINSTANCE().setValue(key, value, Property.PropertySaveOption.SaveEmptyString);		
		}
	}
	
	public String getProperty(String key) {
		
		LoggerImpl.INSTANCE.i(LOG_TAG, "getProperty");
		
		String value = null;
		
		if (TextUtils.isEmpty(key)) {
			LoggerImpl.INSTANCE.i(LOG_TAG, "getProperty, key is empty (not loaded)");
			return value;
		}
		
		value = Property.Companion.getINSTANCE().getValue(key);
		
		return value;
	}
}
