/*
 * Adapts the OneStore IapPlugin SDK to the shared in-app purchase flow. marketConnect asks the
 * store for product info and caches the returned products in oneStoreProducts. purchase sends a
 * payment request, and a successful purchase is stored as a pending transaction in
 * TransactionInfo. transactionFinish consumes that transaction later, and restore replays all
 * pending OneStore transactions as receipts. isPurchasing acts as a single lock shared by
 * purchase, restore and transactionFinish. Results reach listeners through IAPV4Impl callbacks, or
 * are posted to the main looper in the case of marketConnect.
 */
package com.galvivo.iapv4.onestoreapi4

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitializer
import com.galvivo.HiveActivity
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.iapv4.IAPV4Impl.TransactionInfo
import com.galvivo.iapv4.IAPV4Impl.TransactionInfo.Transaction
import com.galvivo.standalone.HiveLifecycle
import com.skplanet.dodo.IapPlugin
import com.skplanet.dodo.IapResponse
import com.skplanet.dodo.ProcessType
import com.skplanet.dodo.helper.ConverterFactory
import com.skplanet.dodo.helper.PaymentParams
import com.skplanet.dodo.pdu.Response
import java.util.concurrent.ConcurrentHashMap

/**
 * A singleton, so the plugin, the product cache and the purchase flag are shared by every caller
 * in the process.
 */
object OneStoreApi4 : BaseMarketAPI() {
    /**
     * Set when a payment request is about to be sent, or when restore finds a pending OneStore
     * transaction. Cleared in finishPurchaseTransaction, finishRestoreTransaction,
     * transactionFinish and onDestroy. While it is set, purchase and restore reject new calls with
     * IN_PROGRESS.
     */
    private var isPurchasing = false

    /**
     * Built on first access after start or after onDestroy, with the activity when one is up and
     * otherwise the init context. TEST and SANDBOX zones get the "development" mode; every other
     * zone gets "release".
     */
    private var iapPlugin: IapPlugin? = null
    /**
     * Returns the cached plugin, or builds one. The also block stores the result either way, so
     * later reads reuse the same instance until onDestroy clears it.
     */
    private val oneStoreIapPlugin: IapPlugin
        get() = iapPlugin ?: run {
            val context = if (HiveActivity.isActivityInitialized()) HiveActivity.getRecentActivity() else HiveCoreInitializer.getInitContext()
            val apiMode = when (Configuration.zone) {
                Configuration.ZoneType.TEST, Configuration.ZoneType.SANDBOX -> "development"
                else -> "release"
            }
            IapPlugin.getPlugin(context, apiMode)
        }.also { iapPlugin = it }

    init {
        LoggerImpl.d("[HiveIAP] create OneStoreApi4")
    }

    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[HiveIAP] OneStoreApi4 destroy")
        // Only calls exit() after a successful connect, so that reading the property here does
        // not create a plugin just to tear it down. Any throw is swallowed so the flags below are
        // still reset.
        if (isInitialized) {
            try {
                oneStoreIapPlugin.exit()
            } catch (_: Throwable) {
            }
        }
        // The plugin is dropped, so the next access builds one for the new activity. Both flags
        // are reset so the next session must reconnect and no purchase lock survives.
        iapPlugin = null
        isInitialized = false
        isPurchasing = false
        super.onDestroy(activity)
    }

    /**
     * Every result, success or failure, is reported together with a list holding only ONESTORE.
     */
    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.d("[HiveIAP] OneStoreApi4 marketConnect")
        val marketList = ArrayList<IAPV4Type>()
        marketList.add(IAPV4Type.ONESTORE)

        // lib check
        if (!runCatching { Class.forName("com.skplanet.dodo.IapPlugin") }.isSuccess) {
            LoggerImpl.e("[HiveIAP] OneStoreApi4 library not exist.")
            isInitialized = false
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.DEVELOPER_ERROR, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] OneStoreApi4 library not exist."), marketList)
            return
        }

        // market pid check
        if (!isMarketValueInitialized || market.marketPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] OneStoreApi4 market data is nothing.")
            isInitialized = false
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] OneStoreApi4 market data is nothing."), marketList)
            return
        }

        // market check available
        for (pid in market.marketPidList) {
            LoggerImpl.i("[HiveIAP] OneStoreApi4 pid : $pid")
        }

        // Maps the product-info reply to a result. Null or zero-length content gives a network
        // error, and unparsable JSON gives invalid response data. Code "0000" with a product list
        // gives success, "0000" without one gives product not exist, and any other code gives a
        // response error.
        val requestCallback = object : IapPlugin.RequestCallback {
            override fun onResponse(iapResponse: IapResponse?) {
                LoggerImpl.i("[HiveIAP] OneStoreApi4 requestCommand - request_product_info : onResponse()")
                val result: ResultAPI =
                    if (iapResponse == null || iapResponse.contentLength == 0L) {
                        LoggerImpl.w("[HiveIAP] OneStoreApi4 onResponse() response data is null.")
                        ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4OneStoreNetworkError, "[HiveIAP] OneStoreApi4 onResponse() response data is null.")
                    } else {
                        val response: Response? = ConverterFactory.getConverter().fromJson(iapResponse.contentToString())
                        if (response == null) {
                            LoggerImpl.w("[HiveIAP] OneStoreApi4 response is null.")
                            ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4OneStoreInvalidResponseData, "[HiveIAP] OneStoreApi4 response is null.")
                        } else {
                            LoggerImpl.i("[HiveIAP] OneStoreApi4 requestProductInfo - onResponse() From: \n----------\n${iapResponse.contentToString()}\n----------\nTo:$response\n----------")
                            // "0000" is the store's success code, and the payment callback below
                            // checks for it the same way.
                            if ("0000" == response.result.code) {
                                // success
                                if (response.result.product != null) {
                                    LoggerImpl.d("[HiveIAP] OneStoreApi4 initialize success")
                                    val resultAPI = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] OneStoreApi4 initialize success")
                                    for (product in response.result.product) { // no check pidList
                                        // Each product is built inside runCatching, so one that
                                        // fails to convert is skipped and the rest are still
                                        // cached. Entries are keyed by marketPid: a later connect
                                        // overwrites matching pids but never removes old ones.
                                        // isInitialized becomes true even if the list was empty or
                                        // every product was skipped.
                                        runCatching { OneStoreApi4Product(product) }.onSuccess { oneStoreProducts[it.marketPid] = it }
                                    }
                                    isInitialized = true
                                    resultAPI
                                } else {
                                    LoggerImpl.w("[HiveIAP] OneStoreApi4 productList is null")
                                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreProductNotExist, "[HiveIAP] OneStoreApi4 productList is null")
                                }
                            } else {
                                val errorMessage = "[HiveIAP] OneStoreApi4 requestProductInfo error: ${response.result.code}, msg: ${response.result.message}"
                                LoggerImpl.w(errorMessage)
                                ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreResponseError, errorMessage)
                            }
                        }
                    }
                // The store callback's thread is not assumed. The listener is always invoked on
                // the main thread through a main-looper Handler.
                Handler(Looper.getMainLooper()).post {
                    listener.onIAPV4MarketInfo(result, marketList)
                }
            }

            override fun onError(identifier: String, code: String, msg: String) {
                val errorMessage = "[HiveIAP] OneStoreApi4 requestProductInfo : onError() identifier: $identifier code: $code msg: $msg"
                LoggerImpl.w(errorMessage)

                val result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreResponseError, errorMessage)
                Handler(Looper.getMainLooper()).post {
                    listener.onIAPV4MarketInfo(result, marketList)
                }
            }
        }

        // A null or blank request id is taken to mean the request was not accepted. It is reported
        // as a NETWORK failure on the main thread.
        val requestId = oneStoreIapPlugin.sendCommandProductInfo(
            requestCallback,
            ProcessType.FOREGROUND_IF_NEEDED,
            market.marketAppId
        )

        if (requestId.isNullOrBlank()) {
            val errorMessage = "[HiveIAP] OneStoreApi4 requestProductInfo : request failure : RequestId is invalid"
            LoggerImpl.w(errorMessage)

            val result = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4OneStoreError, errorMessage)
            Handler(Looper.getMainLooper()).post {
                listener.onIAPV4MarketInfo(result, marketList)
            }
        } else {
            LoggerImpl.i("[HiveIAP] OneStoreApi4 requestProductInfo - requestId : $requestId")
        }
    }

    /**
     * Filled only by the marketConnect callback and read from other threads, hence the concurrent
     * map.
     */
    private val oneStoreProducts = ConcurrentHashMap<String, OneStoreApi4Product>()
    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] OneStoreApi4 getProductInfo")
        // The values are copied into a new list, so the listener gets a snapshot that later
        // connects cannot change.
        internalProductInfo("OneStoreApi4", ArrayList(oneStoreProducts.values), listener)
    }

    /**
     * Uses the same product cache as getProductInfo. Any subscription filtering happens in
     * internalSubscriptionProductInfo.
     */
    override fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] OneStoreApi4 getSubscriptionProductInfo(subscription)")
        internalSubscriptionProductInfo("OneStoreApi4", ArrayList(oneStoreProducts.values), listener)
    }

    override fun purchase(marketPid: String, iapPayload: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.d("[HiveIAP] OneStoreApi4 purchase")

        // process check
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] OneStoreApi4 purchase error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] OneStoreApi4 purchase error: now Purchasing!"), null, listener)
            return
        }

        // product info check
        val product = getProductInfo(marketPid)
        if (product == null) {
            val errorMessage = "[HiveIAP] OneStoreApi4 purchase error: need product info for market pid: $marketPid"
            LoggerImpl.w(errorMessage)
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4NeedMarketConnect, errorMessage), null, listener)
            return
        }

        // payment params
        LoggerImpl.i("[HiveIAP] OneStoreApi4 purchase - marketAppId: ${market.marketAppId}, marketPid: $marketPid, iapPayload: $iapPayload")
        // From here on, each outcome (the response, the error callback or a blank request id) ends
        // in finishPurchaseTransaction, which clears the flag.
        isPurchasing = true
        val paymentParams = PaymentParams.Builder(market.marketAppId, marketPid)
        // The payload is sent as the tid only when it has non-blank text. The raw value, even if
        // blank, is still kept on the transaction.
        if (!iapPayload.isNullOrBlank()) {
            paymentParams.addTid(iapPayload)
        }
        // Prefers vid and falls back to uid. The same choice is recorded as purchaseVid on every
        // transaction built below.
        paymentParams.addGameUserId(HiveLifecycle.account.vid ?: HiveLifecycle.account.uid)
        val payment = paymentParams.build()

        // purchase
        val responseCallback = object : IapPlugin.RequestCallback {
            // Only a "0000" reply carries a receipt. The full response JSON is kept as text so it
            // can be parsed again when the transaction is finished or restored.
            override fun onResponse(iapResponse: IapResponse?) {
                LoggerImpl.i("[HiveIAP] OneStoreApi4 requestPurchaseItem : onResponse")
                lateinit var result: ResultAPI
                var receipt: String? = null
                if (iapResponse != null && iapResponse.contentLength > 0) {
                    val response: Response? = ConverterFactory.getConverter().fromJson(iapResponse.contentToString())
                    if (response == null) {
                        LoggerImpl.w("[HiveIAP] OneStoreApi4 onResponse() invalid response data")
                        result = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4OneStoreInvalidResponseData, "[HiveIAP] OneStoreApi4 onResponse() invalid response data")
                    } else {
                        LoggerImpl.i("[HiveIAP] OneStoreApi4 requestPurchaseItem - onResponse() From: \n----------\n${iapResponse.contentToString()}\n----------\nTo:$response\n----------")
                        // Codes 9100, 9200 and 9300 are all treated as a user cancel. Any other
                        // non-success code becomes a payment failure that carries the store's code
                        // and message.
                        when (response.result.code) {
                            // 성공
                            "0000" -> {
                                LoggerImpl.i("[HiveIAP] OneStoreApi4 onResponse() response code success")
                                result = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] OneStoreApi4 onResponse() response code success")
                                receipt = iapResponse.contentToString()
                            }
                            // 사용자 취소
                            "9100", "9200", "9300" -> {
                                LoggerImpl.d("[HiveIAP] OneStoreApi4 Failed to request to purchase a item - user cancel")
                                result = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPV4CancelPayment, "[HiveIAP] OneStoreApi4 Failed to request to purchase a item - user cancel")
                            }
                            else -> {
                                val error = "[HiveIAP] OneStoreApi4 Failed to request to purchase a item: ${response.result.code}, ${response.result.message}"
                                LoggerImpl.w(error)
                                result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, error)
                            }
                        }
                    }
                } else {
                    LoggerImpl.w("[HiveIAP] OneStoreApi4 onResponse() response data is null.")
                    result = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4OneStoreNetworkError, "[HiveIAP] OneStoreApi4 onResponse() response data is null.")
                }

                val transaction = Transaction(IAPV4Type.ONESTORE.value, marketPid)
                transaction.serverId = Configuration.getServerId()
                transaction.iapPayload = iapPayload
                transaction.purchaseVid = HiveLifecycle.account.vid ?: HiveLifecycle.account.uid
                transaction.receipt = receipt
                // Only successful purchases are stored. A stored transaction stays pending until
                // transactionFinish removes it, and restore can return it again meanwhile. This
                // holds even if finishPurchaseTransaction then reports a failure.
                if (result.isSuccess) {
                    TransactionInfo.add(transaction)
                }
                finishPurchaseTransaction(result, transaction, listener)
            }

            override fun onError(identifier: String, code: String, msg: String) {
                LoggerImpl.w("[HiveIAP] OneStoreApi4 requestPurchaseItem : onError() identifier: $identifier code: $code msg: $msg")

                // In the error callback, code "-101" is the only one reported as a user cancel.
                // Every other code becomes a OneStore payment failure.
                val result: ResultAPI = if ("-101" == code) {
                    ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPV4CancelPayment, "[HiveIAP] OneStoreApi4 requestPurchaseItem - user cancel")
                } else {
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreFailPayment, "[HiveIAP] OneStoreApi4 requestPurchaseItem : onError() identifier: $identifier code: $code msg: $msg")
                }

                val transaction = Transaction(IAPV4Type.ONESTORE.value, marketPid)
                transaction.serverId = Configuration.getServerId()
                transaction.iapPayload = iapPayload
                transaction.purchaseVid = HiveLifecycle.account.vid ?: HiveLifecycle.account.uid
                transaction.receipt = null
                finishPurchaseTransaction(result, transaction, listener)
            }
        }

        // A blank request id ends the purchase at once. The transaction has no receipt and is not
        // stored, so the result is passed through as a failure.
        val requestId = oneStoreIapPlugin.sendPaymentRequest(responseCallback, payment)
        if (requestId.isNullOrBlank()) {
            val errorMessage = "[HiveIAP] OneStoreApi4 requestPurchaseItem : request failure : RequestId is invalid"
            LoggerImpl.w(errorMessage)

            val result = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4OneStoreInvalidResponseData, errorMessage)
            val transaction = Transaction(IAPV4Type.ONESTORE.value, marketPid)
            transaction.serverId = Configuration.getServerId()
            transaction.iapPayload = iapPayload
            transaction.purchaseVid = HiveLifecycle.account.vid ?: HiveLifecycle.account.uid
            transaction.receipt = null
            finishPurchaseTransaction(result, transaction, listener)
        } else {
            LoggerImpl.i("[HiveIAP] OneStoreApi4 requestPurchaseItem - requestId : $requestId")
        }
    }

    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] OneStoreApi4 restore")

        // process check
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] OneStoreApi4 restore error: now Purchasing!")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] OneStoreApi4 restore error: now Purchasing!"), null, listener)
            return
        }

        // check transaction
        for (transaction in TransactionInfo.get()) {
            if (transaction.marketId == IAPV4Type.ONESTORE.value) {
                isPurchasing = true
            }
        }

        // With nothing pending, the flag was never set, so reporting RESTORE_NOT_OWNED directly
        // needs no cleanup.
        if (isPurchasing) {
            finishRestoreTransaction(listener)
        } else {
            LoggerImpl.i("[HiveIAP] OneStoreApi4 restore transaction is nothing")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] OneStoreApi4 restore transaction is nothing"), null, listener)
        }
    }

    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] OneStoreApi4 transactionFinish : $marketPid")

        lateinit var result: ResultAPI
        var receipt: OneStoreApi4Receipt? = null

        // Looks the pending transaction up by market id and pid. If the pid was never stored, as
        // after a failed or cancelled purchase, the else branch reports not owned.
        val transaction = TransactionInfo.get(IAPV4Type.ONESTORE.value, marketPid)
        if (transaction != null) {
            // The stored receipt is parsed inside a try. Bad JSON becomes null and falls into the
            // invalid-data branch instead of throwing out of transactionFinish.
            val purchase: Response? = try {
                ConverterFactory.getConverter().fromJson(transaction.receipt)
            } catch (error: Exception) {
                LoggerImpl.w("[HiveIAP] OneStoreApi4 invalid transaction data: $error")
                null
            }
            val product = getProductInfo(transaction.marketPid)
            if (purchase != null && product != null) {
                LoggerImpl.d("[HiveIAP] OneStoreApi4 transaction consume : $transaction")
                // The default ResultAPI is used as the result when both the receipt and the
                // product are available.
                result = ResultAPI()
                receipt = OneStoreApi4Receipt(product, transaction.iapPayload, transaction.purchaseVid, purchase)
            } else {
                LoggerImpl.w("[HiveIAP] OneStoreApi4 invalid transaction data")
                result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreFinishFail, "[HiveIAP] OneStoreApi4 invalid transaction data")
            }
            // Removed whether or not the receipt was valid, so a broken transaction is dropped and
            // not offered again by restore.
            TransactionInfo.remove(transaction)
        } else {
            val error = "[HiveIAP] OneStoreApi4 transactionFinish consume - not owned purchase item : $marketPid"
            LoggerImpl.w(error)
            result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreFinishFail, error)
        }

        // Cleared on every path, including not owned. This releases the lock taken by an earlier
        // purchase or restore.
        isPurchasing = false
        IAPV4Impl.onTransactionFinish(result, marketPid, receipt, listener)
    }

    /**
     * Turns a purchase result into the listener callback. A failure passes through with no
     * receipt. A success is downgraded to FinishFail when the stored receipt cannot be parsed or
     * the product is not known.
     */
    private fun finishPurchaseTransaction(result: ResultAPI, transaction: Transaction, purchaseListener: IAPV4PurchaseListener) {
        LoggerImpl.d("[HiveIAP] OneStoreApi4 finish purchase transaction: $result")

        // The parameter is shadowed by a var so a success can be replaced by the failure result
        // below.
        var result = result
        var receipt: OneStoreApi4Receipt? = null
        if (result.isSuccess) {
            // The receipt text here is the one set on the success branch, so it is non-null
            // whenever this line runs.
            val purchase: Response? = ConverterFactory.getConverter().fromJson(transaction.receipt)
            val product = getProductInfo(transaction.marketPid)
            if (purchase != null && product != null) {
                // Passes false as the fifth argument, whereas transactionFinish and restore build
                // their receipts with the constructor's default for it.
                receipt = OneStoreApi4Receipt(product, transaction.iapPayload, transaction.purchaseVid, purchase, false)
            } else {
                LoggerImpl.w("[HiveIAP] OneStoreApi4 invalid response data")
                result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreFinishFail, "[HiveIAP] OneStoreApi4 invalid response data")
            }
        }
        // Cleared before the listener is called, so a purchase started from inside the callback is
        // not rejected as in progress.
        isPurchasing = false
        IAPV4Impl.onPurchaseFinish(result, receipt, purchaseListener)
    }

    /**
     * Builds a receipt for every pending OneStore transaction. Transactions from other markets,
     * and entries whose receipt fails to parse or whose product is unknown, are skipped. Example:
     * two pending OneStore entries, one with broken JSON, give one receipt and "restore success:
     * 1".
     */
    private fun finishRestoreTransaction(restoreListener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] OneStoreApi4 finish restore transaction")

        val receipts = ArrayList<OneStoreApi4Receipt>()
        // Restore does not remove anything from TransactionInfo. Each entry stays until
        // transactionFinish consumes it.
        for (transaction in TransactionInfo.get()) {
            if (transaction.marketId == IAPV4Type.ONESTORE.value) {
                val purchase: Response? = try {
                    ConverterFactory.getConverter().fromJson(transaction.receipt)
                } catch (error: Exception) {
                    LoggerImpl.w("[HiveIAP] OneStoreApi4 invalid response data: $error")
                    null
                }
                val product = getProductInfo(transaction.marketPid)
                if (purchase != null && product != null) {
                    receipts.add(OneStoreApi4Receipt(product, transaction.iapPayload, transaction.purchaseVid, purchase))
                } else {
                    LoggerImpl.w("[HiveIAP] OneStoreApi4 invalid response data")
                }
            }
        }

        // Empty also covers the case where OneStore entries existed but none could be turned into
        // a receipt. That case is reported as not owned rather than as an error.
        if (receipts.isEmpty()) {
            LoggerImpl.i("[HiveIAP] OneStoreApi4 restore not owned.")
            isPurchasing = false
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] OneStoreApi4 restore not owned."), null, restoreListener)
        } else {
            val success = "[HiveIAP] OneStoreApi4 restore success: ${receipts.size}"
            LoggerImpl.i(success)
            isPurchasing = false
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, success), receipts, restoreListener)
        }
    }
}
