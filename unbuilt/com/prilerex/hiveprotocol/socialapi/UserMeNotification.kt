/*
 * Targets the userMeNotifications social endpoint with a body seeded with KEY_uid_list. Its
 * response subclass parses nothing, so callers read only the generic SocialApiResponse status and
 * error values.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hivecore.put

class UserMeNotification : SocialApi() {

    init {
        // The key is put at construction, before any call to toCoreRequest.
        jsonBody.put(HiveKeys.KEY_uid_list)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.userMeNotifications
        return super.toCoreRequest()
    }

    lateinit var response: UserMeNotificationResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UserMeNotificationResponse(coreResponse)
    }

    class UserMeNotificationResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
