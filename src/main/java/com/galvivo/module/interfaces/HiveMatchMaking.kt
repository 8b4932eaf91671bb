package com.galvivo.module.interfaces

import com.galvivo.MatchMaking

/**
 * What the matchmaking module does for [MatchMaking]: each call answers once through its listener.
 */
interface HiveMatchMaking {

    fun requestMatchMaking(
        matchId: String,
        point: Int,
        extraData: String?,
        listener: MatchMaking.MatchMakingDataListener
    )

    fun getRequestingStatus(matchId: String, listener: MatchMaking.MatchMakingDataListener)

    fun deleteRequesting(matchId: String, listener: MatchMaking.MatchMakingResultListener)
}
