package com.galvivo.push

import android.content.Context

/** The remote-push services of this device, one instance each, added by their module at start-up. */
object PushImpl {

    enum class RemotePushType { ADM }

    /** A remote-push service: it tells the push server this device's token. */
    abstract class RemotePushInstance(val context: Context, val type: RemotePushType) {
        /** Sends the stored token to the push server; [listener] learns whether it was registered. */
        abstract fun registerToken(listener: ((Boolean) -> Unit)?, reason: String)
    }

    private val remotePushInstances = HashMap<RemotePushType, RemotePushInstance>()

    fun addRemotePushInstance(instance: RemotePushInstance) {
        remotePushInstances[instance.type] = instance
    }

    fun getRemotePushInstance(type: RemotePushType): RemotePushInstance? = remotePushInstances[type]
}
