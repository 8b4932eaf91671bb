/*
 * Runs the SDK v4 startup sequence as a suspending extension on AuthImpl: settings, then emulator
 * detection, then the whitelist domain request, then the agreement check and display. Each step
 * gates the next, and a failed step logs and returns without doing further work.
 */
package com.galvivo.auth

import android.os.Handler
import android.os.Looper
import com.galvivo.Auth
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveUserEngagement

/**
 * initialize SDK v4
 */
internal suspend fun AuthImpl.initializeAuth(
    initializeListener: Auth.AuthInitializeListener?,
    userEngagementListener: HiveUserEngagement.UserEngagementListener?
) {
    try {
        val initializeSettingsResponse =
            AuthImpl.initializeSettings(initializeListener, userEngagementListener)
        // Any nonzero settings result stops the sequence here.
        if (initializeSettingsResponse != 0) {
            LoggerImpl.i(Auth.TAG, "initialize, initializeSettingsCompletion failed")
            return
        }

        // Detection is posted to the main looper rather than run inline, so this coroutine goes on
        // without waiting for it.
        Handler(Looper.getMainLooper()).post { detectEmulator() }

        val isExistResponseWhiteListDomain = requestGetWhiteListDomain()
        if (isExistResponseWhiteListDomain.not()) {
            LoggerImpl.i(Auth.TAG, "initialize, not exist response(getWhiteDomainCompletion)")
            return
        }

        val responseAgreement = requestGetAgreement()
        val determineAgreementShowing = AuthImpl.determineAgreementShowing(responseAgreement)

        AuthImpl.showAgreement(
            determineAgreementShowing,
            AuthImpl.AuthInitHiveType.SDKV4
        )
    } catch (ex: Exception) {
        // Exceptions from any step are logged, not rethrown, so the caller sees no failure.
        LoggerImpl.i(Auth.TAG, "initialize, exception : $ex")
    }
}
