/*
 * Plain stand-in for the game-services SDK's billing module (com.galvivo.IAPV4). Billing is not
 * rebuilt here: this is one market, the Google Play store, selling the small catalog in
 * IAPV4Catalog.json beside this file, to a player who pays for nothing. A purchase of a catalog
 * product ends unpaid (the player leaves the payment without paying) with no receipt, so restore
 * finds no receipts and the balance is 0. Only tests can make the player pay: they set the
 * private field paid by reflection. Only the members that the app calls are here.
 */
package com.galvivo

import org.json.JSONObject
import java.util.UUID

object IAPV4 {

    // The result numbers the store answers with.
    private const val INVALID_PARAM = -1
    private const val CANCELED = -4
    private const val RESPONSE_FAIL = -8
    private const val RESTORE_NOT_OWNED = 10

    /** The store's in-app message answer when there is nothing to show. */
    private const val NO_ACTION_NEEDED = 0

    /** True only when a test sets it: the player then pays for what he buys. */
    private var paid = false

    /** Purchases paid for and not yet finished. */
    private val owned = ArrayList<IAPV4Receipt>()

    private var accountUid: String? = null

    /** The market connected to; null until marketConnect or showMarketSelection. */
    var selectedMarket: IAPV4Type? = null
        private set

    private val catalog: JSONObject by lazy {
        JSONObject(IAPV4::class.java.getResourceAsStream("IAPV4Catalog.json")!!.bufferedReader().use { it.readText() })
    }

    private val success get() = ResultAPI(0, ResultAPI.Code.Success, "")

    private fun products(): List<IAPV4Product> {
        val list = catalog.getJSONArray("products")
        return (0 until list.length()).map { IAPV4Product(list.getJSONObject(it)) }
    }

    fun marketConnect(listener: IAPV4MarketInfoListener) {
        selectedMarket = IAPV4Type.GOOGLE_PLAYSTORE
        listener.onIAPV4MarketInfo(success, arrayListOf(IAPV4Type.GOOGLE_PLAYSTORE))
    }

    /** With one market there is nothing to choose: the selection connects to it. */
    fun showMarketSelection(listener: IAPV4MarketInfoListener) = marketConnect(listener)

    fun getProductInfo(listener: IAPV4ProductInfoListener) = answerProducts(listener) { it.productType == "inapp" }

    fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) = answerProducts(listener) { it.productType == "subs" }

    /** The products of the given pids (all products for null); the store leaves out unknown pids. */
    fun getMarketProductInfo(marketPidList: ArrayList<String>?, listener: IAPV4ProductInfoListener) =
        answerProducts(listener) { marketPidList == null || it.marketPid in marketPidList }

    private fun answerProducts(listener: IAPV4ProductInfoListener, keep: (IAPV4Product) -> Boolean) =
        listener.onIAPV4ProductInfo(success, products().filterTo(ArrayList(), keep), catalog.getInt("version"))

    fun purchase(marketPid: String?, iapPayload: String?, listener: IAPV4PurchaseListener) = buy(marketPid, iapPayload, listener)

    fun purchaseSubscriptionUpdate(oldMarketPid: String?, newMarketPid: String?, iapPayload: String?, listener: IAPV4PurchaseListener) =
        buy(newMarketPid, iapPayload, listener)

    fun purchaseSubscription(param: IAPV4PurchaseParam, listener: IAPV4PurchaseListener) = buy(param.marketPid, param.iapPayload, listener)

    private fun buy(marketPid: String?, iapPayload: String?, listener: IAPV4PurchaseListener) {
        val product = products().find { it.marketPid == marketPid }
        when {
            product == null -> listener.onIAPV4Purchase(ResultAPI(INVALID_PARAM, ResultAPI.Code.IAPV4ProductNotExist,
                "need product info for market pid: $marketPid"), null)
            !paid -> listener.onIAPV4Purchase(ResultAPI(CANCELED, ResultAPI.Code.IAPV4CancelPayment,
                "the player left the payment without paying"), null)
            else -> IAPV4Receipt(product, iapPayload).let { owned.add(it); listener.onIAPV4Purchase(success, it) }
        }
    }

    fun restore(listener: IAPV4RestoreListener) = restoreOwned("inapp", listener)

    fun restoreSubscription(listener: IAPV4RestoreListener) = restoreOwned("subs", listener)

    private fun restoreOwned(productType: String, listener: IAPV4RestoreListener) {
        val receipts = owned.filterTo(ArrayList()) { it.product.productType == productType }
        val result = if (receipts.isEmpty()) ResultAPI(RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, "restore not owned") else success
        listener.onIAPV4Restore(result, receipts)
    }

    fun transactionFinish(marketPid: String?, listener: IAPV4TransactionFinishListener) {
        if (owned.removeAll { it.product.marketPid == marketPid }) {
            listener.onIAPV4TransactionFinish(success, marketPid)
        } else {
            listener.onIAPV4TransactionFinish(ResultAPI(RESPONSE_FAIL, ResultAPI.Code.IAPV4ProductNotExist,
                "no purchase of $marketPid to finish"), marketPid)
        }
    }

    /** No purchase was started from the store's promotion: no pid. */
    fun checkPromotePurchase(listener: IAPV4CheckPromotePurchaseListener) = listener.onIAPV4CheckPromotePurchase(success, null)

    fun setUid(uid: String?) {
        accountUid = uid
    }

    /** The account's UUID, made from its uid; fails while no uid is set. */
    fun getAccountUuid(): String = UUID.nameUUIDFromBytes(checkNotNull(accountUid) { "no uid set" }.toByteArray()).toString()

    /** The store holds no balance of its own: 0. */
    fun getBalanceInfo(listener: IAPV4BalanceInfoListener) = listener.onIAPV4Balance(success, 0)

    /** The player charges nothing, so the balance stays 0. */
    fun showCharge(listener: IAPV4BalanceInfoListener) = getBalanceInfo(listener)

    fun showInAppMessages(categoryId: Int, listener: (Int) -> Unit) = listener(NO_ACTION_NEEDED)

    /** The Google Play store takes no WeChat payments, so the WeChat keys are not needed. */
    fun setWechatAppId(appId: String) {
    }

    fun setWechatPaymentKey(paymentKey: String) {
    }

    enum class IAPV4Type(val value: Int) {
        GOOGLE_PLAYSTORE(2),
    }

    /** A catalog product, read from its entry in the catalog. */
    class IAPV4Product internal constructor(json: JSONObject) {
        val productType: String = json.getString("productType")
        val marketPid: String = json.getString("marketPid")
        val currency: String = json.getString("currency")
        val price: Double = json.getDouble("price")
        val displayPrice: String = json.getString("displayPrice")
        val title: String = json.getString("title")
        val description: String = json.getString("description")
        val originalPrice: Double = json.optDouble("originalPrice", price)
        val displayOriginalPrice: String = json.optString("displayOriginalPrice", displayPrice)
        val iconURL: String = json.optString("iconURL")
        val coinsReward: Int = json.optInt("coinsReward")
        /** The product as the store describes it. */
        val originalJson: String = json.toString()
        val originalMarketJson: String = originalJson
    }

    /** A paid purchase. */
    class IAPV4Receipt internal constructor(val product: IAPV4Product, val iapPayload: String?) {
        val type = IAPV4Type.GOOGLE_PLAYSTORE
        val quantity = 1
        /** The purchase as the game's server checks it; the bypass information is the same text. */
        val hiveiapReceipt: String = JSONObject().put("market", type.value).put("marketPid", product.marketPid)
            .put("orderId", UUID.randomUUID().toString()).put("iapPayload", iapPayload).toString()
        val bypassInfo: String = hiveiapReceipt
    }

    class IAPV4PurchaseParam private constructor(val marketPid: String?, val iapPayload: String?) {
        class Builder {
            private var json = JSONObject()

            /** Reads marketPid and iapPayload; a text that is no JSON object leaves both empty. */
            fun setFromJson(text: String?): Builder {
                json = try { JSONObject(text ?: "") } catch (e: Exception) { JSONObject() }
                return this
            }

            fun build() = IAPV4PurchaseParam(json.optString("marketPid"), json.optString("iapPayload"))
        }
    }

    interface IAPV4MarketInfoListener {
        fun onIAPV4MarketInfo(result: ResultAPI, marketList: ArrayList<IAPV4Type>?)
    }

    interface IAPV4ProductInfoListener {
        fun onIAPV4ProductInfo(result: ResultAPI, productList: ArrayList<IAPV4Product>?, productVersion: Int)
    }

    interface IAPV4PurchaseListener {
        fun onIAPV4Purchase(result: ResultAPI, receipt: IAPV4Receipt?)
    }

    interface IAPV4RestoreListener {
        fun onIAPV4Restore(result: ResultAPI, receiptList: ArrayList<IAPV4Receipt>?)
    }

    interface IAPV4TransactionFinishListener {
        fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String?)
    }

    interface IAPV4CheckPromotePurchaseListener {
        fun onIAPV4CheckPromotePurchase(result: ResultAPI, marketPid: String?)
    }

    interface IAPV4BalanceInfoListener {
        fun onIAPV4Balance(result: ResultAPI, balance: Int)
    }
}
