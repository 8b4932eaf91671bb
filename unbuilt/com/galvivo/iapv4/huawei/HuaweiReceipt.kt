/*
 * Builds an IAPV4 receipt from a Huawei purchase-data JSON string and its signature, with the
 * store type supplied by the caller. The constructor parses purchaseData once and reads the order
 * id, product id, pay type and developer payload from it. Construction throws if purchaseData is
 * not valid JSON. The receipt string and the purchase log bundle the data, the signature and the
 * optional carrier values.
 */
package com.galvivo.iapv4.huawei

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4
import org.json.JSONObject

internal class HuaweiReceipt(iapType: IAPV4.IAPV4Type, product: IAPV4.IAPV4Product, val purchaseData: String, val signature: String, val carrierId: Int?, val carrierCountry: Int?, iapPayload: String? = null, override val isRestore: Boolean = true) : IAPV4.IAPV4Receipt(iapType, product, 4) {
    override var iapPayload: String? = iapPayload
        protected set

    private val purchaseDataJSONObject: JSONObject = JSONObject(purchaseData)

    /**
     * optString returns "" for a missing key, so absent fields come back blank rather than
     * throwing.
     */
    val orderId = purchaseDataJSONObject.optString("orderId")
    val productId = purchaseDataJSONObject.optString("productId")
    val priceType = purchaseDataJSONObject.optString("payType")
    val developerPayload: String = purchaseDataJSONObject.optString("developerPayload")


    /**
     * Carrier keys are added only when they are non-null. Any failure yields an empty string.
     */
    override val hiveiapReceipt: String =
        runCatching { val jo = JSONObject(); put(jo, HiveKeys.KEY_purchase_data, purchaseData); put(jo, HiveKeys.KEY_signature, signature); carrierId?.let { put(jo, HiveKeys.KEY_carrier_id, it) }; carrierCountry?.let { put(jo, HiveKeys.KEY_carrier_country, it) }; jo.toString() }.getOrDefault("")

    /**
     * There is no fallback here, so a purchase with no orderId key gets a blank unique id.
     */
    override val uniqueId: String = orderId

    /**
     * If building the log throws, the log becomes an empty JSONObject.
     */
    override val purchaseLog: JSONObject =
        runCatching { JSONObject().apply { put(this, HiveKeys.KEY_purchaseData, purchaseData); put(this, HiveKeys.KEY_signature, signature); put(this, HiveKeys.KEY_orderId, orderId); put(this, HiveKeys.KEY_productId, productId); put(this, HiveKeys.KEY_priceType, priceType); carrierId?.let { put(this, HiveKeys.KEY_carrier_id, it) }; carrierCountry?.let { put(this, HiveKeys.KEY_carrier_country, it) } } }.getOrDefault(JSONObject())

    override var bypassInfo: String = setBypassInfo()
        protected set

    /**
     * Pretty-prints purchaseData with an indent of 4, or appends the raw string when it cannot be
     * re-parsed.
     */
    override fun toString(): String = StringBuilder(super.toString()).apply { append("\n    ${runCatching { JSONObject(purchaseData).toString(4) }.getOrDefault(purchaseData)}"); append("\n") }.toString()

    override fun toJSON(): JSONObject = super.toJSON().apply {
        // Unlike the receipt string and the log, this passes carrierId and carrierCountry to put
        // even when they are null.
        put(this, HiveKeys.KEY_purchaseData, purchaseData); put(this, HiveKeys.KEY_signature, signature); put(this, HiveKeys.KEY_orderId, orderId); put(this, HiveKeys.KEY_productId, productId); put(this, HiveKeys.KEY_priceType, priceType); put(this, HiveKeys.KEY_carrier_id, carrierId); put(this, HiveKeys.KEY_carrier_country, carrierCountry)
    }
}
