package com.galvivo.core

import android.util.Log

/**
 * The core modules' debug logger. It writes only while the game has switched logging on.
 */
object Logger {

    private const val TAG = "HiveCore"

    var coreLogEnable: Boolean = false

    fun setLogEnable(enable: Boolean) {
        coreLogEnable = enable
    }

    fun d(msg: String) { if (coreLogEnable) Log.d(TAG, msg) }
    fun w(msg: String) { if (coreLogEnable) Log.w(TAG, msg) }
    fun vL(msg: String) { if (coreLogEnable) Log.v(TAG, "[API call] $msg") }
}
