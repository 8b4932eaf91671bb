/*
 * Wraps another initialize listener so that each result first clears both in-progress flags on
 * AuthImpl and is then handed to the main looper for delivery.
 */
package com.galvivo.auth

import android.os.Handler
import android.os.Looper
import com.galvivo.Auth
import com.galvivo.ResultAPI

internal class MainThreadInitializeListener(
    private val apiName: String,
    private val initializeListener: Auth.AuthInitializeListener?,
) : Auth.AuthInitializeListener {
    override fun onAuthInitialize(result: ResultAPI, authInitResult: Auth.AuthInitResult?) {
        // The flags are cleared on the calling thread before posting, so a new initialize call can
        // start even before the wrapped listener runs.
        AuthImpl.isInProgressInitialize = false
        AuthImpl.isInProgressInitializeV1 = false
        Handler(Looper.getMainLooper()).post(
            MainThreadResultRunnable(apiName, result, initializeListener, authInitResult)
        )
    }
}
