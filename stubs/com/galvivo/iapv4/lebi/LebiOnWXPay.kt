/*
 * Plain stand-in for the billing module's WeChat Pay handler (com.galvivo.iapv4.lebi.LebiOnWXPay),
 * which hands the payment result that WeChat delivers to WXPayEntryActivity on to the WeChat SDK.
 * Neither is here: it keeps the intent handed over and prints one line for it.
 */
package com.galvivo.iapv4.lebi

import android.app.Activity
import android.content.Intent

object LebiOnWXPay {

    /** The last payment result handed over, or null before the first. */
    var lastIntent: Intent? = null
        private set

    fun onActivityCreated(activity: Activity) = onActivityNewIntent(activity.intent)

    fun onActivityNewIntent(intent: Intent) {
        lastIntent = intent
        println("LebiOnWXPay: payment result handed over: $intent")
    }
}
