/*
 * Connects the shared in-app purchase layer to the Samsung Galaxy Store through GalaxyStoreHelper.
 * marketConnect loads every product the store reports into galaxyStoreProducts and sets
 * isInitialized, and the product-info and purchase calls read from that cache, so a purchase only
 * works once a connect has filled it. Purchases and restores each go through a flag, isPurchasing
 * or isRestoring, that is set before the store call and makes any overlapping call fail at once
 * with an IN_PROGRESS result. Failures detected here are reported through the IAPV4Impl finish
 * handlers or the listener; store results go to callback builders passed to the helper.
 */
package com.galvivo.iapv4.samsung

import android.app.Activity
import com.prilerex.hivecore.HiveCoreInitializer
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4PurchaseParam
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object GalaxyStore : BaseMarketAPI() {

    /**
     * Built once, when the object is first used, from the core init context; onDestroy disposes
     * it, and this val is never rebuilt.
     */
    private val galaxyStoreHelper: GalaxyStoreHelper = GalaxyStoreHelper(HiveCoreInitializer.initContext)
    /**
     * Keyed by the store itemId, so a later load with the same itemId replaces the entry; entries
     * are added but never removed in this file.
     */
    internal val galaxyStoreProducts = ConcurrentHashMap<String, GalaxyStoreProduct>()

    /**
     * While true, every purchase call is rejected; it is set only after a purchase request passes
     * validation.
     */
    internal var isPurchasing = false
    internal var isRestoring = false

    init {
        LoggerImpl.d("[HiveIAP] create GalaxyStore")
    }

    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[HiveIAP] GalaxyStore destroy")

        // Forces a new marketConnect before the store is treated as ready again.
        isInitialized = false

        isPurchasing = false
        isRestoring = false

        galaxyStoreHelper.disposeIapHelper()

        super.onDestroy(activity)
    }

    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.i("[HiveIAP] GalaxyStore marketConnect")
        val iapTypeList = ArrayList<IAPV4Type>()
        iapTypeList.add(IAPV4Type.SAMSUNG_GALAXYSTORE)

        // The configured pid lists only gate and log here and are not passed to the product query.
        // For example, empty consumable and subscription lists fail with NETWORK, but a single pid
        // in either list lets the query run.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] GalaxyStore product ids is nothing.")

            isInitialized = false

            listener.onIAPV4MarketInfo(
                ResultAPI(
                    ResultAPI.NETWORK,
                    ResultAPI.Code.IAPV4FailMarketConnect,
                    "[HiveIAP] GalaxyStore product ids is nothing"
                ), iapTypeList
            )

            return
        }

        market.marketPidList.forEach {
            LoggerImpl.i("[HiveIAP] GalaxyStore consumable pid : $it")
        }

        market.marketSubscriptionPidList.forEach {
            LoggerImpl.i("[HiveIAP] GalaxyStore subs pid : $it")
        }

        // Success is decided by a non-empty product list, not by the errorVo code; a null or empty
        // list fails with RESPONSE_FAIL and the dumped errorVo.
        galaxyStoreHelper.getProductsDetails("") { errorVo, productList ->
            if (productList != null && productList.isNotEmpty()) {
                try {
                    LoggerImpl.i("[HiveIAP] GalaxyStore productData Size: ${productList.size}")
                    productList.forEach { vo ->
                        val marketPid = vo.itemId
                        val product = GalaxyStoreProduct(vo)

                        LoggerImpl.d("[HiveIAP] GalaxyStore GalaxyStoreProduct: $product")

                        // Every product returned is cached, whichever pid list it appears in, or
                        // none.
                        galaxyStoreProducts[marketPid] = product
                    }

                    isInitialized = true

                    listener.onIAPV4MarketInfo(ResultAPI(), iapTypeList)
                } catch (e: Exception) {
                    isInitialized = false

                    listener.onIAPV4MarketInfo(
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.IAPV4FailMarketConnect,
                            "GalaxyStore response exception. $e"
                        ), iapTypeList
                    )
                }
            } else {
                isInitialized = false

                listener.onIAPV4MarketInfo(
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4FailMarketConnect,
                        "GalaxyStore response failed. ${errorVo.dump()}"
                    ), iapTypeList
                )
            }
        }
    }

    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] GalaxyStore getProductInfo")
        // Only products whose store type is exactly "item" are listed here, and "subscription"
        // ones in the method below; any other type appears in neither list.
        internalProductInfo("GalaxyStore", ArrayList(galaxyStoreProducts.values.filter { it.galaxyProduct.type == "item" }), listener)
    }

    override fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] GalaxyStore getSubscriptionProductInfo")
        internalSubscriptionProductInfo("GalaxyStore", ArrayList(galaxyStoreProducts.values.filter { it.galaxyProduct.type == "subscription" }), listener)
    }

    override fun purchase(marketPid: String, iapPayload: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.d("[HiveIAP] GalaxyStore purchase")
        internalPurchase(marketPid, iapPayload, listener)
    }

    override fun purchaseSubscription(param: IAPV4PurchaseParam, listener: IAPV4PurchaseListener) {
        LoggerImpl.d("[HiveIAP] GalaxyStore purchaseSubscriptionUpdate")
        internalPurchase(param.marketPid, param.iapPayload, listener)
    }

    private fun internalPurchase(marketPid: String, iapPayload: String?, listener: IAPV4PurchaseListener) {
        // Checked before the pid is validated, so even a bad pid gets IN_PROGRESS while a purchase
        // is running.
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] GalaxyStore purchase error: now Purchasing!")

            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    "[HiveIAP] GalaxyStore purchase error: now Purchasing!"
                ), null, listener
            )

            return
        }

        val productInfo = getProductInfo(marketPid)
        var product: GalaxyStoreProduct? = null
        if (productInfo != null) {
            LoggerImpl.i("[HiveIAP] GalaxyStore purchase marketPid: $marketPid")
            product = galaxyStoreProducts[marketPid]
        }
        // Any one of three conditions fails with INVALID_PARAM: a blank pid, no product info, or
        // no cached GalaxyStoreProduct for the pid, such as when marketConnect never loaded it.
        if (marketPid.isBlank() || productInfo == null || product == null) {
            LoggerImpl.wL("[HiveIAP] GalaxyStore purchase error: need product info for market pid: $marketPid, $productInfo, $product")
            LoggerImpl.wR("[HiveIAP] GalaxyStore purchase error: need product info for market pid: ")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4EmptyParamMarketPID, "[HiveIAP] GalaxyStore purchase error: need product info for market pid"), null, listener)
            return
        }

        LoggerImpl.i("[HiveIAP] GalaxyStore Purchasing")

        // Set only after validation, so rejected requests never leave the flag stuck on.
        isPurchasing = true

        // The pass-through parameter is a JSON object with one entry, the current account's uuid
        // under HiveKeys.KEY_account_uuid.
        galaxyStoreHelper.purchaseItem(
            marketPid,
            JSONObject()
                .put(HiveKeys.KEY_account_uuid, HiveLifecycle.account.accountUuid)
                .toString(),
            internalPurchaseCallback(listener, productInfo, iapPayload)
        )
    }

    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] GalaxyStore restore")
        // The type string goes straight to the store's owned-list query and selects consumable
        // purchases.
        internalRestore("item", listener)
    }

    override fun restoreSubscription(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] GalaxyStore restoreSubscription")
        // Selects owned subscriptions in the same owned-list query.
        internalRestore("subscription", listener)
    }

    private fun internalRestore(productType: String, listener: IAPV4RestoreListener) {
        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] GalaxyStore restore error: in progress restoring!")

            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressRestoring,
                    "[HiveIAP] GalaxyStore restore error: in progress restoring!"
                ), null, listener
            )

            return
        }

        LoggerImpl.i("[HiveIAP] GalaxyStore Restoring")

        // Set before the query so a second restore arriving before the first result is rejected.
        isRestoring = true

        galaxyStoreHelper.getOwnedList(productType, internalRestoreCallback(listener))
    }

    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] GalaxyStore transactionFinish : $marketPid")
        // Finishing looks up the owned purchase by pid; consumables are consumed, while
        // subscriptions are returned without consuming.
        galaxyStoreHelper.consumeItem(marketPid, transactionFinishCallback(marketPid, listener))
    }
}
