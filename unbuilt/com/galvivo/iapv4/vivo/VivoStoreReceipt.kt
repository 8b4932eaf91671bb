/*
 * Carries a vivo store purchase as an IAPV4 receipt. The constructor copies seven fields from a
 * VivoStorePurchaseInfo and serializes all of them into the hiveiapReceipt string, but puts only
 * vid into purchaseLog. It then assigns bypassInfo last. uniqueId is read through transNo, and
 * toJSON and toString append the same seven fields to the base class output.
 */
package com.galvivo.iapv4.vivo

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4
import org.json.JSONObject

class VivoStoreReceipt : IAPV4.IAPV4Receipt {

    val transNo:String
    val uid:String
    val vid:String                    // VivoUniqueID
    val productId:String
    val cpOrderNumber:String
    val productPrice:String           // 상품 가격
    val isReOrder:Boolean             // true : 재주문건 false : 결제건

    override var iapPayload: String?
        protected set

    override var bypassInfo:String

    override val hiveiapReceipt:String

    /**
     * Computed on each read with no backing field, so it always matches transNo.
     */
    override val uniqueId: String
        get() = transNo

    override val isRestore: Boolean

    override val purchaseLog: JSONObject

    /**
     * Unlike the Galaxy receipt, iapPayload has no default and must be passed, possibly as null;
     * isRestore still defaults to true.
     */
    constructor(product:IAPV4.IAPV4Product, vivoStorePurchaseInfo: VivoStorePurchaseInfo, iapPayload: String?, isRestore: Boolean = true)
            :super(IAPV4.IAPV4Type.VIVO_APPSTORE,product, 1){
        this.iapPayload = iapPayload
        this.isRestore = isRestore
        this.transNo = vivoStorePurchaseInfo.transNo
        this.uid = vivoStorePurchaseInfo.uid
        this.vid = vivoStorePurchaseInfo.vid
        this.productId = vivoStorePurchaseInfo.productId
        this.cpOrderNumber = vivoStorePurchaseInfo.cpOrderNumber
        this.productPrice = vivoStorePurchaseInfo.productPrice
        this.isReOrder = vivoStorePurchaseInfo.isReOrder
        // If any put fails, the receipt string becomes empty rather than partial, since
        // json.toString() is never reached.
        this.hiveiapReceipt = try {
            val json = JSONObject()
            json.put(HiveKeys.KEY_transNo, transNo)
            json.put(HiveKeys.KEY_uid, uid)
            json.put(HiveKeys.KEY_vid, vid)
            json.put(HiveKeys.KEY_productId, productId)
            json.put(HiveKeys.KEY_cpOrderNumber, cpOrderNumber)
            json.put(HiveKeys.KEY_productPrice, productPrice)
            json.put(HiveKeys.KEY_is_reorder, isReOrder)
            json.toString()
        }catch (t:Throwable){""}
        // Only the vivo unique ID is logged; on failure the log is an empty object.
        this.purchaseLog = try {
            val json = JSONObject()
            json.put(HiveKeys.KEY_purchase_vid, vid)
            json
        }catch (t:Throwable){ JSONObject() }
        this.bypassInfo = setBypassInfo()
    }

    override fun toString(): String {
        return StringBuilder(super.toString())
            .append("\n    transNo: " + transNo)
            .append("\n    uid: " + uid)
            .append("\n    vid: " + vid)
            .append("\n    productId: " + productId)
            .append("\n    cpOrderNumber: " + cpOrderNumber)
            .append("\n    productPrice: " + productPrice)
            .append("\n    is_reorder: " + isReOrder)
            .append("\n")
            .toString()
    }

    /**
     * Uses the same keys as hiveiapReceipt, with isReOrder written as a JSON boolean rather than
     * text.
     */
    override fun toJSON(): JSONObject {
        val json = super.toJSON()
        json.put(HiveKeys.KEY_transNo, transNo)
        json.put(HiveKeys.KEY_uid, uid)
        json.put(HiveKeys.KEY_vid, vid)
        json.put(HiveKeys.KEY_productId, productId)
        json.put(HiveKeys.KEY_cpOrderNumber, cpOrderNumber)
        json.put(HiveKeys.KEY_productPrice, productPrice)
        json.put(HiveKeys.KEY_is_reorder, isReOrder)
        return json
    }
}
