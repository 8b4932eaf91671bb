/*
 * Logs a warning and reports a failed initialization to an optional listener when setup is already
 * running. The result carries -3, the in-progress code and the message, with a null init result.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

/**
 * Reports that initialization is already in progress.
 */
internal class AlreadyInProgressRunnable(
    private val initializeListener: Auth.AuthInitializeListener?
) : Runnable {
    /**
     * When the listener is null, only the warning is logged.
     */
    override fun run() {
        val errorMsg = "AuthV4 Setup is already in progress!"
        LoggerImpl.w(Auth.TAG, errorMsg)
        initializeListener?.onAuthInitialize(
            ResultAPI(
                -3,
                ResultAPI.Code.AuthInProgressInitialize,
                errorMsg
            ), null
        )
    }
}
