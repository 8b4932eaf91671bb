package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property

/** The sign-in API's own logic. */
object AuthV4Impl {

    /**
     * Signs [providerType] out on this device: the session that the sign-in page stored is
     * removed, and [listener] hears once, on the main thread.
     */
    fun disconnect(providerType: AuthV4.ProviderType, listener: AuthV4.AuthV4DisconnectListener) {
        LoggerImpl.iL(AuthV4.TAG, "[AuthV4Impl] disconnect $providerType")
        listOf(
            AuthV4Keys.HIVE_UID,
            AuthV4Keys.HIVE_SESSION,
            AuthV4Keys.HIVE_MEMBER_SESSION,
            AuthV4Keys.HIVE_PROFILE_NAME,
            AuthV4Keys.HIVE_PROFILE_IMG
        ).forEach { Property.INSTANCE.setValue(it, null) }
        Property.INSTANCE.writeProperties()
        Android.runOnMainThread {
            listener.onAuthV4Disconnect(ResultAPI(0, ResultAPI.Code.Success, "disconnected"))
        }
    }
}
