/*
 * Handles Amazon Device Messaging job callbacks. An incoming message is marked as a remote push
 * and passed through two PushConfig steps. If the result allows it, the data is re-sent as a
 * broadcast limited to this app, using the action the data names. On registration, the new id is
 * stored in Property and written out, then the ADM remote push instance is asked to register its
 * token. Both paths first make sure HiveCoreInitializer holds a context.
 */
package com.galvivo.push.amazon.adm

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.amazon.device.messaging.ADMMessageHandlerJobBase
import com.galvivo.base.Property
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.logger.LoggerImpl
import com.galvivo.push.PushConfig
import com.galvivo.push.PushImpl
import com.galvivo.push.PushKeys

class ADMMessageHandlerJob  : ADMMessageHandlerJobBase() {
    override fun onMessage(c: Context, intent: Intent?) {
        LoggerImpl.d("[ADMMessageHandlerJob] onMessage : ${intent?.extras?.toString()}")
        // A null intent or missing extras gives an empty Bundle, so the message is still
        // processed, carrying only the flag added below.
        val extras = intent?.extras ?: Bundle()

        // Use the context kept by the core initializer, or store this one if none is kept yet
        val context: Context
        if (HiveCoreInitializer.isInitContextInitialized()) {
            context = HiveCoreInitializer.initContext
        } else {
            // The application context is kept for later callers, while this call goes on with the
            // context it was handed.
            HiveCoreInitializer.initContext = c.applicationContext
            context = c
        }

        for (key in extras.keySet()) {
            LoggerImpl.d("[ADMMessageHandlerJob] $key = ${extras.getString(key)}")
        }

        // The flag is added before the PushConfig calls so they get it with the received extras.
        extras.putBoolean("isRemotePush", true)
        val pushIntent = PushConfig.setReceiveDataNew(context, Intent().putExtras(extras))
        // A null result from setReceiveData ends handling, and nothing is broadcast.
        val data = PushConfig.setReceiveData(context, pushIntent) ?: return

        // A missing extra defaults to true, so only an explicit false stops here.
        if (!data.getBooleanExtra("isRemotePushOperation", true)) {
            return
        }

        LoggerImpl.i(ADMMessageHandler.TAG, "setPushType")
        PushConfig.setPushType(context, data)


        val action = data.getStringExtra("broadcastAction")
        // A null or blank action means no broadcast is sent.
        if (action == null || action.isBlank() || action.isNullOrEmpty()) {
            return
        }


        LoggerImpl.i(ADMMessageHandler.TAG, "start broadcasting")
        val br = Intent(action)
        // Setting the package limits delivery to receivers in this app.
        br.setPackage(context.packageName)
        br.putExtras(data)

        LoggerImpl.i(ADMMessageHandler.TAG, "context.getPackageName() : ${context.getPackageName()}")
        context.sendBroadcast(br)
    }

    override fun onRegistrationError(c: Context, error: String) {
        LoggerImpl.w("[ADMMessageHandlerJob] onRegistrationError - $error")
    }

    override fun onRegistered(c: Context, registrationId: String) {

        LoggerImpl.d("[ADMMessageHandlerJob] onRegistered : $registrationId")
        if (!HiveCoreInitializer.isInitContextInitialized()) {
            HiveCoreInitializer.initContext = c.applicationContext
        }
        // The id is saved and written out before token registration is asked for.
        Property.INSTANCE.setValue(PushKeys.REGID_AMAZON, registrationId)
        Property.INSTANCE.writeProperties()

        // If no ADM instance has been added, the safe call skips registration.
        PushImpl.getRemotePushInstance(PushImpl.RemotePushType.ADM)?.registerToken(null, "initialize")
    }

    override fun onUnregistered(c: Context, registrationId: String) {
        LoggerImpl.w("[ADMMessageHandlerJob] onUnregistered - $registrationId")
    }
}
