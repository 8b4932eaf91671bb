/*
 * Registers this device's ADM token with the push server when PushImpl asks. It reads the
 * registration id from Property and reports the outcome through the optional listener.
 */
package com.galvivo.push.amazon.adm

import android.content.Context

import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.push.PushImpl
import com.galvivo.push.PushKeys
import com.galvivo.push.PushServer

/** Amazon Device Messaging as a remote-push service: its token is the stored ADM registration id. */
class ADM(context: Context, type: PushImpl.RemotePushType) : PushImpl.RemotePushInstance(context, type) {

    override fun registerToken(listener: ((Boolean) -> Unit)?, reason: String) {
        val registrationId = Property.INSTANCE.getValue(PushKeys.REGID_AMAZON)
        LoggerImpl.d("[ADM] registerToken ($reason) : $registrationId")
        // A missing or blank id counts as not registered, and the server is never called for it.
        val registered = !registrationId.isNullOrBlank() && PushServer.registerToken("amazon", registrationId)
        listener?.invoke(registered)
    }
}
