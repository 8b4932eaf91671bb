/*
 * Targets the wallWrite social endpoint and adds no body fields of its own. The reply is wrapped
 * in a subclass that parses nothing, and response is available only after toResponse has run.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class WallWrite : SocialApi() {

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.wallWrite
        return super.toCoreRequest()
    }

    lateinit var response: WallWriteResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = WallWriteResponse(coreResponse)
    }

    class WallWriteResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
