package com.galvivo.push

import android.content.Context
import android.content.Intent

import com.galvivo.base.Property

/**
 * What becomes of a received push. The push handlers (FCM and ADM) hand each push here as an
 * Intent of its payload, then broadcast the result to the app's push receiver.
 */
object PushConfig {

    /** Sets the extended data: the app's push settings kept in Property ([PushKeys]). */
    fun setReceiveDataNew(context: Context, intent: Intent): Intent? {
        Property.INSTANCE.getValue(PushKeys.BROADCAST_ACTION)?.let { intent.putExtra("broadcastAction", it) }
        Property.INSTANCE.getValue(PushKeys.REMOTE_PUSH_OPERATION)?.let {
            intent.putExtra("isRemotePushOperation", it.toBoolean())
        }
        return intent
    }

    /** Takes the received push on; a missing one (null) ends its handling. */
    fun setReceiveData(context: Context, intent: Intent?): Intent? = intent

    /** Tells the receiver whether the push came from a push service ("remote") or from the app ("local"). */
    fun setPushType(context: Context, intent: Intent) {
        intent.putExtra("pushType", if (intent.getBooleanExtra("isRemotePush", false)) "remote" else "local")
    }
}
