package com.galvivo.base

import android.content.Context
import android.content.SharedPreferences
import com.galvivo.core.HiveCoreInitializer

/**
 * The SDK's persistent key-value store, kept in the app's SharedPreferences (file "hive_property").
 * Every change is written at once; [writeProperties] waits until it is on disk.
 */
class Property private constructor() {

    enum class PropertySaveOption {
        /** An empty text is stored as it is; without this option it removes the key. */
        SaveEmptyString,
    }

    private val preferences: SharedPreferences
        get() = HiveCoreInitializer.initContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun getValue(key: String): String? = preferences.getString(key, null)

    /** Stores [value] under [key]; null, or an empty text without [PropertySaveOption.SaveEmptyString], removes the key. */
    fun setValue(key: String, value: String?, option: PropertySaveOption? = null) {
        val editor = preferences.edit()
        if (value == null || (value.isEmpty() && option != PropertySaveOption.SaveEmptyString)) {
            editor.remove(key)
        } else {
            editor.putString(key, value)
        }
        editor.apply()
    }

    fun writeProperties() {
        preferences.edit().commit()
    }

    companion object {
        private const val FILE_NAME = "hive_property"

        val INSTANCE = Property()
    }
}
