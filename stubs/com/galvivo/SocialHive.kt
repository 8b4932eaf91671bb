/*
 * Plain stand-in for the game-services SDK's social layer (com.galvivo.SocialHive) and the Hub
 * server behind it, which are not in this build. Only the members Peppermint calls. It answers
 * as a Hub server where nobody is signed in: every request fails as "not signed in". Each answer
 * comes at once, as a ResultAPI and data in the Hub's reply form (type, error_code, error_msg).
 */
package com.galvivo

import org.json.JSONObject

object SocialHive {

    interface ShowPeppermintDialogListener {
        fun onPeppermintDialog(resultApi: ResultAPI, resultObj: JSONObject?)
    }

    interface ShowHiveDialogDataListener {
        fun onShowHiveDialogWithData(resultApi: ResultAPI, resultDataObj: JSONObject?)
    }

    interface AsyncRequestListener {
        fun onComplete(resultApi: ResultAPI, resultObj: JSONObject?)
    }

    interface SocialRequestListener {
        fun onComplete(resultApi: ResultAPI, resultObj: JSONObject?)
    }

    enum class HiveDialogType { CHATBOT }

    fun asyncRequest(method: String, param: JSONObject?, listener: AsyncRequestListener): Int {
        val result = notSignedIn(method)
        listener.onComplete(result, data(method, result))
        return result.code.value
    }

    fun socialRequest(method: String, type: String, param: JSONObject?, listener: SocialRequestListener): Int {
        val result = notSignedIn("$method/$type")
        listener.onComplete(result, data("$method/$type", result))
        return result.code.value
    }

    internal fun notSignedIn(request: String) =
        ResultAPI(ResultAPI.Code.SocialHIVENotSignedIn.value, ResultAPI.Code.SocialHIVENotSignedIn, "$request: nobody is signed in")

    /** -16: the player left the dialog (Peppermint reports it as "Hive User Exit"). */
    internal fun closedByPlayer(dialog: String) =
        ResultAPI(-16, ResultAPI.Code.SocialHIVESocialDialogClosed, "$dialog: the player closed the dialog")

    internal fun data(type: String, result: ResultAPI): JSONObject =
        JSONObject().put("type", type).put("error_code", result.errorCode).put("error_msg", result.errorMessage)
}
