/*
 * Plain stand-in for the matchmaking module (com.galvivo.matchmaking.MatchMakingImpl, found by
 * createMatchMaking) and its game server: an in-memory matchmaking server. A request is kept
 * under its match id and answered with its data from the input; the status answers the kept
 * request, and an unknown match id fails; delete removes the request. Nobody is ever matched.
 */
package com.galvivo.matchmaking

import com.galvivo.MatchMaking
import com.galvivo.ResultAPI
import com.galvivo.module.interfaces.HiveMatchMaking
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class MatchMakingImpl : HiveMatchMaking {

    /** The kept requests, in the server's form, by match id. */
    private val requests = HashMap<String, JSONObject>()

    private val success get() = ResultAPI(0, ResultAPI.Code.Success, "Success")

    /** The server's failing answer (-8) about a match id it holds no request for. */
    private fun notRequested(matchId: String) =
        ResultAPI(-8, ResultAPI.Code.MatchMakingNotRequested, "No matchmaking request for match '$matchId'.")

    override fun requestMatchMaking(matchId: String, point: Int, extraData: String?, listener: MatchMaking.MatchMakingDataListener) {
        val now = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val request = JSONObject()
            .put("matchInfo", JSONObject().put("matchId", matchId))
            .put("requestingStatus", "requesting")
            .put("requestingInfo", JSONObject().put("requestTimeUtc", now.format(Date())).put("point", point).put("extraData", extraData ?: ""))
            .put("matchingInfo", JSONObject().put("status", "waiting"))
        requests[matchId] = request
        listener.onMatchMakingData(success, MatchMaking.MatchMakingData(request))
    }

    override fun getRequestingStatus(matchId: String, listener: MatchMaking.MatchMakingDataListener) {
        val request = requests[matchId]
        if (request == null) {
            listener.onMatchMakingData(notRequested(matchId), MatchMaking.MatchMakingData())
        } else {
            listener.onMatchMakingData(success, MatchMaking.MatchMakingData(request))
        }
    }

    override fun deleteRequesting(matchId: String, listener: MatchMaking.MatchMakingResultListener) {
        listener.onMatchMakingResult(if (requests.remove(matchId) != null) success else notRequested(matchId))
    }
}
