/*
 * Runs the SDK v1 startup sequence. It guards against re-entry with a flag, sets the zone and
 * migrates stored v1 data. It then follows the same settings, emulator detection, whitelist and
 * agreement steps as the v4 path, but shows the agreement as SDKV1. A failed step or an exception
 * is logged and ends the call.
 */
package com.galvivo.auth

import android.os.Handler
import android.os.Looper
import com.galvivo.Auth
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.configuration.HiveZoneType
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveUserEngagement
import com.galvivo.standalone.HiveLifecycle

internal suspend fun AuthImpl.initializeSdkV1(
    zone: HiveZoneType,
    initializeListener: Auth.AuthInitializeListener?,
    userEngagementListener: HiveUserEngagement.UserEngagementListener?
) {
    LoggerImpl.i(Auth.TAG, "initializeSDKV1, server state set (isSDKv1: ${HiveLifecycle.isStandAlone().not()})")

    // A second call while the flag is set returns at once. MainThreadInitializeListener clears
    // this flag when it receives a result.
    if (isInProgressInitializeV1) return
    else isInProgressInitializeV1 = true

    // The zone and migrated data are in place before this function starts any settings request.
    ConfigurationImpl.setZone(zone)

    ConfigurationImpl.migrateSdkv1PropData()

    try {
        val initializeSettingsResponse =
            AuthImpl.initializeSettings(initializeListener, userEngagementListener)
        if (initializeSettingsResponse != 0) {
            LoggerImpl.i(Auth.TAG, "initializeSDKV1, initializeSettingsCompletion failed")
            return
        }

        // Posted to the main looper, so the whitelist request below does not wait for detection.
        Handler(Looper.getMainLooper()).post { detectEmulator() }

        val isExistResponseWhiteListDomain = requestGetWhiteListDomain()
        if (isExistResponseWhiteListDomain.not()) {
            LoggerImpl.i(Auth.TAG, "initializeSDKV1, not exist response(getWhiteDomainCompletion)")
            return
        }

        val responseAgreement = requestGetAgreement()
        val determineAgreementShowing = AuthImpl.determineAgreementShowing(responseAgreement)

        AuthImpl.showAgreement(determineAgreementShowing, AuthImpl.AuthInitHiveType.SDKV1)
    } catch (ex: Exception) {
        // Logged only; the exception does not propagate to the caller.
        LoggerImpl.i(Auth.TAG, "initializeSDKV1, exception : $ex")
    }
}
