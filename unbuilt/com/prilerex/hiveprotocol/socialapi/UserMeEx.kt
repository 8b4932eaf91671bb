/*
 * Fetches the current user's profile from the userMeV2 social endpoint and copies the reply into
 * flat fields. toCoreRequest sets the URL and then lets the base class build the request.
 * toResponse lets the base class handle the reply first, then wraps it in UserMeExResponse, which
 * callers read through response.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class UserMeEx : SocialApi() {

    override fun toCoreRequest(): Request {
        // The URL is set before delegating so that the Request returned by super is built with
        // this endpoint.
        coreRequest.url = UrlManager.SocialApi.userMeV2
        return super.toCoreRequest()
    }

    /**
     * Assigned only in toResponse, so reading it before a reply has been processed throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: UserMeExResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UserMeExResponse(coreResponse)
    }


    class UserMeExResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        var uid: String = ""
        var id: String = ""
        var name: String = ""
        var email: String = ""
        var fbid: String = ""
        var picture: String = ""
        var country: String = ""
        var birthday: String = ""
        var gender: String = ""
        var comment: String = ""
        var isTestAccount: Boolean = false

        var cached: Boolean = false

        init {
            // On a failed reply every field keeps its default: empty strings and false.
            if (isSuccess) {
                try {
                    with(contentJSONObject) {
                        uid = optString("")
                        id = optString("")
                        name = optString("")
                        email = optString("")
                        fbid = optString("")
                        picture = optString("")
                        country = optString("")
                        birthday = optString("")
                        gender = optString("")
                        comment = optString("")
                        // Any nonzero value counts as a test account, so 1 or 2 give true and 0
                        // gives false.
                        isTestAccount = optInt("") != 0
                        cached = optBoolean("")
                    }
                } catch (e: Exception) {
                    // A parse failure becomes error code -1 with the exception text rather than
                    // being thrown. Fields assigned before the failure keep their parsed values.
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errorCode = -1
                    errorMsg = "[Exception] $e"
                }
            }
        }
    }
}
