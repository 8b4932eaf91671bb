/*
 * Delivers a stored initialize result on the main thread: it logs the API name and result, then
 * calls the optional listener.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

internal class MainThreadResultRunnable(
    private val apiName: String,
    private val result: ResultAPI,
    private val initializeListener: Auth.AuthInitializeListener?,
    private val authInitResult: Auth.AuthInitResult?
) : Runnable {
    override fun run() {
        // The result is logged even when no listener is set.
        LoggerImpl.apiCallbackLog(Auth.TAG, apiName, result.toString())

        initializeListener?.onAuthInitialize(result, authInitResult)
    }
}
