/*
 * Forwards the game activity's lifecycle calls into the SDK, and most of them only log. onCreate
 * gives the core the application context if none is kept yet. onCreate and onResume set
 * recentActivity, and onDestroy clears it only for the activity it holds. onNewIntent passes the
 * intent's URI to HiveLifecycle, and onActivityResult passes results on to HivePicture.
 */
package com.galvivo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.social.HivePicture

/**
 * Lifecycle entry points that the game's activity hands each of its lifecycle calls to.
 * It keeps the activity in front as [recentActivity], which the SDK's screens and plugins use.
 */
object HiveActivity {

    private const val TAG = "HiveActivity"

    /** The activity that was created or resumed last; null once it is destroyed. */
    var recentActivity: Activity? = null

    @JvmStatic
    fun attachBaseContext(newBase: Context?): Context? = newBase

    @JvmStatic
    fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        LoggerImpl.d(TAG, "onCreate: $activity")
        // Only the first context is kept, so a later activity's onCreate leaves the SDK's context
        // as it is. ActiveUserProperties.loadProperties makes the same check.
        if (!HiveCoreInitializer.isInitContextInitialized()) {
            HiveCoreInitializer.initContext = activity.applicationContext
        }
        recentActivity = activity
    }

    @JvmStatic
    fun onStart(activity: Activity) = LoggerImpl.d(TAG, "onStart: $activity")

    @JvmStatic
    fun onRestart(activity: Activity) = LoggerImpl.d(TAG, "onRestart: $activity")

    @JvmStatic
    fun onResume(activity: Activity) {
        LoggerImpl.d(TAG, "onResume: $activity")
        recentActivity = activity
    }

    @JvmStatic
    fun onPause(activity: Activity) = LoggerImpl.d(TAG, "onPause: $activity")

    @JvmStatic
    fun onStop(activity: Activity) = LoggerImpl.d(TAG, "onStop: $activity")

    @JvmStatic
    fun onDestroy(activity: Activity) {
        LoggerImpl.d(TAG, "onDestroy: $activity")
        // The check is by identity: if activity A is destroyed after B was resumed, recentActivity
        // stays B instead of becoming null.
        if (recentActivity === activity) {
            recentActivity = null
        }
    }

    @JvmStatic
    fun onNewIntent(activity: Activity, intent: Intent?) {
        LoggerImpl.d(TAG, "onNewIntent: $intent")
        // A null intent, or one with no data URI, is only logged.
        intent?.dataString?.let { HiveLifecycle.onProcessUri(it) }
    }

    @JvmStatic
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        LoggerImpl.d(TAG, "onActivityResult: requestCode $requestCode, resultCode $resultCode")
        HivePicture.onActivityResult(activity, requestCode, resultCode, data)
    }

    @JvmStatic
    fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) =
        LoggerImpl.d(TAG, "onWindowFocusChanged: $hasFocus")

    @JvmStatic
    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) =
        LoggerImpl.d(TAG, "onRequestPermissionsResult: requestCode $requestCode, ${permissions.joinToString()}")
}
