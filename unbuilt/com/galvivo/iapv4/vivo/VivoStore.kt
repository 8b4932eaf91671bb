/*
 * Connects the purchase layer to the Vivo union SDK as one shared market object: it reports market
 * availability, starts payments, restores and finishes transactions, and recovers orders the SDK
 * reports as missed. A purchase builds an order JSON, has IAPV4Network sign it, saves the product
 * JSON under the order number, pays through VivoUnionSDK.payV2 and, on success, stores a
 * TransactionInfo entry that transactionFinish later reports complete and removes. Missed orders
 * arrive in missOrderEventHandler, which turns saved product entries back into transactions, and
 * restore waits for them before reading TransactionInfo. The isPurchasing and isRestoring flags
 * are shared by every entry point and keep purchase and restore from overlapping. marketConnect
 * must run first, since it creates vivoStoreHelper and registers the missed-order handler.
 */
package com.galvivo.iapv4.vivo

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitializer
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.PropertyManager
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.HiveActivity
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.iapv4.IAPV4Impl.TransactionInfo
import com.galvivo.iapv4.IAPV4Network
import com.galvivo.standalone.HiveLifecycle
import com.vivo.unionsdk.open.MissOrderEventHandler
import com.vivo.unionsdk.open.OrderResultInfo
import com.vivo.unionsdk.open.VivoPayInfo
import com.vivo.unionsdk.open.VivoUnionSDK
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

object VivoStore : BaseMarketAPI() {
    /**
     * Name of the PropertyManager store that maps each cpOrderNumber to the product JSON saved
     * just before payment; saveVivoPurchaseConfig writes entries and missOrderEventHandler reads
     * them to rebuild a missed order.
     */
    private const val VIVO_PURCHASE_CONFIG = "vivopurchaseconfig.dat"
    /**
     * Raised by restore and cleared in the delayed check, in finishRestoreTransaction or in
     * transactionFinish; while it is true, purchase and restore both answer IN_PROGRESS.
     */
    private var isRestoring = false
    /**
     * Raised once internalPurchase has found a product, then cleared on each failure path, after
     * the payV2 callback and in transactionFinish; onResume skips the missed-order query while it
     * is true.
     */
    internal var isPurchasing = false
    /**
     * Assigned in marketConnect; reading an unset lateinit property throws, so purchase,
     * transactionFinish and the missed-order handler rely on marketConnect having run.
     */
    internal lateinit var vivoStoreHelper: VivoStoreHelper

    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.d("[HiveIAP] VivoStore marketConnect")

        // A new helper and a new handler registration are made on every call, so reconnecting
        // replaces the helper used by later purchases.
        vivoStoreHelper = VivoStoreHelper()
        VivoUnionSDK.registerMissOrderEventHandler(
            HiveCoreInitializer.initContext, missOrderEventHandler
        )

        // All three outcomes below report this same one-entry list; only the ResultAPI differs.
        val marketIds: MutableList<IAPV4Type> = mutableListOf()
        marketIds.add(IAPV4Type.VIVO_APPSTORE)

        // SDK availability is checked first, so an unsupported device gets NOT_SUPPORTED even when
        // product ids are configured.
        if (vivoStoreHelper.checkVivoSDKAvailable().not()) {
            LoggerImpl.e("[HiveIAP] VivoStore checkVivoSDKAvailable is false.")
            isInitialized = false
            listener.onIAPV4MarketInfo(
                ResultAPI(
                    ResultAPI.NOT_SUPPORTED,
                    Code.IAPV4NotSupportedMarket,
                    "(VivoStore initialize not supported market)"
                ),
                marketIds
            )
        } else if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            // Having neither consumable nor subscription pids counts as a failed connection; one
            // non-empty list is enough to continue.
            LoggerImpl.e("[HiveIAP] VivoStore pids is nothing.")
            isInitialized = false
            listener.onIAPV4MarketInfo(
                ResultAPI(
                    ResultAPI.NETWORK,
                    Code.IAPV4FailMarketConnect,
                    "(VivoStore pids is nothing)"
                ),
                marketIds
            )
        } else {
            // Only the consumable pids are logged; subscription pids are not listed here.
            market.marketPidList.forEach {
                LoggerImpl.i(
                    message = "[HiveIAP] VivoStore pid : $it"
                )
            }
            // isInitialized gates the missed-order query in onResume, and it becomes true only on
            // this branch.
            isInitialized = true
            listener.onIAPV4MarketInfo(
                ResultAPI(),
                marketIds
            )
        }
    }

    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] VivoStore getProductInfo")
        // Product details are built by the shared base routine from the configured pids, with an
        // empty list passed in.
        internalProductInfo(
            "VivoStore",
            arrayListOf(),
            listener
        )
        // Asks the SDK for orders it holds as missed; the answer arrives asynchronously in
        // missOrderEventHandler, which may add transactions that restore or transactionFinish
        // later pick up.
        VivoUnionSDK.queryMissOrderResult(Configuration.getChinaMarketVivoOpenId())
    }

    override fun purchase(
        marketPid: String,
        iapPayload: String?,
        listener: IAPV4PurchaseListener
    ) {
        // An open purchase is checked before an open restore, so when both flags are set the
        // caller gets the purchasing code.
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] VivoStore purchase error: now Purchasing!")
            val resultAPI = ResultAPI(
                ResultAPI.IN_PROGRESS,
                Code.IAPV4InProgressPurchasing,
                "(VivoStore purchase error: now Purchasing!)"
            )
            // Rejected calls get a null receipt and leave both flags untouched.
            IAPV4Impl.onPurchaseFinish(resultAPI, null, listener)
        } else if (isRestoring) {
            LoggerImpl.e("[HiveIAP] VivoStore purchase error: now Restoring!")
            val resultAPI = ResultAPI(
                ResultAPI.IN_PROGRESS,
                Code.IAPV4InProgressRestoring,
                "(VivoStore purchase error: now Restoring!)"
            )
            IAPV4Impl.onPurchaseFinish(resultAPI, null, listener)
        } else {
            LoggerImpl.d("[HiveIAP] VivoStore purchase")
            // The purchasing flag is raised inside internalPurchase, and only after a product has
            // been found.
            internalPurchase(marketPid, iapPayload, listener)
        }
    }

    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] VivoStore restore")
        // Same two checks as purchase, in the same order, but reported through onRestoreFinish.
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] VivoStore restore error: now Purchasing!")
            val resultAPI = ResultAPI(
                ResultAPI.IN_PROGRESS,
                Code.IAPV4InProgressPurchasing,
                "(VivoStore restore error: now Purchasing!)"
            )
            IAPV4Impl.onRestoreFinish(resultAPI, null, listener)
        } else if (isRestoring) {
            LoggerImpl.e("[HiveIAP] VivoStore restore error: now Restoring!")
            val resultAPI = ResultAPI(
                ResultAPI.IN_PROGRESS,
                Code.IAPV4InProgressRestoring,
                "(VivoStore restore error: now Restoring!)"
            )
            IAPV4Impl.onRestoreFinish(resultAPI, null, listener)
        } else {
            // The restore flag is raised before the query, so calls made while it runs are
            // rejected as in progress.
            isRestoring = true
            VivoUnionSDK.queryMissOrderResult(Configuration.getChinaMarketVivoOpenId())
            // The queried missed orders are handled on their own schedule; this 2000 ms wait gives
            // missOrderEventHandler time to add transactions before the list is read, and any that
            // arrive later are not part of this restore.
            Handler(Looper.getMainLooper()).postDelayed({
                val transactionList = TransactionInfo.get()
                // The restore flag stays raised only when at least one store transaction exists.
                // It is cleared again in finishRestoreTransaction or transactionFinish.
                isRestoring = transactionList.any { it.marketId == IAPV4Type.VIVO_APPSTORE.value }
                if (isRestoring) {
                    finishRestoreTransaction(listener)
                } else {
                    LoggerImpl.i("[HiveIAP] VivoStore restore transaction is nothing")
                    val resultAPI = ResultAPI(
                        ResultAPI.RESTORE_NOT_OWNED,
                        Code.IAPV4NothingToRestore,
                        "(VivoStore RESTORE_NOT_OWNED)"
                    )
                    // On this branch the flag is already false, so nothing else needs resetting
                    // before RESTORE_NOT_OWNED is reported.
                    IAPV4Impl.onRestoreFinish(resultAPI, null, listener)
                }
            }, 2000L)
        }
    }

    /**
     * 결제 요청
     */
    private fun internalPurchase(
        marketPid: String,
        iapPayload: String?,
        listener: IAPV4PurchaseListener
    ) {
        // Looks the pid up among products known to the base class; a null result, like a blank
        // pid, sends the call to the INVALID_PARAM branch at the end.
        val productInfo = getProductInfo(marketPid)
        LoggerImpl.i("[HiveIAP] VivoStore purchase marketPid: $marketPid")
        if (marketPid.isBlank().not() && productInfo != null) {
            // From here on each exit must lower this flag again, which the JSON failure, the
            // signature failure and the payV2 callback each do.
            isPurchasing = true
            val vivoAppId = Configuration.getChinaMarketVivoAppId()
            // A random UUID is the order number; it keys the saved product entry, and the
            // missed-order handler looks that entry up by the cpOrderNumber the SDK reports.
            val cpOrderNumber = UUID.randomUUID().toString()
            // The price becomes a whole number of hundredths: a price of 12.5 gives 1250.0, which
            // rounds to 1250 and is sent as the string "1250".
            val orderAmount = Math.round(productInfo.price * 100).toInt().toString()
            val notifyUrl = UrlManager.ChinaMarketCallbackUrl.vivo
            val productName = productInfo.title
            val productDesc = productInfo.description

            // This JSON is only the input for the signature request; the same values are passed
            // again, one by one, to createPayInfo below.
            val orderData = JSONObject()
            try {
                orderData.put("appid", Configuration.getAppId())
                orderData.put("vivo_app_id", vivoAppId)
                orderData.put("cp_order_number", cpOrderNumber)
                orderData.put("order_amount", orderAmount)
                orderData.put("product_name", productName)
                orderData.put("product_desc", productDesc)
                orderData.put("notify_url", notifyUrl)
                // ext_info carries the market pid, the same value given to createPayInfo as its
                // pid argument.
                orderData.put("ext_info", marketPid)
            } catch (e: JSONException) {
                // Failing to build the order data ends the purchase as RESPONSE_FAIL and lowers
                // the flag before returning, so no signature request is sent.
                e.printStackTrace()
                val resultAPI = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    Code.IAPV4FailPayment,
                    "(VivoStore purchase error: fail create signature data)"
                )
                IAPV4Impl.onPurchaseFinish(resultAPI, null, listener)
                isPurchasing = false
                return
            }

            // The signature arrives in a callback; a null or empty value ends the purchase,
            // otherwise it is the last input createPayInfo needs.
            IAPV4Network.signature(IAPV4Network.REQUEST_NETWORK_API.REQUEST_SIGNATURE, orderData) { signature: String? ->
                if (signature.isNullOrEmpty()) {
                    val resultAPI = ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        Code.IAPV4FailPayment,
                        "(VivoStore purchase error: fail create payInfo)"
                    )
                    IAPV4Impl.onPurchaseFinish(resultAPI, null, listener)
                    isPurchasing = false
                } else {
                    // Argument order must match the parameters of createPayInfo; the amount is the
                    // hundredths string built above.
                    val payInfo: VivoPayInfo = vivoStoreHelper.createPayInfo(
                        vivoAppId,
                        cpOrderNumber,
                        productName,
                        productDesc,
                        orderAmount,
                        notifyUrl,
                        marketPid,
                        signature
                    )
                    LoggerImpl.i("[HiveIAP] VivoStore purchase signature $signature")
                    LoggerImpl.i("[HiveIAP] VivoStore purchase payInfo $payInfo")

                    //vivo에서 queryMissOrder 를 수행 했을 때 주문 상품 정보를 찾기 위해 저장
                    saveVivoPurchaseConfig(cpOrderNumber, productInfo.toJSON().toString())
                    // Payment is shown over whichever activity is most recent when the signature
                    // callback runs.
                    val recentActivity = HiveActivity.getRecentActivity()
                    VivoUnionSDK.payV2(
                        recentActivity, payInfo
                    ) { resultCode, orderResultInfo ->
                        val resultAPI: ResultAPI
                        // Stays null except on success, so a cancelled or failed payment reaches
                        // the listener without a receipt.
                        var receipt: VivoStoreReceipt? = null
                        when (resultCode) {
                            // Only result code 0 counts as paid; -1 maps to a cancel, while -100
                            // and every other code map to IAPV4FailPayment and differ only in
                            // whether the saved product entry is kept.
                            0 -> {
                                LoggerImpl.i("[HiveIAP] VivoStore purchase onSuccess")
                                // A JSONException here is only printed, so a partly filled object
                                // still becomes the receipt.
                                val purchaseData = JSONObject()
                                try {
                                    purchaseData.put(
                                        HiveKeys.KEY_transNo, orderResultInfo.transNo
                                    )
                                    val uid: String? = HiveLifecycle.getAccount().uid
                                    // The account uid and vid are added only when present and not
                                    // blank, so the receipt may lack them.
                                    if (uid.isNullOrBlank().not()) {
                                        purchaseData.put(
                                            HiveKeys.KEY_uid, HiveLifecycle.getAccount().uid
                                        )
                                    }
                                    val vid: String? = HiveLifecycle.getAccount().vid
                                    if (vid.isNullOrBlank().not()) {
                                        purchaseData.put(
                                            HiveKeys.KEY_vid, HiveLifecycle.getAccount().vid
                                        )
                                    }
                                    purchaseData.put(HiveKeys.KEY_productId, marketPid)
                                    purchaseData.put(
                                        HiveKeys.KEY_cpOrderNumber, orderResultInfo.cpOrderNumber
                                    )
                                    purchaseData.put(
                                        HiveKeys.KEY_productPrice, orderAmount
                                    )
                                    // A direct payment is marked is_reorder false;
                                    // missOrderEventHandler writes true, and transactionFinish
                                    // passes the parsed flag on to reportOrderComplete.
                                    purchaseData.put(HiveKeys.KEY_is_reorder, false)
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }

                                val purchaseInfo =
                                    VivoStorePurchaseInfo(purchaseData.toString())
                                // The transaction stays in TransactionInfo until transactionFinish
                                // removes it, and its receipt is the JSON that restore and
                                // transactionFinish parse again later.
                                TransactionInfo
                                    .Transaction(
                                        IAPV4Type.VIVO_APPSTORE.value,
                                        marketPid
                                    )
                                    .apply {
                                        this.serverId = Configuration.getServerId()
                                        this.iapPayload = iapPayload
                                        this.purchaseVid = purchaseInfo.vid
                                        this.receipt = purchaseInfo.originalJson
                                    }
                                    .also { TransactionInfo.add(it) }
                                // This receipt uses the four-argument constructor with false,
                                // unlike the restore and finish receipts built from stored
                                // transactions.
                                receipt = VivoStoreReceipt(
                                    productInfo,
                                    purchaseInfo,
                                    iapPayload,
                                    false
                                )
                                resultAPI = ResultAPI()
                                LoggerImpl.i("[HiveIAP] VivoStore purchase onSuccess transNo ${orderResultInfo.transNo}")
                                LoggerImpl.i("[HiveIAP] VivoStore purchase onSuccess orderResultInfo $orderResultInfo")
                            }

                            -1 -> {
                                resultAPI = ResultAPI(
                                    ResultAPI.CANCELED,
                                    Code.IAPV4CancelPayment,
                                    "(VivoStore resultCode:$resultCode)"
                                )
                            }

                            -100 -> {
                                resultAPI = ResultAPI(
                                    ResultAPI.RESPONSE_FAIL,
                                    Code.IAPV4FailPayment,
                                    "(VivoStore resultCode:$resultCode)"
                                )
                            }

                            else -> {
                                resultAPI = ResultAPI(
                                    ResultAPI.RESPONSE_FAIL,
                                    Code.IAPV4FailPayment,
                                    "(VivoStore resultCode:$resultCode)"
                                )
                            }
                        }
                        // The listener is told before the cleanup below and before isPurchasing is
                        // lowered.
                        IAPV4Impl.onPurchaseFinish(resultAPI, receipt, listener)
                        // The saved product entry is dropped after the listener has been told,
                        // except on success, where transactionFinish drops it, and on -100, whose
                        // order may still come back as a missed order.
                        if (resultCode != 0 && resultCode != -100) {
                            removeVivoPurchaseConfig(cpOrderNumber)
                        }
                        // Lowered after every payV2 result, whatever the code.
                        isPurchasing = false
                    }
                }
            }

            // These logs run right after the signature request is sent, before its callback has
            // run.
            LoggerImpl.i(
                message = "[HiveIAP] VivoStore purchase productName: ${productInfo.title}"
            )
            LoggerImpl.i(
                message = "[HiveIAP] VivoStore purchase productDesc: ${productInfo.description}"
            )
            LoggerImpl.i(
                message = "[HiveIAP] VivoStore purchase callbackUrl: ${UrlManager.ChinaMarketCallbackUrl.vivo}"
            )
        } else {
            // Reached for a blank pid or an unknown product; isPurchasing was never raised on this
            // path.
            LoggerImpl.w(
                "[HiveIAP] VivoStore purchase error: need product info for market pid: $marketPid"
            )
            val resultAPI = ResultAPI(
                ResultAPI.INVALID_PARAM,
                Code.IAPV4EmptyParamMarketPID,
                "(VivoStore purchase error: need product info for market pid)"
            )
            IAPV4Impl.onPurchaseFinish(resultAPI, null, listener)
        }
    }

    /**
     * 복원 요청
     */
    private fun finishRestoreTransaction(restoreListener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] VivoStore finish restore transaction")

        // Receipts are built only from stored transactions of this market; transactions of other
        // markets are passed over.
        val receipts: MutableList<VivoStoreReceipt> = mutableListOf()
        val transactionList = TransactionInfo.get()
        transactionList.forEach {
            if (it.marketId == IAPV4Type.VIVO_APPSTORE.value) {
                // A receipt that fails to parse is logged and skipped; the transaction itself is
                // not removed here.
                val purchaseInfo = try {
                    VivoStorePurchaseInfo(it.receipt)
                } catch (e: Exception) {
                    LoggerImpl.w(
                        message = "[HiveIAP] VivoStore invalid response data: $e"
                    )
                    null
                }

                // A pid no longer among the known products also causes the transaction to be
                // skipped.
                val productInfo = getProductInfo(it.marketPid)
                if (productInfo != null && purchaseInfo != null) {
                    val receipt = VivoStoreReceipt(
                        productInfo,
                        purchaseInfo,
                        it.iapPayload.orEmpty()
                    )
                    receipts.add(receipt)
                } else {
                    LoggerImpl.w(
                        message = "[HiveIAP] VivoStore invalid response data"
                    )
                }
            }
        }
        // Even when transactions existed, all of them may have been skipped, which is reported as
        // RESTORE_NOT_OWNED rather than as an error.
        if (receipts.isEmpty()) {
            LoggerImpl.i(
                message = "[HiveIAP] VivoStore restore not owned."
            )
            isRestoring = false
            val resultAPI = ResultAPI(
                ResultAPI.RESTORE_NOT_OWNED,
                Code.IAPV4NothingToRestore,
                "(VivoStore restore not owned)"
            )
            IAPV4Impl.onRestoreFinish(
                resultAPI, null, restoreListener
            )
        } else {
            // Both branches lower the flag before notifying the listener; the transactions stay
            // stored until transactionFinish runs for each pid.
            isRestoring = false
            LoggerImpl.i(
                message = "[HiveIAP] VivoStore restore success: ${receipts.size}"
            )
            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.SUCCESS,
                    Code.Success,
                    "[HiveIAP] VivoStore restore success: ${receipts.size}"
                ),
                receipts,
                restoreListener
            )
        }
    }

    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] VivoStore transactionFinish : $marketPid")
        var resultAPI: ResultAPI
        var receipt: VivoStoreReceipt? = null
        // One transaction is fetched per market and pid, so each call finishes a single stored
        // purchase for that pid.
        val transaction = TransactionInfo.get(IAPV4Type.VIVO_APPSTORE.value, marketPid)
        if (transaction != null) {
            val purchaseInfo = try {
                // The completion report and the removal of the saved product entry run only when
                // the receipt parses; on an exception both are skipped, yet the transaction is
                // still removed below.
                VivoStorePurchaseInfo(transaction.receipt).also { info ->
                    vivoStoreHelper.reportOrderComplete(info.transNo, info.isReOrder)
                    removeVivoPurchaseConfig(info.cpOrderNumber)
                }
            } catch (e: Exception) {
                LoggerImpl.w(
                    message = "[HiveIAP] VivoStore invalid transaction data: $e"
                )
                null
            }
            val productInfo = getProductInfo(transaction.marketPid)
            // A missing product or an unparsable receipt gives RESPONSE_FAIL with no receipt,
            // although the transaction is dropped all the same.
            if (productInfo != null && purchaseInfo != null) {
                LoggerImpl.dL(
                    message = "[HiveIAP] VivoStore transaction consume : $transaction"
                )
                LoggerImpl.dR(
                    message = "[HiveIAP] VivoStore transaction consume : ${transaction.marketPid}"
                )
                resultAPI = ResultAPI()
                receipt = VivoStoreReceipt(
                    productInfo,
                    purchaseInfo,
                    transaction.iapPayload.orEmpty()
                )
            } else {
                LoggerImpl.w(
                    message = "[HiveIAP] VivoStore invalid transaction data"
                )
                resultAPI = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    Code.IAPV4ResponseError,
                    "(VivoStore invalid response data)"
                )
            }
            // Removal happens whether or not the receipt was valid.
            TransactionInfo.remove(transaction)
        } else {
            LoggerImpl.w(
                message = "[HiveIAP] VivoStore transactionFinish consume - not owned purchase item : $marketPid"
            )
            resultAPI = ResultAPI(
                ResultAPI.RESPONSE_FAIL,
                Code.IAPV4ResponseError,
                "(VivoStore transactionFinish - not owned purchase item : $marketPid)"
            )
        }
        // Both flags are cleared on every path, including when no transaction exists for the pid.
        isPurchasing = false
        isRestoring = false
        IAPV4Impl.onTransactionFinish(
            resultAPI,
            marketPid,
            receipt,
            listener
        )
    }


    /**
     * Receives the answer to queryMissOrderResult, which getProductInfo, restore and onResume
     * trigger; for each order it either rebuilds a transaction from the saved product entry or,
     * with no entry, reports the order complete to the SDK.
     */
    private val missOrderEventHandler: MissOrderEventHandler =
        MissOrderEventHandler { orderResultInfos ->
            if (orderResultInfos.isNullOrEmpty()) {
                return@MissOrderEventHandler
            }
            LoggerImpl.d("[HiveIAP] VivoStore missOrdmissOrdererEventHandler list : $orderResultInfos")
            LoggerImpl.d("[HiveIAP] VivoStore missOrderEventHandler list size : ${orderResultInfos.size}")
            // Entries that are not OrderResultInfo are skipped.
            for (orderResultInfo in orderResultInfos.filterIsInstance<OrderResultInfo>()) {
                LoggerImpl.i("[HiveIAP] VivoStore MissOrderEventHandler cpOrderNumber ${orderResultInfo.cpOrderNumber}")
                val cpOrderNumber = orderResultInfo.cpOrderNumber
                // The entry was saved by internalPurchase under the same order number, so only
                // orders whose entry is still in this store can be rebuilt.
                val productJsonString =
                    PropertyManager.getInstance(VIVO_PURCHASE_CONFIG).get(orderResultInfo.cpOrderNumber)
                try {
                    // A null or empty entry goes to the else branch, which reports the order
                    // complete without creating a transaction.
                    if (productJsonString.isNullOrEmpty().not()) {
                        LoggerImpl.d("[HiveIAP] VivoStore missOrderEventHandler product is not null.")

                        // A missing marketPid or price reads as an empty string; an empty pid
                        // still creates a transaction, with no productId in its receipt.
                        val product = JSONObject(productJsonString)
                        val marketPid = product.optString("marketPid")
                        val price = product.optString("price")

                        // Only a stored transaction with the same pid and a matching non-empty
                        // order number stops this order; a different order number falls through
                        // and adds another transaction.
                        if (TransactionInfo.isContains(
                                IAPV4Type.VIVO_APPSTORE.value,
                                marketPid
                            )
                        ) {
                            LoggerImpl.d("[HiveIAP] VivoStore missOrderEventHandler product has transaction, marketPid : $marketPid")

                            // 이미 Transaction이 있는 경우는 체크해서 cpOrderNumber가 동일하게 있을 경우에는 더이상 처리하지 않는다.
                            TransactionInfo.get(
                                IAPV4Type.VIVO_APPSTORE.value,
                                marketPid
                            )?.let {
                                LoggerImpl.d("[HiveIAP] VivoStore missOrderEventHandler product has transaction")
                                // The stored receipt is parsed to compare its order number with
                                // the one the SDK reported.
                                val purchaseInfo = VivoStorePurchaseInfo(it.receipt)
                                // A stored transaction with the same order number means this order
                                // is already recorded, so only the saved entry is dropped and the
                                // next order is handled.
                                if (purchaseInfo.cpOrderNumber.isNotEmpty() && purchaseInfo.cpOrderNumber == orderResultInfo.cpOrderNumber) {
                                    LoggerImpl.d("[HiveIAP] VivoStore missOrderEventHandler product has transaction and cpOrderNumber exist ${purchaseInfo.cpOrderNumber}")
                                    removeVivoPurchaseConfig(cpOrderNumber)

                                    continue
                                }
                            } ?: run {
                                LoggerImpl.d("[HiveIAP] VivoStore missOrderEventHandler product has no transaction")
                            }
                        }


                        // The rebuilt receipt has no uid or vid, is marked is_reorder true, and
                        // takes its price from the saved product JSON instead of the hundredths
                        // amount sent to the SDK.
                        val purchaseData = JSONObject()
                        try {
                            purchaseData.put(
                                HiveKeys.KEY_transNo, orderResultInfo.transNo
                            )
                            if (marketPid.isNotEmpty()) {
                                purchaseData.put(HiveKeys.KEY_productId, marketPid)
                            }
                            purchaseData.put(
                                HiveKeys.KEY_cpOrderNumber, orderResultInfo.cpOrderNumber
                            )
                            if (price.isNotEmpty()) {
                                purchaseData.put(HiveKeys.KEY_productPrice, price)
                            }
                            purchaseData.put(HiveKeys.KEY_is_reorder, true)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                        // Parsing the JSON just built gives purchaseVid and the stored receipt in
                        // the same form a direct payment uses.
                        val purchaseInfo = VivoStorePurchaseInfo(purchaseData.toString())

                        // Unlike a direct payment, no iapPayload is set, so restore and finish
                        // receipts for this transaction get an empty payload.
                        TransactionInfo
                            .Transaction(
                                IAPV4Type.VIVO_APPSTORE.value,
                                marketPid
                            )
                            .apply {
                                this.serverId = Configuration.getServerId()
                                this.purchaseVid = purchaseInfo.vid
                                this.receipt = purchaseInfo.originalJson
                            }
                            .also { iapV4Transaction ->
                                TransactionInfo.add(iapV4Transaction)
                                // The saved entry is removed once the transaction is stored, so a
                                // later report of the same order finds no entry and takes the else
                                // branch.
                                removeVivoPurchaseConfig(cpOrderNumber)
                                LoggerImpl.d("[HiveIAP] VivoStore missOrderEventHandler add transaction $iapV4Transaction")
                            }

                    } else {
                        // Without a saved product the order cannot be tied to a product, so it is
                        // only reported complete, with the reorder flag set.
                        vivoStoreHelper.reportOrderComplete(
                            orderResultInfo.transNo,
                            true
                        )
                        LoggerImpl.d("[HiveIAP] VivoStore missOrderEventHandler reportOrderComplete transNo $orderResultInfo")
                    }

                } catch (e: JSONException) {
                    // A JSON error ends work on the current order only; the loop goes on with the
                    // next one.
                    e.printStackTrace()
                }
            }
        }

    /**
     * Each resume re-queries missed orders once the market is connected, except while a payment is
     * open.
     */
    override fun onResume(activity: Activity) {
        super.onResume(activity)
        if (isInitialized && !isPurchasing) {
            VivoUnionSDK.queryMissOrderResult(Configuration.getChinaMarketVivoOpenId())
        }
    }
    /**
     * Stores the product JSON under the order number and calls write() straight after the set.
     */
    private fun saveVivoPurchaseConfig(cpOrderId: String, productJson: String) {
        val propertyManager = PropertyManager.getInstance(VIVO_PURCHASE_CONFIG)
        propertyManager.set(cpOrderId,productJson)
        propertyManager.write()
    }

    /**
     * Called from transactionFinish, after payment codes other than 0 and -100, and by the
     * missed-order handler; no check is made first that the key exists.
     */
    private fun removeVivoPurchaseConfig(cpOrderId: String) {
        val propertyManager = PropertyManager.getInstance(VIVO_PURCHASE_CONFIG)
        propertyManager.remove(cpOrderId)
        propertyManager.write()
    }
}
