package com.galvivo.standalone

/**
 * The SDK's lifecycle events. Modules register a listener here; each URI the app is handed is
 * passed on to every registered listener through onProcessUri.
 */
object HiveLifecycle {

    private val listeners = ArrayList<HiveLifecycleListener>()

    fun registerHiveLifecycleListeners(listener: HiveLifecycleListener) {
        listeners.add(listener)
    }

    /** Hands a URI the app received to every registered listener, oldest first. */
    fun onProcessUri(uri: String) {
        listeners.toList().forEach { it.onProcessUri(uri) }
    }

    /** The signed-in account that onSignIn reports. */
    class HiveAccount

    interface HiveLifecycleListener {
        fun onSetupFinished()
        fun onInitializeFinished()
        fun onSignIn(account: HiveAccount)
        fun onSignOut()
        fun onProcessUri(uri: String)
        fun onReset()
        fun onNetworkAvailable(isAvailable: Boolean)
    }
}
