/*
 * Targets the userModify social endpoint with a body seeded with KEY_comment at construction. The
 * reply is wrapped in a subclass that adds no fields, so callers rely on the base status and error
 * values.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hivecore.put

class UserModify : SocialApi() {

    init {
        jsonBody.put(HiveKeys.KEY_comment)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.userModify
        return super.toCoreRequest()
    }

    lateinit var response: UserModifyResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UserModifyResponse(coreResponse)
    }

    class UserModifyResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
