package com.galvivo.ui

import com.galvivo.configuration.ConfigurationImpl

/** The UI module's settings. */
object Configuration {

    /** The language the game set for the SDK's screens (the one ModuleData reads), "" while it has set none. */
    fun getGameLanguage(): String = ConfigurationImpl.gameLanguage ?: ""
}
