/*
 * Acts as a pass-through screen for WeChat pay results: whether it is created or handed a new
 * intent, it passes the activity or intent to LebiOnWXPay and then finishes at once, so no UI of
 * its own stays visible.
 */
package com.galvivo.iapv4.lebi

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl

class WXPayEntryActivity : Activity() {

    companion object {
        /**
         * Kept in the companion, so one value is shared across instances; only setOrderId writes
         * it.
         */
        private var mOrderId:String? = null
        fun setOrderId(orderId:String) {
            mOrderId = orderId
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        LoggerImpl.i("MainActivity", "WXPayEntryActivity::onNewIntent")
        LebiOnWXPay.onActivityNewIntent(intent)
        finish()
    }

    @SuppressLint("MissingSuperCall")
    override fun attachBaseContext(newBase: Context?) {
        LoggerImpl.i("MainActivity", "WXPayEntryActivity::attachBaseContext")
        if (newBase != null) {
            // The incoming context is passed through HiveActivity.attachBaseContext before being
            // attached, so this activity uses that wrapped context.
            super.attachBaseContext(HiveActivity.attachBaseContext(newBase))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LoggerImpl.i("MainActivity", "WXPayEntryActivity::onCreate")
        LebiOnWXPay.onActivityCreated(this)
        finish()
    }
}
