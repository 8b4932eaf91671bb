/*
 * Carries a Galaxy Store purchase as an IAPV4 receipt. The constructor copies the PurchaseVo's
 * JSON string and purchase ID and reuses that ID as uniqueId. It packs both values into the
 * hiveiapReceipt string and the purchaseLog object, and assigns bypassInfo last, after every other
 * field is set. toJSON and toString extend the base class output with the raw purchase data.
 */
package com.galvivo.iapv4.samsung

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo
import org.json.JSONObject

class GalaxyStoreReceipt : IAPV4.IAPV4Receipt {

    val purchaseData:String?
    override var iapPayload: String?
        protected set

    val purchaseVo:PurchaseVo
    val purchaseId:String

    override val uniqueId: String
    override val isRestore:Boolean

    override var bypassInfo:String

    override val hiveiapReceipt:String

    override val purchaseLog: JSONObject

    /**
     * By default a receipt counts as a restore and carries no payload.
     */
    constructor(product:IAPV4.IAPV4Product, purchaseVo:PurchaseVo, iapPayload:String? = null, isRestore:Boolean = true):super(IAPV4.IAPV4Type.SAMSUNG_GALAXYSTORE,product, 6){
        this.purchaseVo = purchaseVo
        this.iapPayload = iapPayload
        this.isRestore = isRestore
        this.purchaseData = purchaseVo.jsonString
        this.purchaseId = purchaseVo.purchaseId
        // Any exception while building the JSON leaves an empty string, and purchaseLog below
        // falls back to an empty object the same way.
        this.hiveiapReceipt = try {
            val json = JSONObject()
            json.put(HiveKeys.KEY_purchaseData, purchaseVo.jsonString)
            json.put(HiveKeys.KEY_purchaseId, purchaseVo.purchaseId)
            json.toString()
        }catch (t:Throwable){""}
        this.uniqueId = purchaseId
        this.purchaseLog = try {
            val json = JSONObject()
            json.put(HiveKeys.KEY_purchaseData, purchaseVo.jsonString)
            json.put(HiveKeys.KEY_purchaseId, purchaseVo.purchaseId)
            json
        }catch (t:Throwable){ JSONObject() }
        this.bypassInfo = setBypassInfo()
    }

    override fun toString(): String {
        return StringBuilder(super.toString())
            .append("\n    PurchaseVo: " + purchaseVo.dump())
            .append("\n")
            .toString()
    }

    override fun toJSON(): JSONObject {
        val json = super.toJSON()
        json.put("purchaseData", purchaseData)
        return json
    }
}
