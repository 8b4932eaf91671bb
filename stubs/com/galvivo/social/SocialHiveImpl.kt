/*
 * Plain stand-in for the game-services SDK's Hub sign-in (com.galvivo.social.SocialHiveImpl) and
 * the Hub server behind it, which are not in this build. Only the members Peppermint calls. Nobody
 * is signed in: the sign-in and Hub dialogs answer as closed by the player, a guest uid is handed
 * out fresh on request and can then be bound, and anything else fails as "not signed in".
 * Each answer comes at once; the returned int is its ResultAPI code's value.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

object SocialHiveImpl {

    private var appId: String? = null
    private val guestUids = mutableListOf<String>()

    fun peppermintInitialize(appId: String, gameIndex: String, serverType: Int) {
        this.appId = appId
    }

    fun authHub(param: JSONObject?, listener: SocialHive.ShowPeppermintDialogListener): Int =
        answer("auth", SocialHive.closedByPlayer("auth"), listener)

    fun logoutHub(listener: SocialHive.ShowPeppermintDialogListener): Int =
        answer("logout", SocialHive.notSignedIn("logout"), listener)

    fun guestAcquireUid(listener: SocialHive.ShowPeppermintDialogListener): Int {
        val uid = "$appId-guest-${guestUids.size + 1}"
        guestUids.add(uid)
        return answer("guestAcquireUid", ResultAPI(0, ResultAPI.Code.Success, "guest uid $uid"), listener, uid)
    }

    fun guestBind(uid: String, password: String, listener: SocialHive.ShowPeppermintDialogListener): Int =
        if (uid in guestUids) answer("guestBind", ResultAPI(0, ResultAPI.Code.Success, "guest uid $uid bound"), listener, uid)
        else answer("guestBind", SocialHive.notSignedIn("guestBind $uid"), listener)

    fun showHiveDialog(name: String, listener: SocialHive.ShowHiveDialogDataListener): Int {
        val result = SocialHive.closedByPlayer(name)
        listener.onShowHiveDialogWithData(result, SocialHive.data(name, result))
        return result.code.value
    }

    fun showHiveDialog(type: SocialHive.HiveDialogType, name: String, chatbotId: String, listener: SocialHive.ShowHiveDialogDataListener): Int =
        showHiveDialog("${type.name.lowercase()}$name $chatbotId", listener)

    /** No sign-in dialog stays open here (each answers at once), so there is nothing to clear. */
    fun setAuthDialogClear() {}

    private fun answer(type: String, result: ResultAPI, listener: SocialHive.ShowPeppermintDialogListener, uid: String? = null): Int {
        listener.onPeppermintDialog(result, SocialHive.data(type, result).putOpt("uid", uid))
        return result.code.value
    }
}
