/*
 * Wraps one purchase record from the cloud gaming library, reading its fields with the opt getters
 * so absent keys leave empty strings, false, 0 or a null purchasePrice.
 */
package com.galvivo.iapv4.facebook

import com.galvivo.analytics.logger.LoggerImpl
import org.json.JSONObject

/**
 * As a data class with only item in its constructor, equality, hashCode and copy use the JSON
 * object alone and ignore the parsed vars.
 */
data class FBCloudGamePurchase(val item: JSONObject) {
    var isConsumed: Boolean = false
    var paymentActionType: String = ""
    var paymentID: String = ""
    var productID: String = ""
    var purchasePrice: JSONObject? = null
    var purchaseTime: Long = 0L
    var purchaseToken: String = ""
    var signedRequest: String = ""
    var developerPayload: String = ""
    var purchasePlatform: String = ""


    init {
        try {
            isConsumed = item.optBoolean("isConsumed", false)
            paymentActionType = item.optString("paymentActionType")
            paymentID = item.optString("paymentID")
            productID = item.optString("productID")
            purchasePrice = item.optJSONObject("purchasePrice")
            purchaseTime = item.optLong("purchaseTime")
            purchaseToken = item.optString("purchaseToken")
            signedRequest = item.optString("signedRequest")
            developerPayload = item.optString("developerPayload")
            purchasePlatform = item.optString("purchasePlatform")
        } catch (e: Exception) {
            LoggerImpl.w("Failed JSON Parsing(JSONObject to Object) in FBCloudGameProduct. e: ${e.message}")
        }
    }

    /**
     * Serializes the raw item, so later changes to the parsed vars do not show up in this string.
     */
    fun getJsonString(): String = item.toString()
}
