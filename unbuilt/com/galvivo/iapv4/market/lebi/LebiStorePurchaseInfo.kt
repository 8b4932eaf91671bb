package com.galvivo.iapv4.market.lebi

import org.json.JSONException
import org.json.JSONObject

/**
 * [LebiStorePurchaseInfo] 클래스는 LebiStoreReceipt 의 생성자에서 사용된다.
 *
 * ## TB_PURCHASE_INFO
 * - uid : 회원시리얼
 * - vid : 회원아이디
 * - tradeno : 주문번호
 * - billitemid : 결제 아이템 아이디
 * - game_name : 게임명
 * - appid : 앱아이디
 * - tradedate : 구매 날짜
 * - itemname : 구매 상품명
 * - trademoney : 구매 금액
 */
class LebiStorePurchaseInfo (

    /**
     * 결제 정보의 JSON 문자열
     */
    jsonPurchaseInfo: String?

) {
    var originalJson: String
        internal set

    var uid: Long
        internal set

    var vid: Long
        internal set

    var tradeNo: Long
        internal set

    var billItemId: String
        internal set

    var gameName: String
        internal set

    var appId: String
        internal set

    var tradeMoney: Int
        internal set

    var tradeDate: String
        internal set

    var itemName: String
        internal set


    init {
        // Null or blank input throws a JSONException. Past this check the parameter is known to be
        // non-null, so it can be stored as originalJson.
        if (jsonPurchaseInfo.isNullOrBlank()) {
            throw JSONException("jsonPurchaseInfo is null")
        }

        originalJson = jsonPurchaseInfo
        val json = JSONObject(originalJson)
        // Missing ids read as 0 and missing texts as empty strings. A tradeNo of 0 then becomes
        // the receipt's uniqueId "0".
        uid = json.optLong("uid")
        vid = json.optLong("vid")
        tradeNo = json.optLong("tradeno")
        billItemId = json.optString("billitemid")
        gameName = json.optString("game_name")
        appId = json.optString("appid")
        tradeMoney = json.optInt("trademoney")
        tradeDate = json.optString("tradedate")
        itemName = json.optString("itemname")
    }

    override fun toString(): String {
        return "LebiStore Purchase Info: $originalJson"
    }
}
