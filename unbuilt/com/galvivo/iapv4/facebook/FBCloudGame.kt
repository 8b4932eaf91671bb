/*
 * Connects the IAPV4 market interface to the Facebook cloud game store, which is reached through
 * an FBCloudGameHelper. marketConnect checks the configured pids and waits for the helper to be
 * ready. getProductInfo fills a local catalog map, and purchase, restore and transactionFinish
 * then build receipts only for pids found both in that map and in the product info from
 * BaseMarketAPI. purchase and restore share two busy flags, so only one of them runs at a time.
 * Each flag is cleared inside the helper callback, and results are handed to IAPV4Impl's finish
 * methods.
 */
package com.galvivo.iapv4.facebook

import com.prilerex.hivecore.HiveCoreInitializer
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.standalone.HiveLifecycle
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * A single object, so the busy flags and the product map are shared by every caller in the
 * process.
 */
internal object FBCloudGame : BaseMarketAPI() {

    /**
     * Keyed by market pid and filled from the catalog in getProductInfo; a purchase, restore or
     * transactionFinish needs a pid found both here and in getProductInfo(pid).
     */
    private val fbCloudGameProducts = ConcurrentHashMap<String, FBCloudGameProduct>()

    /**
     * Built on first access, which is usually marketConnect, from HiveCoreInitializer.initContext;
     * every store call below goes through this one instance.
     */
    private val fbCloudGameHelper: FBCloudGameHelper by lazy { FBCloudGameHelper(HiveCoreInitializer.initContext) }

    /**
     * Each flag is set before its helper call and cleared only in that call's callback, so it
     * stays set until the helper answers; while set, both purchase and restore are refused.
     */
    private var isPurchasing = false
    private var isRestoring = false

    init {
        LoggerImpl.d("[HiveIAP] create FBCloudGame")
    }

    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.i("[HiveIAP] FBCloudGame marketConnect")
        // The same single-entry list is passed on both success and failure, so the listener always
        // learns which market type answered.
        val availableIaps = arrayListOf(IAPV4.IAPV4Type.FACEBOOK_CLOUD_GAME)

        // Fails only when both lists are empty; a setup with subscription pids but no consumable
        // pids still connects.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] FBCloudGame product ids is nothing.")
            setInitialized(false)
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] FBCloudGame Game pids is nothing"), availableIaps)
            return
        }
        // Only consumable pids are logged here; subscription pids are not listed.
        market.marketPidList.forEach { pid ->
            LoggerImpl.i("[HiveIAP] FBCloudGame pid : $pid")
        }

        // setInitialized runs before the listener is told, so code reacting to the listener sees
        // the new state.
        fbCloudGameHelper.onReady { isReady ->
            if (isReady) {
                setInitialized(true)
                listener.onIAPV4MarketInfo(ResultAPI(), availableIaps)
            } else {
                val reason = "[HiveIAP] FBCloudGame market connect failed."
                LoggerImpl.e(reason)
                setInitialized(false)
                listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, reason), availableIaps)
            }
        }
    }

    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.i("[HiveIAP] FBCloudGame productInfo")
        // The catalog is stored first; a failed fetch keeps the products stored before. The map
        // values are copied into a new list, so later map changes do not alter the list being
        // passed on.
        fbCloudGameHelper.getCatalog { _, products ->
            products?.forEach { fbCloudGameProducts[it.productID] = it }
            internalProductInfo("FBCloudGame", ArrayList(fbCloudGameProducts.values), listener)
        }
    }

    override fun purchase(
        marketPid: String,
        iapPayload: String?,
        listener: IAPV4.IAPV4PurchaseListener
    ) {
        // Every early rejection goes through IAPV4Impl.onPurchaseFinish with a null receipt, the
        // same path the store result takes.
        fun onPurchaseFail(error: ResultAPI) {
            IAPV4Impl.onPurchaseFinish(error, null, listener)
        }

        when {
            // The purchasing check comes first, so if both flags were set the caller gets
            // IAPV4InProgressPurchasing; with neither set, the when falls through.
            isPurchasing -> {
                val reason = "[HiveIAP] FBCloudGame purchase error: now Purchasing!"
                LoggerImpl.w(reason)
                onPurchaseFail(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, reason))
                return
            }
            isRestoring -> {
                val reason = "[HiveIAP] FBCloudGame purchase error: now Restoring!"
                LoggerImpl.w(reason)
                onPurchaseFail(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring, reason))
                return
            }
        }

        val gameProduct = getProductInfo(marketPid)
        val marketProduct = fbCloudGameProducts[marketPid]
        // All three must hold: a pid that is in the catalog map but unknown to
        // getProductInfo(pid), or the reverse, is still rejected with IAPV4EmptyParamMarketPID.
        if (marketPid.isBlank() || gameProduct == null || marketProduct == null) {
            val reason = "[HiveIAP] FBCloudGame purchase error: need product info for market pid"
            LoggerImpl.wL("$reason: (marketPid: $marketPid, gameProduct: $gameProduct, marketProduct: $marketProduct")
            LoggerImpl.wR(reason)
            onPurchaseFail(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4EmptyParamMarketPID, reason))
            return
        }

        LoggerImpl.i("[HiveIAP] FBCloudGame Purchasing. marketPid: $marketPid")
        // Set only after validation, so a rejected call never blocks a later purchase or restore.
        isPurchasing = true

        // The store gets only the account uuid as a JSON payload; the caller's iapPayload is not
        // sent and is kept only in the receipt.
        val developerPayload = JSONObject().put(
            HiveKeys.KEY_account_uuid,
            HiveLifecycle.account.accountUuid
        ).toString()
        fbCloudGameHelper.purchase(marketPid, developerPayload) { success, error, purchase ->
            val result: ResultAPI
            val receipt: FBCloudGameReceipt?
            if (success == true) {
                if (purchase != null) {
                    // The false flag here differs from the true used for restored receipts.
                    receipt = FBCloudGameReceipt(gameProduct, marketProduct, purchase, iapPayload, false)
                    result = ResultAPI()
                } else {
                    receipt = null
                    val reason = "[HiveIAP] FBCloudGame Purchase success but store sdk error. FBCloudGamePurchase not exist."
                    LoggerImpl.w(reason)
                    result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, reason)
                }
            } else {
                receipt = null
                // Facebook error codes: network failure, user canceled, invalid parameter
                result = when (error?.errorCode) {
                    2581003 -> {
                        val reason = "[HiveIAP] FBCloudGame purchase network failed."
                        LoggerImpl.w(reason)
                        ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4NetworkError, reason)
                    }
                    2581004 -> {
                        val reason = "[HiveIAP] FBCloudGame purchase user canceled."
                        LoggerImpl.d(reason)
                        ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPV4CancelPayment, reason)
                    }
                    2581006 -> {
                        val reason = "[HiveIAP] FBCloudGame purchase invalid param.\nerror: $error"
                        LoggerImpl.w(reason)
                        ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4FailPayment, reason)
                    }
                    else -> {
                        val reason = "[HiveIAP] FBCloudGame purchase failed.\nerror: $error"
                        LoggerImpl.w(reason)
                        ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, reason)
                    }
                }
            }

            // Cleared before the finish callback, so a listener that starts another purchase from
            // inside the callback is not refused as in progress.
            isPurchasing = false
            IAPV4Impl.onPurchaseFinish(result, receipt, listener)
        }
    }

    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.i("[HiveIAP] FBCloudGame restore")

        fun onRestoreFail(error: ResultAPI) {
            IAPV4Impl.onRestoreFinish(error, null, listener)
        }

        when {
            isPurchasing -> {
                val reason = "[HiveIAP] FBCloudGame restore error: now Purchasing!"
                LoggerImpl.e(reason)
                onRestoreFail(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, reason))
                return
            }
            isRestoring -> {
                val reason = "[HiveIAP] FBCloudGame restore error: now Restoring!"
                LoggerImpl.e(reason)
                onRestoreFail(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressRestoring, reason))
                return
            }
            else -> {
                // Only reached when neither flag is set; a refused restore leaves the flags as
                // they were.
                isRestoring = true
            }
        }

        fbCloudGameHelper.getPurchases { isSuccess, error, purchases ->
            val result: ResultAPI
            val receipts: ArrayList<IAPV4.IAPV4Receipt>?
            if (isSuccess) {
                // An empty or null list from a successful query counts as nothing to restore, and
                // the result carries no reason text.
                if (purchases.isNullOrEmpty()) {
                    receipts = null
                    result = ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore)
                } else {
                    receipts = ArrayList()
                    // Unknown purchases are logged and dropped rather than failing the whole
                    // restore; for example, three purchases with one unknown pid give two receipts
                    // and a SUCCESS result with count 2.
                    purchases.forEach { purchase ->
                        val gameProduct = getProductInfo(purchase.productID)
                        val marketProduct = fbCloudGameProducts[purchase.productID]
                        if (gameProduct != null && marketProduct != null) {
                            receipts.add(FBCloudGameReceipt(gameProduct, marketProduct, purchase, null, true))
                        } else {
                            LoggerImpl.e("[HiveIAP] FBCloudGame restored but unknown product: (${purchase.productID}, $gameProduct, $marketProduct)")
                        }
                    }

                    // Reached when every purchase was unknown, which gives the same not-owned code
                    // as an empty list.
                    if (receipts.isEmpty()) {
                        val reason = "[HiveIAP] FBCloudGame restore not owned."
                        LoggerImpl.i(reason)
                        result = ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, reason)
                    } else {
                        val reason = "[HiveIAP] FBCloudGame restore owned. count: ${receipts.size}"
                        LoggerImpl.i(reason)
                        result = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, reason)
                    }
                }
            } else {
                val reason = "[HiveIAP] FBCloudGame restore failed.\n error: $error"
                LoggerImpl.w(reason)
                receipts = null
                result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailToRestore, reason)
            }
            // Cleared on every branch before results are handed on, matching how purchase clears
            // its flag.
            isRestoring = false
            IAPV4Impl.onRestoreFinish(result, receipts, listener)
        }
    }

    override fun transactionFinish(
        marketPid: String,
        listener: IAPV4.IAPV4TransactionFinishListener
    ) {
        LoggerImpl.d("[HiveIAP] GalaxyStore transactionFinish : $marketPid")
        // Not guarded by the busy flags, and the product lookup happens only after the consume
        // call returns, so a consume can go through at the store and still be reported as
        // IAPV4ProductNotExist.
        fbCloudGameHelper.consumePurchase(marketPid) { isSuccess, error, purchase ->
            val receipt: IAPV4.IAPV4Receipt?
            val result: ResultAPI
            val gameProduct = getProductInfo(marketPid)
            val marketProduct = fbCloudGameProducts[marketPid]
            // The checks run in a fixed order: unknown product first, then a missing purchase,
            // then the store's success flag. A known pid with a null purchase gives
            // IAPV4ResponseError even if isSuccess is true.
            if (gameProduct == null || marketProduct == null) {
                LoggerImpl.w("[HiveIAP] FBCloudGame transactionFinish consume failed.")
                receipt = null
                result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ProductNotExist, "[HiveIAP] FBCloudGame transactionFinish consume failed.")
            } else if (purchase == null) {
                LoggerImpl.w("[HiveIAP] FBCloudGame transactionFinish consume failed.")
                receipt = null
                result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, "[HiveIAP] FBCloudGame transactionFinish consume failed.")
            } else {
                if (isSuccess) {
                    receipt = FBCloudGameReceipt(gameProduct, marketProduct, purchase)
                    result = ResultAPI()
                } else {
                    receipt = null
                    val reason = "[HiveIAP] FBCloudGame transactionFinish consume failed.\nerror: $error"
                    LoggerImpl.w(reason)
                    result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, reason)
                }
            }
            // Every branch ends here, and marketPid is passed along even when no receipt was
            // built.
            IAPV4Impl.onTransactionFinish(result, marketPid, receipt, listener)
        }
    }
}
