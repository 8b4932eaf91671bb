/*
 * Parses a Lebi store purchase record from a JSON string in the constructor, keeping the raw text
 * and copying nine keys into properties that only this module can reassign. Missing keys get
 * JSONObject's opt defaults: 0 for numbers and an empty string for text.
 */
package com.galvivo.iapv4.lebi

import org.json.JSONException
import org.json.JSONObject

/**
 * 乐币商店的购买信息
 *
 */
class LebiStorePurchaseInfo @Throws(JSONException::class) constructor(jsonPurchaseInfo: String?) {
    /**
     * Holds the exact input, so toString shows keys the parser ignores too.
     */
    var originalJson: String
        internal set
    /**
     * 用户ID
     */
    var uid: Long = 0
        internal set

    /*
     * 游戏ID
     */
    var vid: Long = 0
        internal set

    /**
     * 订单ID
     *
     */
    var tradeNo: Long = 0
        internal set

    /**
     * 内购商品ID
     *
     */
    var billItemId: String
        internal set

    /**
     * 游戏名称
     *
     */
    var gameName: String
        internal set


    /**
     * 乐币游戏ID
     *
     */
    var appId: String
        internal set

    /**
     * 交易费用
     *
     */
    var tradeMoney: Int
        internal set

    /**
     * 交易时间
     *
     */
    var tradeDate: String
        internal set

    /**
     * 商品名称
     *
     */
    var itemName: String
        internal set

    /**
     * The constructor
     * @throws JSONException
     */
    init {
        // Null or whitespace-only input is rejected before parsing; non-blank but malformed text
        // also throws JSONException, from the JSONObject constructor.
        if (jsonPurchaseInfo == null || jsonPurchaseInfo.isBlank()) {
            throw JSONException("jsonPurchaseInfo is null")
        }
        originalJson = jsonPurchaseInfo
        val json = JSONObject(originalJson)
        uid = json.optLong("uid")
        vid = json.optLong("vid")
        // optLong falls back to 0 when the key is absent or not numeric; for example,
        // {"tradeno":"abc"} gives 0.
        tradeNo = json.optLong("tradeno")
        billItemId = json.optString("billitemid")
        gameName = json.optString("game_name")
        appId = json.optString("appid")
        // A fractional amount is truncated by optInt; for example, 6.5 becomes 6.
        tradeMoney = json.optInt("trademoney")
        tradeDate = json.optString("tradedate")
        itemName = json.optString("itemname")
    }

    override fun toString(): String {
        return "LebiStore Purchase Info: $originalJson"
    }
}
