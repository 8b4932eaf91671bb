package com.galvivo.logger

import android.util.Log

/**
 * The SDK's logger. The L and R variants mark the start ("L", a call going out) and the answer
 * ("R", a result coming back) of an API call; all of them write to Android's log.
 */
object LoggerImpl {

    private const val TAG = "Hive"

    fun d(msg: String) { Log.d(TAG, msg) }
    fun d(tag: String, msg: String) { Log.d(tag, msg) }
    fun i(msg: String) { Log.i(TAG, msg) }
    fun i(tag: String, msg: String) { Log.i(tag, msg) }
    fun w(msg: String) { Log.w(TAG, msg) }
    fun w(tag: String, msg: String) { Log.w(tag, msg) }
    fun e(tag: String, msg: String) { Log.e(tag, msg) }

    fun iL(msg: String) = i("[API call] $msg")
    fun iL(tag: String, msg: String) = i(tag, "[API call] $msg")
    fun iR(tag: String, msg: String) = i(tag, "[API result] $msg")
    fun dL(msg: String) = d("[API call] $msg")
    fun dL(tag: String, msg: String) = d(tag, "[API call] $msg")
    fun dR(msg: String) = d("[API result] $msg")
    fun dR(tag: String, msg: String) = d(tag, "[API result] $msg")
    fun eL(msg: String) = e(TAG, "[API call] $msg")
    fun eR(msg: String) = e(TAG, "[API result] $msg")
}
