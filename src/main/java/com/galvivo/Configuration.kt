package com.galvivo

import android.content.Context
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.Logger

/** The SDK's settings that its screens read. */
object Configuration {

    /** Whether the SDK logs and shows its diagnostic toasts: the core logger's switch. */
    val useLog: Boolean
        get() = Logger.coreLogEnable

    /** The application context that the SDK kept at start-up. */
    val context: Context
        get() = HiveCoreInitializer.initContext
}
