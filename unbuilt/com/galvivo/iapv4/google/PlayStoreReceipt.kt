/*
 * Wraps a finished Google Play Billing purchase as an IAPV4 receipt of type GOOGLE_PLAYSTORE. The
 * constructor copies fields from the Purchase, the PlayStoreProduct and the game's IAPV4Product
 * into read-only properties. It then derives the receipt string, unique id and bypass info from
 * those properties. Properties initialize top to bottom, so anything derived must stay declared
 * below the fields it reads. toString and toJSON add these copied fields to the base class output.
 */
package com.galvivo.iapv4.google

import com.android.billingclient.api.Purchase
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4
import org.json.JSONObject

internal class PlayStoreReceipt(product: IAPV4.IAPV4Product, playStoreProduct: PlayStoreProduct, playStorePurchase: Purchase, iapPayload: String? = null, override val isRestore: Boolean = true) : IAPV4.IAPV4Receipt(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE, product, 6) {
    override var iapPayload: String? = iapPayload
        protected set
    val purchaseData = playStorePurchase.originalJson; val signature = playStorePurchase.signature; val itemType = playStoreProduct.type; val orderId = playStorePurchase.orderId;
    /**
     * productId takes only the first entry of the purchase's product list, so a purchase carrying
     * several products records just that one.
     */
    val packageName = playStorePurchase.packageName; val productId = playStorePurchase.products[0]; val purchaseTime = playStorePurchase.purchaseTime; val purchaseState = playStorePurchase.purchaseState
    val developerPayload: String = playStorePurchase.developerPayload; val token = playStorePurchase.purchaseToken; val gameCurrency = product.currency; val gamePrice = product.price
    val obfuscatedAccountId: String? = playStorePurchase.accountIdentifiers?.obfuscatedAccountId; val serverId: String = Configuration.serverId

    override val quantity: Int =playStorePurchase.quantity
    /**
     * Bundles the raw purchase JSON and its signature into one JSON string. If building it throws,
     * the receipt becomes an empty string instead of failing construction.
     */
    override val hiveiapReceipt: String =
        runCatching { val jo = JSONObject(); put(jo, HiveKeys.KEY_purchase_data, purchaseData); put(jo, HiveKeys.KEY_signature, signature); jo.toString() }.getOrDefault("")
    /**
     * A non-blank order id wins; an order id of "" or "   " falls back to the purchase token.
     */
    override val uniqueId: String = if (orderId.isNotBlank()) orderId else playStorePurchase.purchaseToken
    override val purchaseLog: JSONObject =
        runCatching { JSONObject() }.getOrDefault(JSONObject())
    /**
     * Computed once during construction. It is declared after every other property, so all of them
     * are already set when setBypassInfo runs.
     */
    override var bypassInfo: String = setBypassInfo()
        protected set

    override fun toString(): String = StringBuilder(super.toString()).apply {
        append("\n").append("    purchaseData: $purchaseData")
        append("\n").append("    signature: $signature")
        append("\n").append("")
        append("\n").append("    itemType: $itemType")
        append("\n").append("    orderId: $orderId")
        append("\n").append("    packageName: $packageName")
        append("\n").append("    productId: $productId")
        append("\n").append("    purchaseTime: $purchaseTime")
        append("\n").append("    purchaseState: $purchaseState")
        append("\n").append("    developerPayload: $developerPayload")
        append("\n").append("    token: $token")
        append("\n").append("    gameCurrency: $gameCurrency")
        append("\n").append("    gamePrice: $gamePrice")
        append("\n")
    }.toString()

    /**
     * Extends the base JSON with the copied purchase fields and the server id. The vid key falls
     * back to account.uid when account.vid is null.
     */
    override fun toJSON(): JSONObject = super.toJSON().apply {
        put(this, HiveKeys.KEY_purchaseData, purchaseData); put(this, HiveKeys.KEY_signature, signature); put(this, HiveKeys.KEY_itemType, itemType); put(this, HiveKeys.KEY_orderId, orderId); put(this, HiveKeys.KEY_packageName, packageName); put(this, HiveKeys.KEY_sku, productId)
        put(this, HiveKeys.KEY_developerPayload, developerPayload); put(this, HiveKeys.KEY_token, token); put(this, HiveKeys.KEY_vid, account.vid ?: account.uid); put(this, HiveKeys.KEY_gameCurrency, gameCurrency); put(this, HiveKeys.KEY_gamePrice, gamePrice);
        put(this, HiveKeys.KEY_serverId, serverId)
    }
}
