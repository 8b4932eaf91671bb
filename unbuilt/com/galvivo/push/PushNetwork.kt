/*
 * Builds and sends push-related server requests, one function per request kind. Each function
 * makes a Protocol typed by its response class, fills request parameters, and calls request with a
 * lambda that hands the parsed response to the caller's callback. tokens reads the stored
 * registration token for one push channel, plus account identifiers, agreement flags, and device
 * and app details, and it skips the request when the token or identifiers are missing. Exceptions
 * raised while building parameters are logged and swallowed, so the request still goes out with
 * whatever parameters were set before the failure.
 */
package com.galvivo.push

import android.os.Bundle
import com.galvivo.Configuration
import com.galvivo.Push
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys
import com.galvivo.core.put
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.pushv4.AgreementInfo
import com.galvivo.protocol.pushv4.FcmInfo
import com.galvivo.protocol.pushv4.Opens
import com.galvivo.protocol.pushv4.SenderId
import com.galvivo.protocol.pushv4.Tokens
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject

object PushNetwork {
    /**
     * Asks the server for a sender id. The callback always receives a new empty error list,
     * because nothing here adds errors to it.
     */
    fun senderId(callback: (info: SenderId, errorList: ArrayList<String>) -> Unit) {
        val protocol = Protocol<SenderId>()
            .apply {
                // If reading the app id throws, the warning is logged and the request is still
                // sent without an app id.
                try {
                    setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                } catch (e: Exception) {
                    LoggerImpl.w(Push.TAG, "[PushNetwork] sender Exception: $e")
                }
            }

        protocol.request { info -> callback(info, ArrayList()) }
    }

    /**
     * Sends the request with no parameters and passes the parsed FcmInfo straight to the callback.
     */
    fun fcmInfo(callback: (info: FcmInfo) -> Unit) {
        val protocol = Protocol<FcmInfo>()

        protocol.request { info -> callback(info) }
    }

    /**
     * Returns false and sends nothing when there is no token for the chosen channel or no account
     * identifier. Otherwise it sends the request and returns true before the response arrives.
     */
    fun tokens(
        hiveAccount: HiveLifecycle.HiveAccount?,
        remotePush: Push.RemotePush?,
        remotePushType: PushImpl.RemotePushType,
        logMessage: String,
        callback: (info: Tokens) -> Unit
    ): Boolean {
        val protocol = Protocol<Tokens>()
            .apply {
                try {
                    // A null account argument falls back to the current lifecycle account. That
                    // object may be changed below when a stored DID is filled in.
                    val accountInfo = if (null != hiveAccount) hiveAccount else HiveLifecycle.account
                    // Without an explicit RemotePush, both agreement flags come from stored
                    // properties, and a missing value reads as "false".
                    val pushInfo = if (null != remotePush) remotePush else Push.RemotePush(
                        Property.INSTANCE.getValue(
                            PushKeys.IS_AGREE_NOTICE, "false"
                        ).toBoolean(), Property.INSTANCE.getValue(PushKeys.IS_AGREE_NIGHT, "false").toBoolean()
                    )

                    var market: String?
                    var regid: String?
                    var senderId: String?
                    when (remotePushType) {
                        PushImpl.RemotePushType.FCM -> {
                            regid = Property.INSTANCE.getValue(PushKeys.REGID_FCM)
                            market = "google"
                            senderId = Property.INSTANCE.getValue(PushKeys.FCM_SENDER_ID)
                        }

                        PushImpl.RemotePushType.ADM -> {
                            regid = Property.INSTANCE.getValue(PushKeys.REGID_AMAZON)
                            market = "amazon"
                            senderId = null
                        }

                        PushImpl.RemotePushType.FA2U -> {
                            regid = Property.INSTANCE.getValue(PushKeys.REGID_FACEBOOK)
                            market = "facebook"
                            senderId = null
                        }

                        else -> {
                            regid = null
                            market = null
                            senderId = null
                        }
                    }
                    // Because apply is inline, this return leaves tokens itself, so
                    // protocol.request is never reached for a blank or missing token.
                    if (regid.isNullOrBlank()) {
                        LoggerImpl.w(Push.TAG, "[PushNetwork.tokens] Push ($remotePushType) regId is empty.")
                        return false
                    }

                    val deviceInfo = JSONObject()
                    try {
                        deviceInfo.put(HiveKeys.KEY_country, Android.country)
                        deviceInfo.put(HiveKeys.KEY_language, Android.language)
                        deviceInfo.put(HiveKeys.KEY_model, Android.deviceModel)
                    } catch (e: Exception) {
                        LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (device) Exception: $e")
                    }

                    val identifier = JSONObject()
                    try {
                        // The account id is sent as vid for type "v1" and as playerId for "v4".
                        // Any other type sends no account id at all.
                        if ("v1" == accountInfo.vidType) {
                            identifier.put(HiveKeys.KEY_vid, accountInfo.vid)
                        } else if ("v4" == accountInfo.vidType) {
                            identifier.put(HiveKeys.KEY_playerId, accountInfo.vid)
                        }
                        accountInfo.uid.let {
                            if (!it.isNullOrBlank()) {
                                identifier.put(HiveKeys.KEY_uid, accountInfo.uid)
                            }
                        }
                        // When the account has no DID, the stored DID is used instead and written
                        // back onto accountInfo, so later calls with the same account see it.
                        accountInfo.did.let {
                            if (!it.isNullOrBlank()) {
                                identifier.put(HiveKeys.KEY_did, accountInfo.did)
                            } else {
                                Property.INSTANCE.getValue(AuthKeys.DID).let { did ->
                                    if (!did.isNullOrBlank()) {
                                        identifier.put(HiveKeys.KEY_did, did)
                                        accountInfo.did = did
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (identifier) Exception: $e")
                    }
                    // This check runs after the DID fallback, so a stored DID alone lets the
                    // request proceed. It compares only with null, not with blank.
                    if (null == accountInfo.vid &&
                        null == accountInfo.uid &&
                        null == accountInfo.did
                    ) {
                        LoggerImpl.w(Push.TAG, "[PushNetwork.tokens] Push ($remotePushType) identifier is empty.")
                        return false
                    }

                    val agreementInfo = JSONObject()
                    try {
                        // The agreement flags are sent as integers, 1 for true and 0 for false.
                        agreementInfo.put(HiveKeys.KEY_notice, if (pushInfo.isAgreeNotice) 1 else 0)
                        agreementInfo.put(HiveKeys.KEY_night, if (pushInfo.isAgreeNight) 1 else 0)
                    } catch (e: Exception) {
                        LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (agreement) Exception: $e")
                    }

                    val appInfo = JSONObject()
                    try {
                        appInfo.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                        appInfo.put(HiveKeys.KEY_app_version_display, Android.appVersion)
                        appInfo.put(HiveKeys.KEY_version, Android.appVersion)
                        appInfo.put(HiveKeys.KEY_sdk_version, Configuration.getHiveSDKVersion())
                        appInfo.put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())
                        appInfo.put(HiveKeys.KEY_server_id, ConfigurationImpl.getServerId())
                    } catch (e: Exception) {
                        LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (app) Exception: $e")
                    }

                    // The time zone is sent as returned, at the top level rather than inside one
                    // of the JSON objects.
                    val tz = ConfigurationImpl.getHiveTimeZone()

                    val logInfo = JSONObject()
                    try {
                        // Converts milliseconds to whole seconds. For example, 1700000000999 ms
                        // becomes 1700000000.
                        val timestamp = System.currentTimeMillis() / 1000

                        logInfo.put(HiveKeys.KEY_msg, logMessage)
                        logInfo.put(HiveKeys.KEY_timestamp, timestamp)
                    } catch (e: Exception) {
                        LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (log) Exception: $e")
                    }

                    // The top-level parameters are set in this order. If one setParam throws, the
                    // ones after it are skipped, yet the request is still sent and true is
                    // returned.
                    setParam(HiveKeys.KEY_os, "android")
                    setParam(HiveKeys.KEY_market, market)
                    setParam(HiveKeys.KEY_token, regid)
                    // The sender id is added only when present, which in practice means the FCM
                    // channel.
                    if (!senderId.isNullOrBlank()) {
                        setParam(HiveKeys.KEY_senderId, senderId)
                    }
                    setParam(HiveKeys.KEY_device, deviceInfo)
                    setParam(HiveKeys.KEY_identifier, identifier)
                    setParam(HiveKeys.KEY_agreement, agreementInfo)
                    setParam(HiveKeys.KEY_app, appInfo)
                    setParam(HiveKeys.KEY_timezone, tz)
                    setParam(HiveKeys.KEY_log, logInfo)
                } catch (e: Exception) {
                    LoggerImpl.w(Push.TAG, "[PushNetwork] tokens Exception: $e")
                }
            }
        protocol.request { info -> callback(info) }
        return true
    }

    /**
     * Reports a notification open, using the JSON string stored under "open" in the bundle.
     */
    fun opens(data: Bundle, callback: (info: Opens) -> Unit) {
        val protocol = Protocol<Opens>()
            .apply {
                try {
                    // Every entry of the "open" JSON payload is forwarded as a request parameter
                    data.getString("open")?.let {
                        // Malformed JSON makes the constructor throw. The exception is caught
                        // below and the request goes out with no parameters. A bundle without
                        // "open" also sends an empty request.
                        JSONObject(it).let { datainfo ->
                            datainfo.keys().forEach { key ->
                                setParam(key, datainfo.get(key))
                            }
                        }
                    }
                } catch (e: Exception) {
                    LoggerImpl.w(Push.TAG, "[PushNetwork] opens Exception: $e")
                }
            }

        protocol.request { info -> callback(info) }
    }

    /**
     * Builds the same identifier and app objects as tokens. It has no empty-identifier check and
     * no early return, so the request is always sent.
     */
    @Deprecated(message = "4.14.0")
    fun agreementInfo(hiveAccount: HiveLifecycle.HiveAccount?, callback: (info: AgreementInfo) -> Unit) {
        val protocol = Protocol<AgreementInfo>()
        val identifier = JSONObject()
        try {
            // Same account fallback as tokens. A stored DID may also be written back onto this
            // account.
            val accountInfo = if (null != hiveAccount) hiveAccount else HiveLifecycle.account
            if ("v1" == accountInfo.vidType) {
                identifier.put(HiveKeys.KEY_vid, accountInfo.vid)
            } else if ("v4" == accountInfo.vidType) {
                identifier.put(HiveKeys.KEY_playerId, accountInfo.vid)
            }
            accountInfo.uid.let {
                if (!it.isNullOrBlank()) {
                    identifier.put(HiveKeys.KEY_uid, accountInfo.uid)
                }
            }
            // Uses the account's DID if it is present. Otherwise it uses the stored DID, if that
            // is not blank, and saves it on the account.
            accountInfo.did.let {
                if (!it.isNullOrBlank()) {
                    identifier.put(HiveKeys.KEY_did, accountInfo.did)
                } else {
                    Property.INSTANCE.getValue(AuthKeys.DID).let { did ->
                        if (!did.isNullOrBlank()) {
                            identifier.put(HiveKeys.KEY_did, did)
                            accountInfo.did = did
                        }
                    }
                }
            }
        } catch (e: Exception) {
            LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (identifier) Exception: $e")
        }

        // Same app fields as in tokens. The display version and the version both carry the same
        // app version value.
        val appInfo = JSONObject()
        try {
            appInfo.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            appInfo.put(HiveKeys.KEY_app_version_display, Android.appVersion)
            appInfo.put(HiveKeys.KEY_version, Android.appVersion)
            appInfo.put(HiveKeys.KEY_sdk_version, Configuration.getHiveSDKVersion())
            appInfo.put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())
            appInfo.put(HiveKeys.KEY_server_id, ConfigurationImpl.getServerId())
        } catch (e: Exception) {
            LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (app) Exception: $e")
        }

        // These parameters are set outside any apply block, so a failure here is logged and the
        // request below still runs.
        try {
            protocol.setParam(HiveKeys.KEY_identifier, identifier)
            protocol.setParam(HiveKeys.KEY_app, appInfo)
        } catch (e: Exception) {
            LoggerImpl.w(Push.TAG, "[PushNetwork] agreementInfo Exception: $e")
        }
        protocol.request { info -> callback(info) }
    }
}
