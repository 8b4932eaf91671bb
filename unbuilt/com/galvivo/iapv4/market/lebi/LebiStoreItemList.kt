package com.galvivo.iapv4.market.lebi

import org.json.JSONArray
import org.json.JSONException

/**
 * [LebiStoreItemList] 는 Product List 요청 응답 결과인 JSON 문자열 저장 및 가공된 데이터를 제공한다.<br><br>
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
 * <br><br>
 * 레비 상품 목록 JSON Sample <br>
 * [ {
 * "game_name" : "Lebi Game",
 * "lebi" : 20000,
 * "rmb" : 140.96,
 * "usd" : 19.21,
 * "billitemid" : "20000",
 * "sale_status" : 1,
 * "item_name" : "2万레비구매",
 * "item_name_en" : "purchase 20000 lebi(s) ",
 * "itemdiv" : "1"
 * }, ... ]
 */
class LebiStoreItemList(
    jsonItemListInfo: String
) {
    /**
     * jsonItemListInfo 원본 JSON 문자열
     */
    var originalJson: String = jsonItemListInfo
        internal set

    /**
     * 상품 리스트 파싱 해서 List<LebiStoreProduct> 로 변환한다.
     */
    var lebiStoreProductList: ArrayList<LebiStoreProduct>
        internal set

    init {
        originalJson = jsonItemListInfo
        // JSONArray throws JSONException on malformed text, so a bad response fails construction
        // instead of yielding an empty list. An input of "[]" gives an empty list.
        lebiStoreProductList = createLebiProductList(JSONArray(originalJson))
    }

    @Throws(JSONException::class)
    private fun createLebiProductList(array: JSONArray?): ArrayList<LebiStoreProduct> {
        if (array == null) {
            throw JSONException("Invalid LebiStore product list")
        }

        val productList = ArrayList<LebiStoreProduct>()
        for (index in 0 until array.length()) {
            // getJSONObject throws if any element is not an object, which fails the whole list.
            // Each object is turned back into text because LebiStoreProduct parses from a string.
            val productStr = array.getJSONObject(index).toString()
            productList.add(LebiStoreProduct(productStr))
        }

        return productList
    }

    override fun toString(): String {
        return "LebiStore ItemList Info: $originalJson"
    }
}
