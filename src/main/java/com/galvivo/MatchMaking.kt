package com.galvivo

import com.galvivo.base.DataModel
import com.galvivo.module.interfaces.HiveMatchMaking
import org.json.JSONException
import org.json.JSONObject

object MatchMaking {
  /**
   * Built once, on first use. Null means the library is absent, and every call below then answers
   * through the listener with the -13 error.
   */
  private val matchMaking: HiveMatchMaking? by lazy {
    createMatchMaking()
  }

  /**
   * A getter, so each failure gets a new ResultAPI instead of a shared instance.
   */
  private val libraryMissingError: ResultAPI
    get() = ResultAPI(
        -13, ResultAPI.Code.CommonLibraryMissing,
        "MatchMaking library missing."
    )

  /**
   * Interface to request for match making.
   */
  interface MatchMakingDataListener {
    /**
     * MatchMakingData Listener
     * @param result ResultAPI object, you will get error code "-13" if this service of
     * MatchMaking is not available.
     * @param data see [MatchMakingData]
     */
    fun onMatchMakingData(result: ResultAPI, data: MatchMakingData)
  }

  /**
   * Interface to delete request for match making.
   */
  interface MatchMakingResultListener {
    /**
     * ResultAPI Listener.
     * @param result ResultAPI object, you will get error code "-13" if this service of
     * MatchMaking is not available.
     */
    fun onMatchMakingResult(result: ResultAPI)
  }

  class MatchMakingData : DataModel {
    // 사용자 게임 플레이어 ID
    var matchPlayerId: Long = 0

    // 요청된 매치 정보
    // 매치 게임 번호
    var matchGameIndex = 0

    // 매치에 할당된 고유 번호
    var matchId = 0

    // 매칭 요청 상태
    var requestStatus = ""

    // 매칭 요청 시간
    var requestTimeUtc = ""

    // 매칭 대기를 위한 조건 정보 : 포인트
    var requestPoint = 0

    // 매칭 대기를 위한 조건 정보 : 부가 정보
    var requestExtraData = ""

    // 매칭 상태
    var matchingStatus = ""

    constructor() : super()

    /**
     * A null jsonData, a missing nested object or a missing key leaves the default (0 or ""),
     * because the opt* calls return those rather than throwing.
     */
    constructor(jsonData: JSONObject?) : super() {
      jsonData?.let {
        with(jsonData) {
          // These are the server's field names. toJson writes different names, so its output does
          // not read back through this constructor.
          matchPlayerId = optLong("playerId")

          optJSONObject("matchInfo")?.let { matchInfo ->
            with(matchInfo) {
              matchGameIndex = optInt("gameIndex")
              matchId = optInt("matchId")
            }
          }

          requestStatus = optString("requestingStatus")
          optJSONObject("requestingInfo")?.let { requestingInfo ->
            with(requestingInfo) {
              requestTimeUtc = optString("requestTimeUtc")
              requestPoint = optInt("point")
              requestExtraData = optString("extraData")
            }
          }

          optJSONObject("matchingInfo")?.let { matchingInfo ->
            with(matchingInfo) {
              matchingStatus = optString("status")
            }
          }
        }
      }
    }

    constructor(
      matchPlayerId: Long,
      matchGameIndex: Int,
      matchId: Int,
      requestStatus: String,
      requestTimeUtc: String,
      requestPoint: Int,
      requestExtraData: String,
      matchingStatus: String
    ) : super() {
      this.matchPlayerId = matchPlayerId
      this.matchGameIndex = matchGameIndex
      this.matchId = matchId
      this.requestStatus = requestStatus
      this.requestTimeUtc = requestTimeUtc
      this.requestPoint = requestPoint
      this.requestExtraData = requestExtraData
      this.matchingStatus = matchingStatus
    }

    /**
     * If a put throws, the fields added so far are still returned.
     */
    fun toJson(): JSONObject {
      val json = JSONObject()
      try {
        json.put("matchPlayerId", matchPlayerId)
        json.put("matchGameIndex", matchGameIndex)
        json.put("matchId", matchId)
        json.put("requestStatus", requestStatus)
        json.put("requestTimeUtc", requestTimeUtc)
        json.put("requestPoint", requestPoint)
        json.put("requestExtraData", requestExtraData)
        json.put("matchingStatus", matchingStatus)
      } catch (e: JSONException) {
        e.printStackTrace()
      }

      return json
    }
  }

  @JvmStatic
  fun requestMatchMaking(
    matchId: String,
    point: Int,
    extraData: String?,
    listener: MatchMakingDataListener
  ) {
    // Without a matchMaking instance the listener is still called exactly once, with an empty
    // MatchMakingData, so callers never wait forever.
    matchMaking?.requestMatchMaking(matchId, point, extraData, listener) ?: run {
      listener.onMatchMakingData(libraryMissingError, MatchMakingData())
    }
  }

  @JvmStatic
  fun getRequestingStatus(matchId: String, listener: MatchMakingDataListener) {
    matchMaking?.getRequestingStatus(matchId, listener) ?: run {
      listener.onMatchMakingData(libraryMissingError, MatchMakingData())
    }
  }

  @JvmStatic
  fun deleteRequesting(matchId: String, listener: MatchMakingResultListener) {
    // The same fallback applies here, but only a ResultAPI is delivered.
    matchMaking?.deleteRequesting(matchId, listener) ?: run {
      listener.onMatchMakingResult(libraryMissingError)
    }
  }
}
