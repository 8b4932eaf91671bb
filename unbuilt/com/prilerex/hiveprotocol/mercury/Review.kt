/*
 * Prepares a Mercury request for the review URL and keeps its reply as a ReviewResponse. The
 * constructor fills the inherited jsonBody with the same thirteen keys as MoreGames, in the same
 * order, ending with KEY_mq_orient. Only the URL set in toCoreRequest and the response type built
 * in toResponse differ. Callers read response only after toResponse has been given the core reply.
 */
package com.prilerex.hiveprotocol.mercury

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Review
    : Mercury {
    // The private setter keeps toResponse as the only writer; the value is unset until a reply
    // arrives.
    lateinit var response: ReviewResponse
        private set

    constructor(
    ) : super() {
        jsonBody.put(HiveKeys.KEY_mq_appid)
        jsonBody.put(HiveKeys.KEY_mq_did)
        jsonBody.put(HiveKeys.KEY_mq_mac)
        jsonBody.put(HiveKeys.KEY_mq_vid)
        jsonBody.put(HiveKeys.KEY_mq_uid)
        jsonBody.put(HiveKeys.KEY_mq_lan)
        jsonBody.put(HiveKeys.KEY_mq_con)
        jsonBody.put(HiveKeys.KEY_mq_devicetype)
        jsonBody.put(HiveKeys.KEY_mq_appver)
        jsonBody.put(HiveKeys.KEY_mq_appvercode)
        jsonBody.put(HiveKeys.KEY_mq_osver)
        jsonBody.put(HiveKeys.KEY_mq_libver)
        jsonBody.put(HiveKeys.KEY_mq_orient)
    }

    override fun toCoreRequest(): Request {
        // Must come before the super call, which returns the assembled Request.
        coreRequest.url = UrlManager.Mercury.review
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Wraps the same Response object the base class just handled; each call overwrites the
        // previous wrapper.
        response = ReviewResponse(coreResponse)
    }

    class ReviewResponse : MercuryResponse {
        constructor(coreResponse: Response) : super(coreResponse)
    }
}
