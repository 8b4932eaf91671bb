/*
 * XiaomiStore connects the IAPV4 market interface to the Xiaomi game center SDK. marketConnect
 * creates the helper that purchase relies on, so it must run first. A successful miUniPay payment
 * is saved as a TransactionInfo entry holding a JSON receipt. restore reads these saved entries
 * back into receipts, and transactionFinish or transactionMultiFinish turns them into receipts and
 * deletes them. Two flags keep a purchase and a restore from overlapping, and every outcome,
 * including rejections, is reported through the IAPV4Impl callbacks.
 */
package com.galvivo.iapv4.xiaomi

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.iapv4.IAPV4Impl.TransactionInfo
import com.galvivo.standalone.HiveLifecycle
import com.xiaomi.gamecenter.sdk.MiCommplatform
import org.json.JSONException
import org.json.JSONObject

object XiaomiStore : BaseMarketAPI() {

    /**
     * Set in internalPurchase just before the SDK call, and cleared in the payment callback and by
     * both finish methods; while it is true, purchase and restore answer IN_PROGRESS.
     */
    private var isPurchasing = false
    /**
     * Set by restore only when at least one saved Xiaomi transaction exists, and cleared by
     * finishRestoreTransaction and by both finish methods.
     */
    private var isRestoring = false
    /**
     * Assigned only in marketConnect; calling purchase before marketConnect reads it uninitialized
     * and Kotlin throws UninitializedPropertyAccessException.
     */
    internal lateinit var xiaomiStoreHelper: XiaomiStoreHelper

    // 싱글톤 마켓 커넥트 초기화
    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.d("[HiveIAP] XiaomiStore marketConnect")
        // The helper is created before the SDK check, so it exists even when connect then fails.
        xiaomiStoreHelper = XiaomiStoreHelper()
        // Every callback from this method, failures included, gets this one-entry list.
        val marketList = ArrayList<IAPV4Type>()
        marketList.add(IAPV4Type.XIAOMI_APPSTORE)

        if (!xiaomiStoreHelper.checkXiaomiSDKAvailable()) {
            LoggerImpl.e("[HiveIAP] XiaomiStore checkXiaomiSDKAvailable is false.")
            isInitialized = false
            listener.onIAPV4MarketInfo(
                    ResultAPI(ResultAPI.NOT_SUPPORTED, Code.IAPV4NotSupportedMarket, "[HiveIAP] XiaomiStore initialize not supported market")
                    , marketList)
            return
        }

        // Connect fails only when both pid lists are empty; a single subscription pid with no
        // regular pids is enough to proceed.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] XiaomiStore pids is nothing.")
            isInitialized = false
            listener.onIAPV4MarketInfo(
                    ResultAPI(ResultAPI.NETWORK, Code.IAPV4FailMarketConnect, "[HiveIAP] XiaomiStore pids is nothing"), marketList)
            return
        }

        for (marketPid in market.marketPidList) {
            LoggerImpl.i(null, "[HiveIAP] XiaomiStore pid : " + marketPid)
        }

        // isInitialized becomes true only on this path; both early returns leave it false.
        isInitialized = true
        listener.onIAPV4MarketInfo(ResultAPI(), marketList)
    }

    // 상품정보 가져오기
    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] XiaomiStore getProductInfo")
        internalProductInfo("XiaomiStore", ArrayList(), listener)
    }

    // 구매 요청하기
    override fun purchase(marketPid: String, iapPayload: String?, listener: IAPV4.IAPV4PurchaseListener) {
        // The checks run in a fixed order: purchase in progress, then restore in progress, then
        // sign-in. The first one that matches decides the error code.
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] XiaomiStore purchase error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, Code.IAPV4InProgressPurchasing, "[HiveIAP] XiaomiStore purchase error: now Purchasing!"), null, listener)
            return
        }
        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] XiaomiStore purchase error: now Restoring!")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, Code.IAPV4InProgressRestoring, "[HiveIAP] XiaomiStore purchase error: now Restoring!"), null, listener)
            return
        }

        if (!xiaomiStoreHelper.checkMiLogin()) {
            LoggerImpl.e("[HiveIAP] XiaomiStore purchase error: need Xiaomi SignIn")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_SESSION, Code.IAPV4NeedSignIn, "[HiveIAP] XiaomiStore purchase error: need Xiaomi SignIn"), null, listener)
            return
        }
        LoggerImpl.d("[HiveIAP] XiaomiStore purchase")
        internalPurchase(marketPid, iapPayload, listener)
    }

    // 구매 복원하기
    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] XiaomiStore restore")
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] XiaomiStore restore error: now Purchasing!")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, Code.IAPV4InProgressPurchasing, "[HiveIAP] XiaomiStore restore error: now Purchasing!"), null, listener)
            return
        }
        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] XiaomiStore restore error: now Restoring!")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, Code.IAPV4InProgressRestoring, "[HiveIAP] XiaomiStore restore error: now Restoring!"), null, listener)
            return
        }
        // Only transactions tagged with the Xiaomi market id count here; saved entries from other
        // markets are ignored.
        for (transaction in TransactionInfo.get()) {
            if (transaction.marketId == IAPV4Type.XIAOMI_APPSTORE.value) {
                isRestoring = true
            }
        }
        // finishRestoreTransaction runs synchronously and clears isRestoring on both of its
        // outcomes, so the flag does not stay set after this call.
        if (isRestoring) {
            finishRestoreTransaction(listener)
        } else {
            LoggerImpl.i("[HiveIAP] XiaomiStore restore transaction is nothing")
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESTORE_NOT_OWNED, Code.IAPV4NothingToRestore, "[HiveIAP] XiaomiStore restore HIVEIAP_RESTORE_NOT_OWNED"), null, listener)
        }
    }

    // 구매하기 진행
    private fun internalPurchase(marketPid: String, iapPayload: String?, listener: IAPV4.IAPV4PurchaseListener) {
        // This overload looks up a product by pid; a null result, or a blank pid, rejects the
        // request before any flag is set.
        val productInfo = getProductInfo(marketPid)
        LoggerImpl.i("[HiveIAP] XiaomiStore purchase marketPid: $marketPid")
        if (marketPid.isBlank() || productInfo == null) {
            LoggerImpl.w("[HiveIAP] XiaomiStore purchase error: need product info for market pid: $marketPid")
            IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, Code.IAPV4EmptyParamMarketPID, "[HiveIAP] XiaomiStore purchase error: need product info for market pid"), null, listener)
            return
        }

        // The flag is set only after validation, so an unknown pid never leaves a purchase marked
        // as in progress.
        isPurchasing = true
        val miBuyInfo = xiaomiStoreHelper.createMiBuyInfo(marketPid, 1)
        // The Xiaomi uid is read once here, and the callback writes that value into the receipt
        // JSON.
        val xiaomiUid = xiaomiStoreHelper.getXiaomiUid()
        LoggerImpl.d("[HiveIAP] XiaomiStore internalPurchase cpOrderId " + miBuyInfo.cpOrderId + ", xiaomiUid " + xiaomiUid)
        // A callback state of 0 is treated as success. Any other value is reported as
        // IAPV4FailPayment with the raw state appended to the message.
        MiCommplatform.getInstance().miUniPay(HiveActivity.getRecentActivity(), miBuyInfo) { state ->
            if (state == 0) {  //購買成功
                val jsonObject = JSONObject()
                // If a put throws, the keys added before it stay, and the partial JSON is still
                // used as the receipt.
                try {
                    jsonObject.put(HiveKeys.KEY_cpOrderId, miBuyInfo.cpOrderId)
                    // A null uid or vid is stored as an empty string, so the key is always
                    // present.
                    jsonObject.put(HiveKeys.KEY_uid, HiveLifecycle.getAccount().uid ?: "")
                    jsonObject.put(HiveKeys.KEY_vid, HiveLifecycle.getAccount().vid ?: "")
                    jsonObject.put(HiveKeys.KEY_productCode, miBuyInfo.productCode)
                    jsonObject.put(HiveKeys.KEY_xiaomiUid, xiaomiUid)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // The receipt is parsed back from its own JSON string; purchaseVid and receipt
                // below are taken from the parsed object.
                val purchaseInfo = XiaomiStorePurchaseInfo(jsonObject.toString())

                // The transaction is saved before success is reported. It stays in
                // TransactionInfo, where restore can find it, until transactionFinish or
                // transactionMultiFinish removes it.
                val transaction = TransactionInfo.Transaction(IAPV4Type.XIAOMI_APPSTORE.value, marketPid)
                transaction.serverId = Configuration.getServerId()
                transaction.iapPayload = iapPayload
                transaction.purchaseVid = purchaseInfo.vid
                transaction.receipt = purchaseInfo.originalJson
                TransactionInfo.add(transaction)

                val receipt = XiaomiStoreReceipt(productInfo, purchaseInfo, iapPayload, true)
                IAPV4Impl.onPurchaseFinish(ResultAPI(), receipt, listener)
            } else {
                IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4FailPayment, "[HiveIAP] XiaomiStore purchase failed. $state"), null, listener)
            }
            // This runs after both branches, so the flag is cleared whether the payment succeeded
            // or failed.
            isPurchasing = false
        }
    }

    // 구매 복원 완료하기
    private fun finishRestoreTransaction(restoreListener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] XiaomiStore finish restore transaction")

        // Only transactions that can be rebuilt into receipts are collected. For example, three
        // saved Xiaomi entries with one unparsable receipt give two receipts, and this method
        // deletes none of them.
        val iapReceipts = ArrayList<IAPV4.IAPV4Receipt>()
        for (transaction in TransactionInfo.get()) {
            if (transaction.marketId == IAPV4Type.XIAOMI_APPSTORE.value) {
                // A receipt that fails to parse becomes null and is skipped below, as is any pid
                // that no longer has product info.
                val purchaseInfo = try {
                    XiaomiStorePurchaseInfo(transaction.receipt)
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAP] XiaomiStore invalid response data: $e")
                    null
                }

                val productInfo = getProductInfo(transaction.marketPid)
                if (productInfo == null || purchaseInfo == null) {
                    LoggerImpl.w("[HiveIAP] XiaomiStore invalid response data")
                    continue
                }

                val iapReceipt = XiaomiStoreReceipt(productInfo, purchaseInfo, transaction.iapPayload ?: "")
                iapReceipts.add(iapReceipt)
            }
        }

        // If every saved entry was skipped, the result is RESTORE_NOT_OWNED, even though restore
        // saw Xiaomi transactions.
        if (iapReceipts.isEmpty()) {
            LoggerImpl.i("[HiveIAP] XiaomiStore restore not owned.")
            isRestoring = false
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESTORE_NOT_OWNED, Code.IAPV4NothingToRestore, "[HiveIAP] XiaomiStore restore not owned"), null, restoreListener)
        } else {
            isRestoring = false
            LoggerImpl.i("[HiveIAP] XiaomiStore restore success: " + iapReceipts.size)
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.SUCCESS, Code.Success, "[HiveIAP] XiaomiStore restore success: " + iapReceipts.size), iapReceipts, restoreListener)
        }
    }

    // 최종 처리
    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] XiaomiStore transactionFinish : $marketPid")
        // The lookup matches both the Xiaomi market id and the given pid.
        val transaction = TransactionInfo.get(IAPV4Type.XIAOMI_APPSTORE.value, marketPid)

        var resultAPI: ResultAPI
        var iapPurchaseReceipt: IAPV4.IAPV4Receipt? = null

        if (transaction != null) {
            val purchaseInfo = try {
                XiaomiStorePurchaseInfo(transaction.receipt)
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] XiaomiStore invalid transaction data: $e")
                null
            }
            val productInfo = getProductInfo(transaction.marketPid)
            // Broken data still ends with the transaction removed below, so it will not come back
            // in a later restore.
            if (productInfo == null || purchaseInfo == null) {
                LoggerImpl.w("[HiveIAP] XiaomiStore invalid transaction data")
                resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4ResponseError, "[HiveIAP] XiaomiStore invalid response data")
            } else {
                //사용소모 성공
                LoggerImpl.dL("[HiveIAP] XiaomiStore transaction consume : $transaction")
                LoggerImpl.dR("[HiveIAP] XiaomiStore transaction consume : ${transaction.marketPid}")

                resultAPI = ResultAPI()
                iapPurchaseReceipt = XiaomiStoreReceipt(productInfo, purchaseInfo, transaction.iapPayload ?: "")
            }
            // The transaction is removed whether or not a receipt was built; the receipt is
            // returned only in the success case.
            TransactionInfo.remove(transaction)
        } else {
            LoggerImpl.w("[HiveIAP] XiaomiStore transactionFinish consume - not owned purchase item : $marketPid")
            resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4ResponseError, "[HiveIAP] XiaomiStore transactionFinish - not owned purchase item : $marketPid")
        }

        // Both flags are cleared whatever the outcome, so finishing also unblocks any purchase or
        // restore still marked as running.
        isPurchasing = false
        isRestoring = false

        IAPV4Impl.onTransactionFinish(resultAPI, marketPid, iapPurchaseReceipt, listener)
    }

    // 다중 최종 처리
    override fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4.IAPV4TransactionMultiFinishListener) {
        LoggerImpl.d("[HiveIAP] XiaomiStore transactionMultiFinish")
        val resultList = ArrayList<ResultAPI>()
        // These lists run parallel to marketPidList: index i holds the result and the receipt
        // (null on failure) for pid i.
        val iapPurchaseReceiptList = ArrayList<IAPV4.IAPV4Receipt?>()

        // Every pid is processed; a failure for one pid does not stop the loop, and each failure
        // is recorded at its own index.
        for (pid in marketPidList) {
            LoggerImpl.d("[HiveIAP] XiaomiStore transactionMultiFinish : $pid")
            val transaction = TransactionInfo.get(IAPV4Type.XIAOMI_APPSTORE.value, pid)

            var resultAPI: ResultAPI
            var iapPurchaseReceipt: IAPV4.IAPV4Receipt? = null
            if (transaction != null) {
                val purchaseInfo = try {
                    XiaomiStorePurchaseInfo(transaction.receipt)
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAP] XiaomiStore invalid transaction data: $e")
                    null
                }

                val productInfo = getProductInfo(transaction.marketPid)
                if (productInfo == null || purchaseInfo == null) {
                    LoggerImpl.w("[HiveIAP] XiaomiStore invalid transaction data")
                    resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4ResponseError, "[HiveIAP] XiaomiStore invalid response data")
                } else {
                    //사용소모 성공
                    LoggerImpl.dL("[HiveIAP] XiaomiStore transaction consume : $transaction")
                    LoggerImpl.dR("[HiveIAP] XiaomiStore transaction consume : ")

                    resultAPI = ResultAPI()
                    iapPurchaseReceipt = XiaomiStoreReceipt(productInfo, purchaseInfo, transaction.iapPayload ?: "")
                }
                // As in transactionFinish, an entry with unusable data is still deleted.
                TransactionInfo.remove(transaction)
            } else {
                LoggerImpl.w("[HiveIAP] XiaomiStore transactionFinish consume - not owned purchase item : $pid")
                resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4ResponseError, "[HiveIAP] XiaomiStore transactionFinish - not owned purchase item : $pid")
            }
            resultList.add(resultAPI)
            iapPurchaseReceiptList.add(iapPurchaseReceipt)
        }

        isPurchasing = false
        isRestoring = false

        // All results are reported in one callback, in the order of marketPidList.
        IAPV4Impl.onTransactionMultiFinish(resultList, marketPidList, iapPurchaseReceiptList, listener)
    }
}
