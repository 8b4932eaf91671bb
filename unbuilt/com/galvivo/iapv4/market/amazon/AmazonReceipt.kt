/*
 * Converts an Amazon Appstore purchase, given as a Receipt plus UserData, into the shared
 * IAPV4Receipt form typed AMAZON_APPSTORE. The constructor copies seven fields from the SDK
 * objects into nullable strings. From those it derives a JSON string, a JSON object log and a
 * unique id, and sets bypass info last. toString and toJSON extend the base output with the same
 * seven fields.
 */
package com.galvivo.iapv4.market.amazon

import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.UserData
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.core.HiveKeys
import com.galvivo.core.put

import org.json.JSONObject

/**
 * iapPayload defaults to null and isRestore to true, so a caller that omits them gets a receipt
 * marked as a restore.
 */
class AmazonReceipt(product: IAPV4Product, userData: UserData, receipt: Receipt, iapPayload: String? = null, isRestore: Boolean = true): IAPV4Receipt(
    IAPV4Type.AMAZON_APPSTORE,
    product,
    2
) {
    override var iapPayload: String?
        protected set

    override val isRestore: Boolean
    var userId: String?
    var marketPlace: String?
    var receiptId: String?
    var sku: String?
    var productType: String?
    var purchaseDate: String?
    var cancelDate: String?
    override val hiveiapReceipt: String
    override val uniqueId: String
    override val purchaseLog: JSONObject
    override var bypassInfo: String
        protected set

    init {
        this.iapPayload     = iapPayload
        this.isRestore      = isRestore

        this.userId         = userData.userId
        this.marketPlace    = userData.marketplace
        this.receiptId      = receipt.receiptId
        this.sku            = receipt.sku
        // The enum and the dates become strings here; a null productType or date stays null
        // instead of failing.
        this.productType    = receipt.productType?.name
        this.purchaseDate   = receipt.purchaseDate?.toString()
        this.cancelDate     = receipt.cancelDate?.toString()

        // Serialises the seven fields under HiveKeys names; any exception while building leaves an
        // empty string, so construction still succeeds.
        this.hiveiapReceipt         = kotlin.runCatching { JSONObject().apply {
            put(HiveKeys.KEY_userId, this@AmazonReceipt.userId)
            put(HiveKeys.KEY_marketPlace, this@AmazonReceipt.marketPlace)
            put(HiveKeys.KEY_receiptId, this@AmazonReceipt.receiptId)
            put(HiveKeys.KEY_sku, this@AmazonReceipt.sku)
            put(HiveKeys.KEY_productType, this@AmazonReceipt.productType)
            put(HiveKeys.KEY_purchaseDate, this@AmazonReceipt.purchaseDate)
            put(HiveKeys.KEY_cancelDate, this@AmazonReceipt.cancelDate)
        }.toString() }.getOrElse { "" }
        // The Amazon receipt id is reused directly as the unique id.
        this.uniqueId               = receipt.receiptId
        // Holds the same fields as hiveiapReceipt but keeps them as a JSONObject; on failure an
        // empty object is stored.
        this.purchaseLog            = kotlin.runCatching { JSONObject().apply {
            put(HiveKeys.KEY_userId, this@AmazonReceipt.userId)
            put(HiveKeys.KEY_marketPlace, this@AmazonReceipt.marketPlace)
            put(HiveKeys.KEY_receiptId, this@AmazonReceipt.receiptId)
            put(HiveKeys.KEY_sku, this@AmazonReceipt.sku)
            put(HiveKeys.KEY_productType, this@AmazonReceipt.productType)
            put(HiveKeys.KEY_purchaseDate, this@AmazonReceipt.purchaseDate)
            put(HiveKeys.KEY_cancelDate, this@AmazonReceipt.cancelDate)
        } }.getOrElse { JSONObject() }
        // Assigned last, so setBypassInfo runs with every other property of this class already
        // set.
        this.bypassInfo             = this.setBypassInfo()
    }

    /**
     * The blank lines separate the user, receipt-id and product groups in the printed dump.
     */
    override fun toString(): String = StringBuilder(super.toString()).appendLine()
        .append("    userId: " + this.userId).appendLine()
        .append("    marketPlace: " + this.marketPlace).appendLine()
        .appendLine()
        .append("    receiptId: " + this.receiptId).appendLine()
        .appendLine()
        .append("    sku: " + this.sku).appendLine()
        .append("    productType: " + this.productType).appendLine()
        .append("    purchaseDate: " + this.purchaseDate).appendLine()
        .append("    cancelDate: " + this.cancelDate).appendLine()
        .toString()

    /**
     * Adds the seven Amazon fields on top of the base JSON, using the same keys as hiveiapReceipt
     * and purchaseLog.
     */
    override fun toJSON(): JSONObject = super.toJSON().apply {
        put(HiveKeys.KEY_userId, this@AmazonReceipt.userId)
        put(HiveKeys.KEY_marketPlace, this@AmazonReceipt.marketPlace)
        put(HiveKeys.KEY_receiptId, this@AmazonReceipt.receiptId)
        put(HiveKeys.KEY_sku, this@AmazonReceipt.sku)
        put(HiveKeys.KEY_productType, this@AmazonReceipt.productType)
        put(HiveKeys.KEY_purchaseDate, this@AmazonReceipt.purchaseDate)
        put(HiveKeys.KEY_cancelDate, this@AmazonReceipt.cancelDate)
    }
}
