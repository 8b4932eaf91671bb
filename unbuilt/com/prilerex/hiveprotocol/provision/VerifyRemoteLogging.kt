/*
 * Asks the server whether remote logging is verified and how many minutes of it remain. The
 * request goes through Provision's signing and encryption, with the endpoint set first. toResponse
 * then stores a VerifyRemoteLoggingResponse read from the decrypted data object.
 */
package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

/**
 * 원격 로깅 설정 검증
 */
class VerifyRemoteLogging : Provision() {
    internal override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.verifyRemoteLogging
        return super.toCoreRequest()
    }

    /**
     * 응답 처리
     *
     * @param coreResponse Response
     */
    internal override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = VerifyRemoteLoggingResponse(coreResponse)
    }

    lateinit var response: VerifyRemoteLoggingResponse
        private set

    /**
     * VerifyRemoteLogging 프로비전 응답
     *
     * @constructor
     *
     * @param coreResponse Response
     */
    class VerifyRemoteLoggingResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {
        /**
         * 원격 로깅 검증 값
         */
        var verify: Boolean = false

        /**
         * 원격 로깅 잔여 시간(분)
         */
        var remainMinutes: Int = 0

        init {
            if (this.isSuccess) {
                try {
                    // A missing data object leaves verify false and remainMinutes 0. Inside it,
                    // optBoolean and optInt also fall back to false and 0 for absent keys.
                    contentJSONObject.optJSONObject("data")?.let { dataJSONObject ->
                        verify = dataJSONObject.optBoolean("verify")
                        remainMinutes = dataJSONObject.optInt("remain_minutes")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // Resetting resultCode to -1 makes isSuccess false, so a parse error marks the
                    // whole reply as failed.
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_token)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_hive_certification_key)
    }
}
