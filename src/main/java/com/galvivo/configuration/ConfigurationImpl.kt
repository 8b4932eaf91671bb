package com.galvivo.configuration

import com.galvivo.core.BuildConfig

/** The SDK's settings that its modules read. */
object ConfigurationImpl {

    /** The SDK version that each module reports. */
    val moduleVersion: String
        get() = BuildConfig.SDK_VERSION_NAME

    /** Seconds to wait for a server or page before giving up. */
    var httpConnectTimeout: Int = 10

    /** The language the game set for the SDK's screens, or null while it has set none. */
    var gameLanguage: String? = null
}
