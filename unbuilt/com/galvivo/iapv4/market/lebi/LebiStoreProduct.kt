/*
 * Parses one product JSON object into typed fields when constructed, then fills the inherited
 * market fields from some of them. toJSONObject rebuilds an object from the same fields, whose
 * setters are internal.
 */
package com.galvivo.iapv4.market.lebi

import com.galvivo.iapv4.MarketProduct
import org.json.JSONException
import org.json.JSONObject

/**
 * [LebiStoreProduct] 클래스는 레비 스토어 상품 정보를 담는 MarketProduct 객체이다.
 *
 * ## TB_ITEM_INFO
 * - game_name : 게임명
 * - lebi : 레비
 * - rmb : 위안화
 * - usd : 달러
 * - billitemid : 결제 아이템 아이디
 * - sale_status : 판매 상태
 * - item_name : 상품명(ko)
 * - item_name_en : 상품명(en)
 * - itemdiv : 아이템 구분(상품 타입)
 */
class LebiStoreProduct (

    jsonLebiStoreProductInfo: String

) : MarketProduct() {

    var gameName: String
        internal set

    var lebi: Int
        internal set

    var rmb: Double
        internal set

    var usd: Double
        internal set

    var billItemId: String
        internal set

    var saleStatus: String
        internal set

    var itemName: String
        internal set

    var itemNameEn: String
        internal set

    var itemDiv: String
        internal set


    init {
        // Blank input fails fast with JSONException; a non-blank string that isn't a JSON object
        // also throws, from the JSONObject constructor.
        if (jsonLebiStoreProductInfo.isBlank()) {
            throw JSONException("jsonLebiStoreProductInfo is null")
        }

        val json = JSONObject(jsonLebiStoreProductInfo)
        // Missing keys don't throw: optString gives an empty string and optInt gives 0.
        gameName = json.optString("game_name")
        lebi = json.optInt("lebi")
        rmb = json.optDouble("rmb", 0.0)
        usd = json.optDouble("usd", 0.0)
        billItemId = json.optString("billitemid")
        // sale_status is numeric in the sample but is stored as text, so 1 becomes "1".
        saleStatus = json.optString("sale_status")
        itemName = json.optString("item_name")
        itemNameEn = json.optString("item_name_en")
        itemDiv = json.optString("itemdiv")

        // The market price is the lebi amount, not rmb or usd, and the currency is always "LEBI".
        // In the sample, price is 20000.
        marketPid = billItemId
        marketCurrency = "LEBI"
        marketPrice = lebi
        marketTitle = itemName
        marketDescription = itemDiv
    }

    /**
     * Uses the same keys init reads, but sale_status is written back as a string.
     */
    override fun toJSONObject(): JSONObject {
        val json = JSONObject()
        json.put("game_name", gameName)
        json.put("lebi", lebi)
        json.put("rmb", rmb)
        json.put("usd", usd)
        json.put("billitemid", billItemId)
        json.put("sale_status", saleStatus)
        json.put("item_name", itemName)
        json.put("item_name_en", itemNameEn)
        json.put("itemdiv", itemDiv)

        return json
    }

    override fun toString(): String {
        return "LebiStoreProduct Info\n game_name: $gameName\n lebi: $lebi\n" +
                " rmb: $rmb\n usd: $usd\n billitemid: $billItemId\n" +
                " sale_status: $saleStatus\n item_name: $itemName\n item_name_en: $itemNameEn\n" +
                " itemdiv: $itemDiv"
    }
}
