/*
 * Connects the Oppo game-center SDK to the shared IAPV4 purchase flow as a singleton market
 * backend. marketConnect checks that the SDK is available and that pids are configured, purchase
 * fetches the player's ssoid and then calls doPay, and restore and transactionFinish work from the
 * transactions held in IAPV4Impl.TransactionInfo. A successful payment is stored as a transaction
 * whose receipt is a JSON string built here, and OppoStorePurchaseInfo parses that same string
 * back during restore and transactionFinish. Purchase and restore share the isPurchasing and
 * isRestoring flags, so one must finish before the other can start, and transactionFinish clears
 * both flags.
 */
package com.galvivo.iapv4.oppo

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitializer
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager.ChinaMarketCallbackUrl
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.IAPV4.IAPV4Type.OPPO_APPMARKET
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl as Logger
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.standalone.HiveLifecycle
import com.nearme.game.sdk.GameCenterSDK
import com.nearme.game.sdk.callback.ApiCallback
import com.nearme.game.sdk.common.model.biz.PayInfo
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

/**
 * As a Kotlin object, its two flags and the cached ssoid are process-wide state shared by every
 * caller.
 */
object OppoStore : BaseMarketAPI() {
    /**
     * purchase and restore each refuse to start while either flag is set. isPurchasing is set
     * before the ssoid is fetched and cleared again if the product check fails.
     */
    private var isPurchasing : Boolean = false
    /**
     * restore sets this only when at least one stored transaction belongs to OPPO_APPMARKET;
     * finishRestoreTransaction or transactionFinish clears it.
     */
    private var isRestoring : Boolean = false

    /**
     * Holds the ssoid cached from doGetTokenAndSsoid. It stays null if that call fails or its JSON
     * has no "ssoid", and in that case every later purchase asks for it again.
     */
    private var oppoUid : String? = null

    /**
     * Only marketConnect assigns and reads this field, and it assigns a fresh helper before
     * running the availability check.
     */
    private lateinit var oppoStoreHelper : OppoStoreHelper

    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        Logger.d("[HiveIAP] OppoStore marketConnect")
        oppoStoreHelper = OppoStoreHelper()
        // The list always holds just OPPO_APPMARKET and is passed on every outcome, failures
        // included.
        val availableList = mutableListOf<IAPV4Type>()
        availableList.add(OPPO_APPMARKET)
        if (!oppoStoreHelper.checkOppoSDKAvailable()) {
            Logger.e("[HiveIAP] OppoStore checkOppoSDKAvailable is false.")
            isInitialized = false
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NOT_SUPPORTED, Code.IAPV4NotSupportedMarket, "(OppoStore initialize not supported market)"), availableList)
            return
        } else if (getMarket().getMarketPidList().isEmpty() && getMarket().getMarketSubscriptionPidList().isEmpty()) {
            Logger.e("[HiveIAP] OppoStore pids is nothing.")
            isInitialized = false
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NETWORK, Code.IAPV4FailMarketConnect, "(OppoStore pids is nothing)"), availableList)
            return
        } else {
            // Only regular pids are logged here; subscription pids are not.
            getMarket().getMarketPidList().forEach{ pid ->
                Logger.i(null, "[HiveIAP] OppoStore pid : $pid")
            }
            isInitialized = true
            listener.onIAPV4MarketInfo(ResultAPI(), availableList)
        }
    }

    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        Logger.d("[HiveIAP] OppoStore getProductInfo")
        // The whole lookup is handed to the inherited internalProductInfo, with this market's
        // label and an empty starting list.
        internalProductInfo("OppoStore", mutableListOf(), listener)
    }

    override fun purchase(marketPid : String, iapPayload : String?, listener: IAPV4PurchaseListener) {
        // Both guards report IN_PROGRESS with a code naming the busy operation, and they return
        // without touching either flag, so the operation already running keeps its lock.
        if (isPurchasing) {
            Logger.e("[HiveIAP] OppoStore purchase error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, Code.IAPV4InProgressPurchasing, "(OppoStore purchase error: now Purchasing!)"), null, listener)
            return
        }
        if (isRestoring) {
            Logger.e("[HiveIAP] OppoStore purchase error: now Restoring!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, Code.IAPV4InProgressRestoring, "(OppoStore purchase error: now Restoring!)"), null, listener)
            return
        }
        Logger.d("[HiveIAP] OppoStore purchase")
        // The flag is set before the asynchronous ssoid lookup, so a second purchase that arrives
        // while that lookup runs is rejected.
        isPurchasing = true

        // Fetch the Oppo ssoid first if it is not known yet
        if (oppoUid.isNullOrBlank()) {
            // Both callbacks go on to internalPurchase. A failed lookup or malformed JSON only
            // leaves oppoUid null, and the purchase proceeds without it.
            GameCenterSDK.getInstance().doGetTokenAndSsoid(object : ApiCallback {
                override fun onSuccess(resultMsg: String) {
                    Logger.i("[HiveIAP] OppoStore getOppoUid success")
                    try {
                        val json = JSONObject(resultMsg)
                        Logger.i("[HiveIAP] OppoStore getOppoUid json $json")
                        oppoUid = json.getString("ssoid")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    internalPurchase(marketPid, iapPayload, listener)
                }

                override fun onFailure(content: String, resultCode: Int) {
                    Logger.i("[HiveIAP] OppoStore getOppoUid fail content : $content, resultCode : $resultCode")
                    internalPurchase(marketPid, iapPayload, listener)
                }
            })
        } else {
            internalPurchase(marketPid, iapPayload, listener)
        }
    }

    override fun restore(listener: IAPV4RestoreListener) {
        Logger.d("[HiveIAP] OppoStore restore")

        if (isPurchasing) {
            Logger.e("[HiveIAP] OppoStore restore error: now Purchasing!")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, Code.IAPV4InProgressPurchasing, "(OppoStore restore error: now Purchasing!)"), null, listener)
            return
        }

        if (isRestoring) {
            Logger.e("[HiveIAP] OppoStore restore error: now Restoring!")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, Code.IAPV4InProgressRestoring, "(OppoStore restore error: now Restoring!)"), null, listener)
            return
        }

        // Scans every stored transaction and sets the flag if any of them belongs to this market.
        // For example, with one Google and one Oppo transaction stored, isRestoring becomes true
        // and the restore continues.
        for (transaction in IAPV4Impl.TransactionInfo.get()) {
            if (transaction.marketId == OPPO_APPMARKET.value) {
                isRestoring = true
            }
        }

        if (isRestoring) {
            finishRestoreTransaction(listener)
        } else {
            Logger.i("[HiveIAP] OppoStore restore transaction is nothing")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESTORE_NOT_OWNED, Code.IAPV4NothingToRestore, "(OppoStore RESTORE_NOT_OWNED)"), null, listener)
        }
    }

    private fun internalPurchase(marketPid : String, purchasePayload : String?, listener: IAPV4PurchaseListener){
        // This is the inherited lookup by pid. A null result sends the call into the INVALID_PARAM
        // branch below.
        val productInfo = getProductInfo(marketPid)
        Logger.i("[HiveIAP] OppoStore purchase marketPid: $marketPid")
        // Bad input clears isPurchasing before the listener is told, so a rejected call never
        // leaves the purchase lock on.
        if (marketPid.isBlank() || productInfo == null) {
            Logger.w("[HiveIAP] OppoStore purchase error: need product info for market pid: $marketPid")
            isPurchasing = false
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, Code.IAPV4EmptyParamMarketPID, "(OppoStore purchase error: need product info for market pid)"), null, listener)
            return
        }
        // PayInfo expects the amount in cents, rounded to the nearest cent
        val amount = Math.round(productInfo.price * 100).toInt()

        Logger.i("[HiveIAP] OppoStore purchase price: ${productInfo.price}")
        Logger.i("[HiveIAP] OppoStore purchase amount: $amount")

        // This JSON becomes the extra data string of PayInfo. The ssoid key is always written,
        // with JSONObject.NULL when the ssoid is unknown. A JSONException keeps whatever keys were
        // already put.
        val attachInfo = JSONObject()
        try {
            attachInfo.put(HiveKeys.KEY_market_pid, marketPid)
            attachInfo.put(HiveKeys.KEY_oppoUid, oppoUid ?: JSONObject.NULL)
            attachInfo.put(HiveKeys.KEY_appId, Configuration.appId)

            Logger.i("[HiveIAP] OppoStore purchase attachInfo: $attachInfo")

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // A new random id is made for each purchase. The same value goes into PayInfo and, on
        // success, into the stored receipt JSON, which links the two.
        val orderId = UUID.randomUUID().toString()

        val info = PayInfo(orderId, attachInfo.toString(), amount)
        info.productDesc = productInfo?.description
        info.productName = productInfo?.title
        info.callbackUrl = ChinaMarketCallbackUrl.oppo

        Logger.i("[HiveIAP] OppoStore purchase orderId: $orderId")
        Logger.i("[HiveIAP] OppoStore purchase productName: ${productInfo?.title}")
        Logger.i("[HiveIAP] OppoStore purchase productDesc: ${productInfo?.description}")
        Logger.i("[HiveIAP] OppoStore purchase callbackUrl: ${ChinaMarketCallbackUrl.oppo}")

        GameCenterSDK.getInstance().doPay(HiveCoreInitializer.initContext, info, object : ApiCallback {
            override fun onSuccess(resultMsg: String) {
                // The receipt JSON always holds orderId and productId. It adds uid, vid and
                // oppoUid only when each one is non-blank.
                Logger.i("[HiveIAP] OppoStore purchase onSuccess resultMsg : $resultMsg")
                val orderJson = JSONObject()
                try {
                    orderJson.put(HiveKeys.KEY_orderId, orderId)
                    if (!HiveLifecycle.account.uid.isNullOrBlank()) {
                        orderJson.put(HiveKeys.KEY_uid, HiveLifecycle.account.uid)
                    }
                    if (!HiveLifecycle.account.vid.isNullOrBlank()) {
                        orderJson.put(HiveKeys.KEY_vid, HiveLifecycle.account.vid)
                    }
                    orderJson.put(HiveKeys.KEY_productId, marketPid)
                    if(!oppoUid.isNullOrBlank()) {
                        orderJson.put(HiveKeys.KEY_oppoUid, oppoUid)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                // The string wrapped here is also the one stored as transaction.receipt, and
                // restore and transactionFinish parse it again later.
                val oppoPurchaseInfo = OppoStorePurchaseInfo(orderJson.toString())

                val transaction = IAPV4Impl.TransactionInfo.Transaction(OPPO_APPMARKET.value, marketPid)
                transaction.serverId = Configuration.serverId
                transaction.iapPayload = purchasePayload
                transaction.purchaseVid = oppoPurchaseInfo.getVid()
                transaction.receipt = oppoPurchaseInfo.originalJson
                // The transaction is stored before the listener is called, and it stays until
                // transactionFinish removes it. Until then, every restore reports it again.
                IAPV4Impl.TransactionInfo.add(transaction)

                val receipt = OppoStoreReceipt(productInfo, oppoPurchaseInfo, purchasePayload, false)
                IAPV4Impl.onPurchaseFinish(ResultAPI(), receipt, listener)
                // The lock is released only after the listener returns, so a purchase started from
                // inside the listener callback is rejected as IN_PROGRESS.
                isPurchasing = false
            }

            override fun onFailure(resultMsg: String, resultCode: Int) {
                Logger.i("[HiveIAP] OppoStore purchase onFailure resultMsg : $resultMsg, resultCode : $resultCode")
                // 1004: payment cancelled by the user
                if (1004 != resultCode) {
                    // Any code other than the cancel code is reported as a payment failure.
                    // Neither failure branch stores a transaction.
                    val failedAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4FailPayment, "(OppoStore resultCode:$resultCode)")
                    IAPV4Impl.onPurchaseFinish(failedAPI, null, listener)
                } else {
                    val cancelledAPI = ResultAPI(ResultAPI.CANCELED, Code.IAPV4CancelPayment, "(OppoStore resultCode:$resultCode)")
                    IAPV4Impl.onPurchaseFinish(cancelledAPI, null, listener)
                }
                isPurchasing = false
            }
        })
    }

    private fun finishRestoreTransaction(restoreListener: IAPV4RestoreListener) {
        Logger.d("[HiveIAP] OppoStore finish restore transaction")
        val receipts = mutableListOf<OppoStoreReceipt>()

        // Builds one receipt for each stored Oppo transaction. An entry whose receipt fails to
        // parse, or whose pid has no product info, is skipped here but left in storage.
        for (transaction in IAPV4Impl.TransactionInfo.get()) {
            if (transaction.marketId == OPPO_APPMARKET.value) {
                val purchaseInfo: OppoStorePurchaseInfo? = try {
                    OppoStorePurchaseInfo(transaction.receipt)
                } catch (e: Exception) {
                    Logger.w("[HiveIAP] OppoStore invalid response data: $e")
                    null
                }
                val productInfo = getProductInfo(transaction.marketPid)
                if (productInfo == null || purchaseInfo == null) {
                    Logger.w("[HiveIAP] OppoStore invalid response data")
                    continue
                }

                // A missing payload becomes an empty string in the receipt.
                val oppoReceipt = OppoStoreReceipt(productInfo, purchaseInfo, transaction.iapPayload ?: "")
                receipts.add(oppoReceipt)
            }
        }

        // Both branches clear isRestoring before notifying the listener. For example, three Oppo
        // transactions with one unknown pid give a success result carrying 2 receipts.
        if (receipts.isEmpty()) {
            Logger.i("[HiveIAP] OppoStore restore not owned.")
            isRestoring = false
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESTORE_NOT_OWNED, Code.IAPV4NothingToRestore, "(OppoStore restore not owned)"), null, restoreListener)
        } else {
            isRestoring = false
            Logger.i("[HiveIAP] OppoStore restore success: ${receipts.size}")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.SUCCESS, Code.Success, "[HiveIAP] OppoStore restore success: ${receipts.size}"), receipts, restoreListener)
        }
    }

    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        Logger.d("[HiveIAP] OppoStore transactionFinish : $marketPid")
        var resultAPI : ResultAPI
        var oppoReceipt : OppoStoreReceipt? = null

        // The transaction is looked up by market value and pid. An unknown pid falls to the else
        // branch and returns RESPONSE_FAIL with a null receipt.
        val transaction = IAPV4Impl.TransactionInfo.get(OPPO_APPMARKET.value, marketPid)
        if (transaction != null) {
            val purchaseInfo : OppoStorePurchaseInfo? = try {
                OppoStorePurchaseInfo(transaction.receipt)
            } catch (e: Exception) {
                Logger.w("[HiveIAP] OppoStore invalid transaction data: $e")
                null
            }
            val productInfo = getProductInfo(transaction.marketPid)
            if (productInfo != null && purchaseInfo != null) {
                Logger.dL("[HiveIAP] OppoStore transaction consume : $transaction")
                Logger.dR("[HiveIAP] OppoStore transaction consume : ${transaction.marketPid}")
                resultAPI = ResultAPI()
                oppoReceipt = OppoStoreReceipt(productInfo, purchaseInfo, transaction.iapPayload ?: "")
            } else {
                Logger.w("[HiveIAP] OppoStore invalid transaction data")
                resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4ResponseError, "(OppoStore invalid response data)")
            }
            // The transaction is removed in both the valid and the invalid branch, so an entry
            // that cannot be parsed is dropped rather than reported again by restore.
            IAPV4Impl.TransactionInfo.remove(transaction)
        } else {
            Logger.w("[HiveIAP] OppoStore transactionFinish consume - not owned purchase item : $marketPid")
            resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4ResponseError, "(OppoStore transactionFinish - not owned purchase item : $marketPid)")
        }
        // Both flags are cleared on every path, including when no transaction was found, which
        // releases the locks for purchase and restore alike.
        isPurchasing = false
        isRestoring = false
        IAPV4Impl.onTransactionFinish(resultAPI, marketPid, oppoReceipt, listener)
    }
}
