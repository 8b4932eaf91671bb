/*
 * Logs a warning and tells an optional listener that initialization was refused because AuthV4 is
 * already set up, with a null init result.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

/**
 * Reports that AuthV4 is already set up.
 */
internal class AlreadySetupRunnable(
    private val initializeListener: Auth.AuthInitializeListener?
) : Runnable {
    override fun run() {
        // The same message is both logged and sent in the result.
        val errorMsg = "AuthV4 is already setup. Please use AuthV4 class."
        LoggerImpl.w(Auth.TAG, errorMsg)
        initializeListener?.onAuthInitialize(
            ResultAPI(
                -2,
                ResultAPI.Code.AuthOnRunningV4,
                errorMsg
            ), null
        )
    }
}
