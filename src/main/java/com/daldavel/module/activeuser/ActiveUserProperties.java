package com.daldavel.module.activeuser;

import android.content.Context;

import com.galvivo.base.Property;
import com.galvivo.core.HiveCoreInitializer;

/**
 * ActiveUser's persistent values, kept in the SDK's shared store (Property).
 */
public class ActiveUserProperties {

    /** The store reads its file through the SDK's context; it takes this one when none is kept yet. */
    public static void loadProperties(Context context) {
        if (!HiveCoreInitializer.isInitContextInitialized()) {
            HiveCoreInitializer.Companion.setInitContextValue(context.getApplicationContext());
        }
    }

    public static String getProperty(String key) {
        return Property.Companion.getINSTANCE().getValue(key);
    }

    public static void setProperty(String key, String value) {
        Property.Companion.getINSTANCE().setValue(key, value, Property.PropertySaveOption.SaveEmptyString);
    }

    /** Waits until the values set so far are on disk. */
    public static void storeProperties(Context context) {
        Property.Companion.getINSTANCE().writeProperties();
    }
}
