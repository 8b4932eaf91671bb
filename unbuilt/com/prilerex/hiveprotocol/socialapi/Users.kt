/*
 * Requests users from the users social endpoint with a body seeded with KEY_uid_list. After the
 * base class handles the reply, UsersResponse keeps the raw user_list array for the caller without
 * converting its entries.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hivecore.put
import org.json.JSONArray

class Users: SocialApi(){

    init {
        jsonBody.put(HiveKeys.KEY_uid_list)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.users
        return super.toCoreRequest()
    }

    lateinit var response: UsersResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UsersResponse(coreResponse)
    }


    class UsersResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {

        /**
         * Stays null when the reply is not a success or has no user_list array, so callers must
         * check it before iterating.
         */
        var uidListJsonArray: JSONArray? = null

        init {
            if (isSuccess) {
                try {
                    with(contentJSONObject) {
                        uidListJsonArray = optJSONArray("user_list")
                    }
                } catch (e: Exception) {
                    // A parse exception is logged as a warning and recorded as error -1 with its
                    // text instead of propagating.
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errorCode = -1
                    errorMsg = "[Exception] $e"
                }
            }
        }
    }
}
