/*
 * Active-user request that sends agreement fields to UrlManager.ActiveUser.agreement. The init
 * block puts each listed key into the JSON body with the single-argument put. toCoreRequest sets
 * the URL before ActiveUser encrypts the body, and toResponse stores the decrypted result in
 * response.
 */
package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.HiveKeys.*
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Agreement : ActiveUser() {
    /**
     * Set only in toResponse. Reading it before a request has completed throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: AgreementResponse
        private set

    //--------------------------------------------------------------------------------------------
    // set user policy

    init {
        jsonBody.put(KEY_agreement)
        jsonBody.put(KEY_agreement_ex)
        jsonBody.put(KEY_agreement_version)
        jsonBody.put(KEY_api)
        jsonBody.put(KEY_appid)
        jsonBody.put(KEY_appversion)

        jsonBody.put(KEY_country)
        jsonBody.put(KEY_did)
        jsonBody.put(KEY_game_language)
        jsonBody.put(KEY_hive_country)
        jsonBody.put(KEY_language)
        jsonBody.put(KEY_platform)
        jsonBody.put(KEY_server_id)
        jsonBody.put(KEY_timezone)
    }

    override fun toCoreRequest(): Request {
        // The URL is reset on every call, so a mirror URL left by an earlier Protocol.mirrorUrl
        // attempt is overwritten.
        coreRequest.url = UrlManager.ActiveUser.agreement
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AgreementResponse(coreResponse)
    }

    class AgreementResponse(coreResponse: Response): ActiveUserResponse(coreResponse) {

    }
}
