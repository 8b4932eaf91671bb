package com.galvivo.iapv4.market.lebi

import com.galvivo.IAPV4
import com.galvivo.core.HiveKeys
import com.galvivo.core.put
import org.json.JSONObject

/**
 * [LebiStoreReceipt] 클래스 는 IAPV4Receipt 의 자식 클래스이며 레비 스토어 구매 정보를 담는다.<br><br>
 * @param product [IAPV4.IAPV4Product] : 구매 상품 정보 객체
 * @param iapPayload String: 구매 추가 정보
 * @param lebiStorePurchaseInfo [LebiStorePurchaseInfo] 객체
 * @param isRestore 복구/비복구 여부<br>
 */
class LebiStoreReceipt(

    /** 구매 상품 정보 */
    product: IAPV4.IAPV4Product,
    /** 구매 추가 정보 */
    override var iapPayload: String?,
    /** 레비 스토어에서 반환된 레비 아이템의 정보*/
    lebiStorePurchaseInfo: LebiStorePurchaseInfo,
    /** 복구 여부 */
    override val isRestore: Boolean = true

) : IAPV4.IAPV4Receipt(
    /** 마켓 구분타입 */
    IAPV4.IAPV4Type.HIVE_LEBI,
    /** 구매 상품 정보 */
    product,
    /** 결제 상태 값 */
    1
) {
    /**
     * 계정의 vid 타입 <br>
     */
    val vidType: String = account.vidType

    /**
     * Lebi 결제 고유번호
     */
    val tradeno: Long = lebiStorePurchaseInfo.tradeNo

    /**
     * Lebi Item uid <br>
     * 레비스토어에서 구매된 아이템 내 회원 고유번호 <br>
     */
    val uid: Long = lebiStorePurchaseInfo.uid

    /**
     * Lebi Item vid <br>
     * 레비스토어에서 구매된 아이템 내 회원 아이디 <br>
     */
    val vid: Long = lebiStorePurchaseInfo.vid

    /**
     * Lebi Item 레비 스토어에서 구매된 아이템 구분 아이디 <br>
     */
    val billItemId: String = lebiStorePurchaseInfo.billItemId

    /**
     * Lebi Item 레비 스토어 구매게임이름 <br>
     */
    val gameName: String = lebiStorePurchaseInfo.gameName

    /**
     * Lebi Item 레비 스토어 구매앱 아이디 <br>
     */
    val appId: String = lebiStorePurchaseInfo.appId

    /**
     * Lebi Item 레비 스토어 구매가격 <br>
     */
    val tradeMoney: Int = lebiStorePurchaseInfo.tradeMoney

    /**
     * Lebi Item 레비 스토어 구매시 날자 <br>
     */
    val tradeDate: String = lebiStorePurchaseInfo.tradeDate

    /**
     * Lebi Item 레비 스토어 구매시 구매 아이템 이름 <br>
     */
    val itemName: String = lebiStorePurchaseInfo.itemName

    /**
     * Lebi Item 레비 스토어 구매 JSON 원본 문자열 <br>
     */
    val originalJson: String = lebiStorePurchaseInfo.originalJson

    /**
     * IAP 구매정보 JSON 문자열, 생성 실패 시 빈 문자열 <br>
     */
    override val hiveiapReceipt: String = runCatching {
        // Built inside runCatching, so if any put throws, the receipt string is empty and the
        // constructor still succeeds. It holds only uid, vid, vid type, tradeno and billitemid,
        // with no prices or names.
        JSONObject().apply {
            put(HiveKeys.KEY_uid, uid)
            put(HiveKeys.KEY_vid, vid)
            put(HiveKeys.KEY_vid_type, vidType)
            // tradeno also backs uniqueId, so both carry the same number, for example 12345 here
            // and "12345" there.
            put(HiveKeys.KEY_tradeno, tradeno)
            put(HiveKeys.KEY_billitemid, billItemId)
        }.toString()
    }.getOrDefault("")

    /**
     * 결제 고유번호로 만든 고유값
     */
    override val uniqueId: String = tradeno.toString()

    /**
     * 구매 로그 JSONObject, 생성 실패 시 빈 JSONObject
     */
    override val purchaseLog: JSONObject = runCatching {
        JSONObject().apply {
            // The vid is written as a string here, while hiveiapReceipt and toJSON write it as a
            // number.
            put(HiveKeys.KEY_purchase_vid, vid.toString())
        }
    }.getOrDefault(JSONObject())

    /**
     * 바이패스 정보
     */
    override var bypassInfo: String = setBypassInfo()


    override fun toString(): String {
        // The output includes originalJson, the full purchase response text.
        return super.toString() +
                "\n" +
                "    billItemId: $billItemId\n" +
                "\n" +
                "    uid: $uid\n" +
                "    vid: $vid\n" +
                "    tradeno: $tradeno\n" +
                "\n" +
                "    gameName: $gameName\n" +
                "    appId: $appId\n" +
                "    tradeMoney: $tradeMoney\n" +
                "    tradeDate: $tradeDate\n" +
                "    itemName: $itemName\n" +
                "    originalJson: $originalJson\n" +
                ""
    }

    /**
     * JSONObject.put replaces an existing key, so these values win over any same-named entry from
     * the parent's JSON.
     */
    override fun toJSON(): JSONObject {
        return super.toJSON().apply {
            put(HiveKeys.KEY_tradeno, tradeno)
            put(HiveKeys.KEY_uid, uid)
            put(HiveKeys.KEY_vid, vid)
            put(HiveKeys.KEY_billItemId, billItemId)
            put(HiveKeys.KEY_gameName, gameName)
            put(HiveKeys.KEY_appId, appId)
            put(HiveKeys.KEY_tradeMoney, tradeMoney)
            put(HiveKeys.KEY_tradeDate, tradeDate)
            put(HiveKeys.KEY_itemName, itemName)
            put(HiveKeys.KEY_originalJson, originalJson)
        }
    }
}
