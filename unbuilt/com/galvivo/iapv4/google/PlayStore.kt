/*
 * Adapts Google Play Billing to the BaseMarketAPI contract as one shared object. marketConnect
 * builds the BillingClient and starts the connection, which BillingSetupListener completes by
 * loading product details. Purchase calls then look up those details, build a developer payload
 * and post the billing flow to the main thread; the result comes back through
 * PurchasesUpdatedHandler into handlePurchase and finishPurchaseTransaction. The isPurchasing and
 * isRestoring flags keep purchases, subscription updates and restores from overlapping, and
 * purchasingState carries the listener of the one purchase in flight until its result is
 * delivered. Restores post runnables that end in dispatchRestore, which rebuilds receipts from
 * owned purchases.
 */
package com.galvivo.iapv4.google

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetailsParams
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4ReceiptGoogle
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.standalone.HiveLifecycle
import kotlin.text.Charsets
import org.json.JSONException
import org.json.JSONObject

/**
 * A Kotlin object, so the client, flags and maps below are one state shared by the whole process.
 */
object PlayStore : BaseMarketAPI() {
    /**
     * Built on the first marketConnect and kept across reconnects; the other methods that touch it
     * expect marketConnect to have run first.
     */
    internal lateinit var billingClient: BillingClient
    internal var isPause: Boolean = false
    /**
     * Set by purchase and purchaseSubscriptionUpdate once a flow is about to launch, and cleared
     * only by finishPurchaseTransaction and onDestroy. While it is true, new purchases and
     * restores are refused with IN_PROGRESS, and purchase updates go to handlePurchase.
     */
    internal var isPurchasing: Boolean = false
    /**
     * Set by restore and restoreSubscription before posting their runnable; cleared on every exit
     * of dispatchRestore, in finishPurchaseTransaction and in onDestroy.
     */
    internal var isRestoring: Boolean = false
    /**
     * Key names of the developer payload JSON built by createDeveloperPayload.
     */
    val JSONTOKEN_VID = HiveKeys.KEY_vid
    val JSONTOKEN_VID_TYPE = HiveKeys.KEY_vid_type
    val JSONTOKEN_UID = HiveKeys.KEY_uid
    val JSONTOKEN_MARKET_CURRENCY = HiveKeys.KEY_market_currency
    val JSONTOKEN_MARKET_PRICE = HiveKeys.KEY_market_price
    val JSONTOKEN_GAME_CURRENCY = HiveKeys.KEY_game_currency
    val JSONTOKEN_GAME_PRICE = HiveKeys.KEY_game_price
    val JSONTOKEN_SERVER_ID = HiveKeys.KEY_server_id
    val JSONTOKEN_ADDITIONAL_INFO = HiveKeys.KEY_additionalInfo
    /**
     * Google product details keyed by market pid. purchase looks products up by pid;
     * dispatchRestore and the acknowledge and consume paths look them up by the purchase's sku or
     * the game product's marketPid.
     */
    internal val playStoreProducts = HashMap<String, PlayStoreProduct>()
    /**
     * Owned purchases keyed by sku. An entry is written when a restore finds a PURCHASED item with
     * known game info, and when a purchase completes as PURCHASED; a later entry for the same sku
     * replaces the earlier one.
     */
    internal val playStoreInventory = HashMap<String, PlayStorePurchase>()
    /**
     * Context of the single purchase in flight; replaced by each launch and set to null once
     * finishPurchaseTransaction has told its listener.
     */
    internal var purchasingState: PurchasingState? = null
    /**
     * Written by BillingSetupListener from isFeatureSupported on each successful setup.
     */
    internal var bSupportSubs: Boolean = false
    internal var bSupportSubsUpdate: Boolean = false

    init {
        LoggerImpl.v(null, "[HiveIAP] create PlayStoreGPBL")
    }

    /**
     * Answers asynchronously: apart from the two early failures below, the listener is called from
     * BillingSetupListener once setup finishes.
     */
    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.v(null, "[HiveIAP] PlayStore marketConnect")
        if (!::billingClient.isInitialized) {
            // enablePendingPurchases lets purchases arrive in PENDING state, which handlePurchase
            // reports as ITEM_PENDING; every purchase update from this client goes to
            // PurchasesUpdatedHandler.
            billingClient = BillingClient.newBuilder(HiveActivity.recentActivity)
                .enablePendingPurchases()
                .setListener(PurchasesUpdatedHandler)
                .build()
        }

        val iapTypeList = ArrayList<IAPV4.IAPV4Type>()
        iapTypeList.add(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE)

        // A market with neither in-app nor subscription pids has nothing to query, so connecting
        // is skipped and a failure is reported with the NETWORK type.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e(null, "[HiveIAP] PlayStore pids is nothing.")
            isInitialized = false
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NETWORK,
                ResultAPI.Code.IAPV4FailMarketConnect,
                "[HiveIAP] PlayStore pids is nothing"), iapTypeList)
            return
        }

        for (pid in market.marketPidList) {
            LoggerImpl.i(null, "[HiveIAP] PlayStore pid : $pid")
        }

        // An exception from startConnection is reported to the listener as NOT_SUPPORTED instead
        // of escaping marketConnect.
        try {
            billingClient.startConnection(BillingSetupListener(listener, iapTypeList))
        } catch (e: Exception) {
            LoggerImpl.w(null, "[HiveIAP] PlayStore Setting Error : $e")
            isInitialized = false
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NOT_SUPPORTED,
                ResultAPI.Code.IAPV4PlayStoreSetupFail,
                "PlayStore Start Setup Error: Billing service unavailable on device."), iapTypeList)
            return
        }

        LoggerImpl.i(null, "[HiveIAP] PlayStore starting setup")
    }

    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.v(null, "[HiveIAP] PlayStore productInfo")
        // Passes a snapshot of every loaded Google product; copying the map values keeps later map
        // changes out of the list handed over.
        internalProductInfo("PlayStore", ArrayList(playStoreProducts.values), listener)
    }

    override fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.v(null, "[HiveIAP] PlayStore productInfo")
        internalSubscriptionProductInfo("PlayStore", ArrayList(playStoreProducts.values), listener)
    }

    /**
     * Synchronized on the object, so the flag checks and the isPurchasing set below run as one
     * step against the other synchronized entry points.
     */
    @Synchronized
    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.v(null, "[HiveIAP] PlayStore purchase")
        if (isPurchasing) {
            val message= "[HiveIAP] PlayStore purchase error: now Purchasing!"
            LoggerImpl.e(null, message)
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS,
                ResultAPI.Code.IAPV4InProgressPurchasing,
                message), null, listener)
            return
        }

        if (isRestoring) {
            val message = "[HiveIAP] PlayStore purchase error: now Restoring!"
            LoggerImpl.e(null, message)
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS,
                ResultAPI.Code.IAPV4InProgressRestoring,
                message), null, listener)
            return
        }

        // Both the game-side product from the base class and the Google details must exist; the
        // Google lookup is tried only when the game product is found.
        val gameProduct = getProductInfo(marketPid)
        var marketProduct: PlayStoreProduct? = null
        if (gameProduct != null) {
            LoggerImpl.i(null, "[HiveIAP] PlayStore purchase marketPid: $marketPid")
            marketProduct = playStoreProducts[marketPid]
        }

        // An empty pid, an unknown game product or missing Google details all end as INVALID_PARAM
        // without touching isPurchasing.
        if (TextUtils.isEmpty(marketPid) || gameProduct == null || marketProduct == null) {
            val message = "[HiveIAP] PlayStore purchase error: need product info for market pid"
            LoggerImpl.w(null, "$message: $marketPid")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM,
                ResultAPI.Code.IAPV4EmptyParamMarketPID,
                message), null, listener)
            return
        }

        LoggerImpl.i(null, "[HiveIAP] PlayStore Purchasing")
        // Set before the flow is posted, so a second call is refused even before the billing
        // screen appears; finishPurchaseTransaction clears it.
        isPurchasing = true

        val developerPayload = createDeveloperPayload(gameProduct, marketProduct, additionalInfo).toString()
        playStoreLaunchPurchaseFlow(marketProduct, null, additionalInfo, developerPayload, listener)
    }

    /**
     * Runs the same checks as purchase, but carries the old pid into the flow. A non-blank old pid
     * launches a subscription replacement; a blank or null one launches a plain purchase.
     */
    @Synchronized
    override fun purchaseSubscriptionUpdate(
        marketPid: String,
        oldMarketPid: String?,
        additionalInfo: String?,
        listener: IAPV4PurchaseListener
    ) {
        LoggerImpl.v(null, "[HiveIAP] PlayStore purchaseSubscriptionUpdate")
        if (isPurchasing) {
            val message = "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Purchasing!"
            LoggerImpl.e(null, message)
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS,
                ResultAPI.Code.IAPV4InProgressPurchasing,
                message), null, listener)
            return
        }

        if (isRestoring) {
            val message = "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Restoring!"
            LoggerImpl.e(null, message)
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS,
                ResultAPI.Code.IAPV4InProgressRestoring,
                message), null, listener)
            return
        }

        val gameProduct = getProductInfo(marketPid)
        var marketProduct: PlayStoreProduct? = null
        if (gameProduct != null) {
            LoggerImpl.i(null, "[HiveIAP] PlayStore purchaseSubscriptionUpdate marketPid: $marketPid")
            marketProduct = playStoreProducts[marketPid]
        }

        val purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
        val purchases = purchasesResult.purchasesList
        // A null marketProduct also covers an unknown game product, since the Google lookup is
        // skipped in that case.
        if (marketProduct == null || gameProduct == null) {
            val message = "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: need product info for market pid"
            LoggerImpl.w(null, "$message: $marketPid")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM,
                ResultAPI.Code.IAPV4EmptyParamMarketPID,
                message), null, listener)
            return
        }

        LoggerImpl.i(null, "[HiveIAP] PlayStore purchaseSubscriptionUpdate")
        isPurchasing = true

        val developerPayload = createDeveloperPayload(gameProduct, marketProduct, additionalInfo).toString()
        playStoreLaunchPurchaseFlow(marketProduct, oldMarketPid, additionalInfo, developerPayload, listener)
    }

    /**
     * Builds the JSON that the purchase paths store in PurchasingState and that is sent with
     * consume and acknowledge requests. The market price is in micros, so 1.99 becomes 1990000. If
     * any put throws, the fields set so far are kept and the partial object is still returned.
     */
    private fun createDeveloperPayload(gameProduct: IAPV4Product, marketProduct: PlayStoreProduct, additionalInfo: String?): JSONObject {
        val developerPayload = JSONObject()

        try {
            val account = HiveLifecycle.getAccount()
            put(developerPayload, JSONTOKEN_VID, account.vid)
            put(developerPayload, JSONTOKEN_VID_TYPE, account.vidType)
            put(developerPayload, JSONTOKEN_UID, account.uid)
            put(developerPayload, JSONTOKEN_MARKET_CURRENCY, marketProduct.priceCurrencyCode)
            put(developerPayload, JSONTOKEN_MARKET_PRICE, marketProduct.priceAmountMicros)
            put(developerPayload, JSONTOKEN_GAME_CURRENCY, gameProduct.currency)
            put(developerPayload, JSONTOKEN_GAME_PRICE, gameProduct.price)
            put(developerPayload, JSONTOKEN_SERVER_ID, Configuration.getServerId())
            put(developerPayload, JSONTOKEN_ADDITIONAL_INFO, additionalInfo)
        } catch (e: Exception) {
            LoggerImpl.w(null, "[HiveIAP] PlayStore developer payload exception: $e")
        }

        LoggerImpl.iL(null, "[HiveIAP] PlayStore developer payload $developerPayload")
        LoggerImpl.iR(null, "[HiveIAP] PlayStore developer payload $developerPayload")
        return developerPayload
    }

    /**
     * Refuses while a purchase or another restore runs; otherwise sets isRestoring and posts
     * RestoreRunnable to the main looper, and the result reaches the listener later.
     */
    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.v(null, "[HiveIAP] PlayStore restore")
        if (isPurchasing) {
            val message = "[HiveIAP] PlayStore restore error: now Purchasing!"
            LoggerImpl.e(null, message)
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS,
                ResultAPI.Code.IAPV4InProgressPurchasing,
                message), null, listener)
            return
        }

        if (isRestoring) {
            val message = "[HiveIAP] PlayStore restore error: now Restoring!"
            LoggerImpl.e(null, message)
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS,
                ResultAPI.Code.IAPV4InProgressRestoring,
                message), null, listener)
            return
        }

        isRestoring = true
        Handler(Looper.getMainLooper()).post(RestoreRunnable(listener))
    }

    /**
     * Uses the same gate as restore, but is synchronized and posts RestoreSubscriptionRunnable.
     */
    @Synchronized
    override fun restoreSubscription(listener: IAPV4RestoreListener) {
        LoggerImpl.v(null, "[HiveIAP] PlayStore restoreSubscription")
        if (isPurchasing) {
            val message = "[HiveIAP] PlayStore restoreSubscription error: now Purchasing!"
            LoggerImpl.e(null, message)
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS,
                ResultAPI.Code.IAPV4InProgressPurchasing,
                message), null, listener)
            return
        }

        if (isRestoring) {
            val message = "[HiveIAP] PlayStore restoreSubscription error: now Restoring!"
            LoggerImpl.e(null, message)
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS,
                ResultAPI.Code.IAPV4InProgressRestoring,
                message), null, listener)
            return
        }

        isRestoring = true
        Handler(Looper.getMainLooper()).post(RestoreSubscriptionRunnable(listener))
    }

    /**
     * Turns a purchase query result into restore receipts. A purchase counts only if it is
     * PURCHASED and its sku is a loaded Google product; it gets a receipt and an inventory entry
     * only if the game side also knows the sku. Example: purchases A (PURCHASED, known), B
     * (PENDING) and C (PURCHASED, unknown sku) give one receipt, for A.
     */
    @Throws(JSONException::class)
    fun dispatchRestore(responseCode: Int, purchases: List<Purchase>, listener: IAPV4RestoreListener) {
        LoggerImpl.d(null, "[HiveIAP] PlayStore Query inventory for Restore finished.")
        // A failed query ends the restore at once with IAPV4FailToRestore, with the code's name in
        // the message.
        if (responseCode != BillingResponseCode.OK) {
            LoggerImpl.w(null, "[HiveIAP] PlayStore Restore Inventory Error : Failed to query inventory: " + displayErrorResponse(responseCode))
            isRestoring = false
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.IAPV4FailToRestore,
                "[HiveIAP] PlayStore inventory error. code-$responseCode, " + displayErrorResponse(responseCode)), null, listener)
            return
        }

        LoggerImpl.i(null, "[HiveIAP] PlayStore Restore Query inventory was successful.")
        val restoredPlayStorePurchaseList = ArrayList<PlayStorePurchase>()
        val restoredPlayStoreReceiptList = ArrayList<IAPV4Receipt>()
        for (purchase in purchases) {
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                val playStoreProduct = playStoreProducts[purchase.sku]
                if (playStoreProduct != null) {
                    val playStorePurchase = PlayStorePurchase(
                        playStoreProduct.type,
                        purchase.originalJson,
                        purchase.signature)

                    restoredPlayStorePurchaseList.add(playStorePurchase)

                    val gameProduct = getProductInfo(playStorePurchase.sku)
                    if (gameProduct != null) {
                        restoredPlayStoreReceiptList.add(IAPV4ReceiptGoogle(gameProduct,
                            playStorePurchase.additionalInfo,
                            playStorePurchase))
                        playStoreInventory[purchase.sku] = playStorePurchase
                    }
                }
            }
        }

        try {
            // The not-owned check counts Google purchases, not receipts. When a sku lacks game
            // product info, the success path can carry fewer receipts than purchases, or none at
            // all.
            if (restoredPlayStorePurchaseList.isEmpty()) {
                LoggerImpl.i(null, "[HiveIAP] PlayStore restore not owned.")
                isRestoring = false
                IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESTORE_NOT_OWNED,
                    ResultAPI.Code.IAPV4NothingToRestore,
                    "[HiveIAP] PlayStore restore not owned"), null, listener)
                return
            }

            LoggerImpl.i(null, "[HiveIAP] PlayStore Restore owned. : " + restoredPlayStorePurchaseList.size)
            // isRestoring is cleared before each callback, so the listener can start a new
            // purchase or restore from inside it.
            isRestoring = false
            IAPV4Impl.onRestoreFinish(ResultAPI(), restoredPlayStoreReceiptList, listener)
        } catch (e: Exception) {
            e.printStackTrace()
            LoggerImpl.w(null, "[HiveIAP] PlayStore Restore Inventory Exception : Failed to query inventory: $e")
            isRestoring = false
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.IAPV4FailToRestore,
                "[HiveIAP] PlayStore restore inventory exception. $e"), null, listener)
            return
        }
    }

    @Synchronized
    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        LoggerImpl.v(null, "[HiveIAP] PlayStore transactionFinish : $marketPid")
        Android.runOnMainThread(TransactionFinishRunnable(marketPid, listener))
    }

    override fun onResume(activity: Activity) {
        super.onResume(activity)
        LoggerImpl.v(null, "[HiveIAP] PlayStore resume")
        isPause = false

        // ResumeDelayRunnable is posted to run 5 seconds later only when a purchase is still in
        // flight at resume.
        if (isPurchasing) {
            Handler(Looper.getMainLooper()).postDelayed(ResumeDelayRunnable, 5000)
        }
    }

    override fun onPause(activity: Activity) {
        LoggerImpl.v(null, "[HiveIAP] PlayStore pause")
        isPause = true
        super.onPause(activity)
    }

    /**
     * Resets both flags so an unfinished purchase or restore does not block the next session, then
     * closes the client only if it is connected.
     */
    override fun onDestroy(activity: Activity) {
        LoggerImpl.v(null, "[HiveIAP] PlayStore destroy")
        isInitialized = false
        isPurchasing = false
        isRestoring = false
        if (billingClient.isReady) {
            billingClient.endConnection()
        }
        super.onDestroy(activity)
    }

    /**
     * Only logs; Play Billing results arrive through PurchasesUpdatedHandler, not through activity
     * results.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        LoggerImpl.v(null, "[HiveIAP] PlayStore onActivityResult: requestCode : $requestCode, resultCode : $resultCode, data : ${data?.toString() ?: "is null"}")
    }

    /**
     * Records the purchase context, derives the account id, then picks a replacement or a plain
     * purchase. Both only post a runnable, so returning normally means the flow was queued; the
     * real outcome arrives through PurchasesUpdatedHandler.
     */
    private fun playStoreLaunchPurchaseFlow(newPlayStoreProduct: PlayStoreProduct, oldMarketPid: String?, additionalInfo: String?, developerPayload: String, listener: IAPV4PurchaseListener) {
        val state = PurchasingState()
        state.newPlayStoreProduct = newPlayStoreProduct
        state.additionalInfo = additionalInfo
        state.developerPayload = developerPayload
        state.purchaseListener = listener

        this.purchasingState = state

        // The account id uses vid, or uid when vid is null, hashed with Crypto.sha1 and read back
        // as a UTF-8 string; it stays null when neither is present.
        var accountVid = HiveLifecycle.getAccount().vid
        if (accountVid == null) {
            accountVid = HiveLifecycle.getAccount().uid
        }

        var accountId: String? = null
        if (accountVid != null) {
            accountId = Crypto.sha1(accountVid.toByteArray(Charsets.UTF_8))?.toString(Charsets.UTF_8)
        }

        try {
            LoggerImpl.i(null, "[HiveIAP] PlayStore launchPurchaseFlow: ${newPlayStoreProduct.productId}")
            if (!oldMarketPid.isNullOrBlank()) {
                purchaseUpgradeDowngrade(newPlayStoreProduct, oldMarketPid, accountId, developerPayload)
            } else {
                purchase(newPlayStoreProduct, accountId, developerPayload)
            }
        } catch (e: Exception) {
            LoggerImpl.w(null, "[HiveIAP] PlayStore launchPurchaseFlow exception: $e")
            finishPurchaseTransaction(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4PlayStoreLaunchPurchaseFlowException,
                    "[HiveIAP] PlayStore launchPurchaseFlow exception: $e"
                ), newPlayStoreProduct, null
            )
        }
    }

    /**
     * Mutable holder for the purchase in flight; its listener is the one finishPurchaseTransaction
     * answers.
     */
    class PurchasingState {
        var newPlayStoreProduct: PlayStoreProduct? = null
        var additionalInfo: String? = null
        var developerPayload: String? = null
        var purchaseListener: IAPV4PurchaseListener? = null
    }

    /**
     * Maps a billing response to a result for the purchase in flight, using the product stored in
     * purchasingState. OK with a PENDING purchase gives ITEM_PENDING, OK with PURCHASED gives
     * success, and OK without a purchase object or any unlisted code gives RESPONSE_FAIL.
     * ITEM_ALREADY_OWNED gives NEED_RESTORE, and USER_CANCELED gives CANCELED.
     */
    fun handlePurchase(responseCode: Int, purchase: Purchase?) {
        LoggerImpl.iL(null, "[HiveIAP] PlayStore onIabPurchaseFinished: $responseCode, purchase: $purchase")
        LoggerImpl.iR(null, "[HiveIAP] PlayStore onIabPurchaseFinished: $responseCode, purchase: ")
        val newPlayStoreProduct = purchasingState?.newPlayStoreProduct
        val resultCode = responseCode
        when (resultCode) {
            BillingResponseCode.OK -> {
                if (purchase != null) {
                    if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                        LoggerImpl.d(null, "[HiveIAP] PlayStore purchase PENDING")
                        finishPurchaseTransaction(ResultAPI(ResultAPI.ITEM_PENDING,
                            ResultAPI.Code.IAPV4PlayStorePending,
                            "[HiveIAP] PlayStoreActivity purchase PENDING"), newPlayStoreProduct, purchase)
                    } else if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        LoggerImpl.d(null, "[HiveIAP] PlayStore purchase successful")
                        finishPurchaseTransaction(ResultAPI(ResultAPI.SUCCESS,
                            ResultAPI.Code.Success,
                            "[HiveIAP] PlayStoreActivity purchase successful"), newPlayStoreProduct, purchase)
                    }
                } else {
                    LoggerImpl.d(null, "[HiveIAP] PlayStore purchase object is empty")
                    finishPurchaseTransaction(ResultAPI(ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4FailPayment,
                        "[HiveIAP] PlayStore purchase object is empty"), newPlayStoreProduct, purchase)
                }
            }
            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                LoggerImpl.d(null, "[HiveIAP] PlayStore purchase BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED")
                finishPurchaseTransaction(ResultAPI(ResultAPI.NEED_RESTORE,
                    ResultAPI.Code.IAPV4NeedRestore,
                    "[HiveIAP] PlayStore need restore"), newPlayStoreProduct, purchase)
            }
            BillingResponseCode.USER_CANCELED -> {
                LoggerImpl.d(null, "[HiveIAP] PlayStore purchase user canceled")
                finishPurchaseTransaction(ResultAPI(ResultAPI.CANCELED,
                    ResultAPI.Code.IAPV4CancelPayment,
                    "[HiveIAP] PlayStore user canceled"), newPlayStoreProduct, purchase)
            }
            else -> {
                LoggerImpl.d(null, "[HiveIAP] PlayStore purchase failed: $responseCode")
                finishPurchaseTransaction(ResultAPI(ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4FailPayment,
                    "[HiveIAP] PlayStore purchase failed: code-$responseCode, "), newPlayStoreProduct, purchase)
            }
        }
    }

    /**
     * Consumes an in-app purchase so it can be bought again. It returns without calling the
     * listener when either the game or the Google product for the sku is missing; otherwise
     * ConsumeResponse answers asynchronously.
     */
    fun consumePurchase(
        playStorePurchase: PlayStorePurchase,
        receipt: IAPV4ReceiptGoogle,
        listener: IAPV4.IAPV4TransactionFinishListener
    ) {
        val sku = playStorePurchase.sku
        val product = getProductInfo(sku) ?: return
        val playStoreProduct = playStoreProducts[product.marketPid] ?: return
        val developerPayload = createDeveloperPayload(product, playStoreProduct, null)
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(playStorePurchase.getPurchaseToken())
            .setDeveloperPayload(developerPayload.toString())
            .build()

        val consumeResponseListener = ConsumeResponse(product, playStorePurchase, receipt, listener)
        billingClient.consumeAsync(consumeParams, consumeResponseListener)
    }

    /**
     * @brief PlayStore 구매를 Acknowledge 하는 함수입니다.
     */
    fun acknowledgePurchase(playStorePurchase: PlayStorePurchase,
                            receipt: IAPV4ReceiptGoogle,
                            listener: IAPV4TransactionFinishListener) {
        val sku = playStorePurchase.sku
        val product = getProductInfo(sku) //CP 정보
        product ?: return
        val playStoreProduct = playStoreProducts[product.marketPid] //Google 정보
        playStoreProduct ?: return
        val developerPayload = createDeveloperPayload(product, playStoreProduct, null)
        // A purchase already acknowledged keeps its own stored payload; otherwise a fresh payload
        // is built from the current account and prices.
        val ack = AcknowledgePurchaseParams.newBuilder()
            .setDeveloperPayload(if(playStorePurchase.isAcknowledged) playStorePurchase.developerPayload else developerPayload.toString())
            .setPurchaseToken(playStorePurchase.purchaseToken)
            .build()

        val ackListener = AcknowledgeResponse(product, playStorePurchase, receipt, listener)
        billingClient.acknowledgePurchase(ack, ackListener)
    }


    /**
     * A receipt is made only for a successful result whose purchase is PURCHASED and whose sku has
     * game info, so PENDING or failed results reach the listener with a null receipt.
     */
    @Synchronized
    private fun finishPurchaseTransaction(result: ResultAPI, playStoreProduct: PlayStoreProduct?, purchase: Purchase?) {
        try {
            LoggerImpl.dL(null, "[HiveIAP] PlayStore finish purchase transaction: $result\n    PlayStorePurchase : $purchase")
            LoggerImpl.dR(null, "[HiveIAP] PlayStore finish purchase transaction: $result\n    PlayStorePurchase : ")

            var receipt: IAPV4ReceiptGoogle? = null

            // purchasingState must still be set, so a second result arriving after the first has
            // been delivered yields no receipt.
            if (result.isSuccess && playStoreProduct != null && purchase != null && purchasingState != null) {
                val playStorePurchase = PlayStorePurchase(
                    playStoreProduct.type,
                    purchase.originalJson,
                    purchase.signature)

                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    playStoreInventory[playStorePurchase.sku] = playStorePurchase
                    val product = getProductInfo(playStorePurchase.sku)
                    if (product != null) {
                        receipt = IAPV4ReceiptGoogle(product,
                            playStorePurchase.additionalInfo,
                            playStorePurchase)
                    }
                }

            }
            // Flags are cleared before the callback so the listener may start another purchase
            // from it. The listener is read from purchasingState before that state is dropped.
            isPurchasing = false
            isRestoring = false

            IAPV4Impl.onPurchaseFinish(result,
                receipt,
                purchasingState?.purchaseListener)

            purchasingState = null
        } finally {
        }
    }

    /**
     * Queries INAPP details for a copy of the pids; the answer goes asynchronously to
     * ConsumableSkuDetailsResponse, which is given the caller's listener.
     */
    fun getConsumableProducts(skuList: ArrayList<String>, listener: IAPV4MarketInfoListener) {
        val iapTypeList = ArrayList<IAPV4.IAPV4Type>().apply {
            add(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE)
        }

        val inappSkuList = ArrayList<String>(skuList)
        val params = SkuDetailsParams.newBuilder()
        val responseListener =
            ConsumableSkuDetailsResponse(listener, iapTypeList)
        params.setSkusList(inappSkuList).setType(BillingClient.SkuType.INAPP)
        billingClient.querySkuDetailsAsync(params.build(), responseListener)
    }

    /**
     * Does the same as getConsumableProducts but for SUBS, answered by
     * SubscriptionSkuDetailsResponse; an empty pid list still issues the query.
     */
    fun getSubscriptionProducts(skuList: ArrayList<String>, listener: IAPV4MarketInfoListener) {
        val iapTypeList = ArrayList<IAPV4.IAPV4Type>().apply {
            add(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE)
        }

        val subsSkuList = ArrayList<String>(skuList)
        val params = SkuDetailsParams.newBuilder()
        val responseListener =
            SubscriptionSkuDetailsResponse(listener, iapTypeList)
        params.setSkusList(subsSkuList).setType(BillingClient.SkuType.SUBS)
        billingClient.querySkuDetailsAsync(params.build(), responseListener)

    }

    /**
     * Builds the flow from the loaded SkuDetails and the hashed account id, then posts
     * PurchaseRunnable to the main looper; nothing is posted when the product or its details are
     * null.
     */
    private fun purchase(playStoreProduct: PlayStoreProduct?, accountId: String?, developerPayload: String) {
        playStoreProduct ?: return

        playStoreProduct.skuDetails?.let { skuDetails ->
            val purchase = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .setAccountId(accountId).build()
            val runnable = PurchaseRunnable(purchase)
            Handler(Looper.getMainLooper()).post(runnable)
        }
    }

    /**
     * IMMEDIATE_WITH_TIME_PRORATION replaces the old subscription at once and credits its unused
     * time toward the new one.
     */
    internal fun purchaseUpgradeDowngrade(playStoreProduct: PlayStoreProduct?, oldSku: String, accountId: String?, developerPayload: String) {
        playStoreProduct ?: return

        playStoreProduct.skuDetails?.let { skuDetails ->
            val purchase = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .setAccountId(accountId)
                .setOldSku(oldSku)
                .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
                .build()

            val runnable = UpgradeDowngradeRunnable(purchase)
            Handler(Looper.getMainLooper()).post(runnable)
        }
    }

    /**
     * Turns a BillingResponseCode value into its name for messages; for example, 7 gives
     * ITEM_ALREADY_OWNED. An unknown code gives an empty string, and every call also writes a
     * debug log line.
     */
    internal fun displayErrorResponse(code: Int) : String{
        val responseCode : String = when(code){
            -1 -> "SERVICE_DISCONNECTED"
            0 -> "OK"
            1 -> "USER_CANCELED"
            2 -> "SERVICE_UNAVAILABLE"
            3 -> "BILLING_UNAVAILABLE"
            4 -> "ITEM_UNAVAILABLE"
            5 -> "DEVELOPER_ERROR"
            6 -> "ERROR"
            7 -> "ITEM_ALREADY_OWNED"
            8 -> "ITEM_NOT_OWNED"
            -2 -> "FEATURE_NOT_SUPPORTED"
            -3 -> "SERVICE_TIMEOUT"
            else -> ""
        }
        Log.d("Log", "ResponseCode : $responseCode")
        return responseCode
    }
}
