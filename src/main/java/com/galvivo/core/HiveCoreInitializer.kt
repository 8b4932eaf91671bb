package com.galvivo.core

import android.content.Context
import androidx.startup.Initializer

/**
 * Runs first at process start (androidx.startup) and keeps the application context that the
 * SDK's stores and handlers use when no activity hands them one.
 *
 * Callers read the kept context in two forms, as properties (`isInitContextInitialized`,
 * `initContext`) and as functions (`isInitContextInitialized()`, `getInitContext()`); the
 * companion carries both, under separate JVM names.
 */
class HiveCoreInitializer : Initializer<HiveCoreInitializer> {

    override fun create(context: Context): HiveCoreInitializer {
        initContext = context.applicationContext
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()

    companion object {
        private var ctx: Context? = null

        @get:JvmName("initContextValue")
        @set:JvmName("setInitContextValue")
        var initContext: Context
            get() = ctx ?: throw UninitializedPropertyAccessException("initContext")
            set(value) {
                ctx = value
            }

        @JvmStatic
        fun getInitContext(): Context = initContext

        @get:JvmName("initContextInitialized")
        val isInitContextInitialized: Boolean
            get() = ctx != null

        @JvmStatic
        fun isInitContextInitialized(): Boolean = ctx != null
    }
}
