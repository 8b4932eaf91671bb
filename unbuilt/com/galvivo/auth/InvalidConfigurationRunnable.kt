/*
 * Logs a warning and tells an optional listener that initialization failed because the
 * configuration xml could not be parsed, with a null init result.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

/**
 * Reports that the configuration xml could not be parsed.
 */
internal class InvalidConfigurationRunnable(
    private val initializeListener: Auth.AuthInitializeListener?
) : Runnable {
    /**
     * A null listener means only the warning is logged.
     */
    override fun run() {
        val errorMsg = "parse error - check configuration xml file"
        LoggerImpl.w(Auth.TAG, errorMsg)
        initializeListener?.onAuthInitialize(
            ResultAPI(
                -1,
                ResultAPI.Code.AuthInvalidConfigurationXml,
                errorMsg
            ), null
        )
    }
}
