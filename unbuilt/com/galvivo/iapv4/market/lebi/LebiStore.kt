/*
 * Connects the Lebi market, checks the balance before a purchase, turns stored transactions into
 * receipts when they are finished or restored, and opens a charge page in a UI activity. Two
 * shared flags, isPurchasing and isRestoring, make purchase and restore turn each other away, and
 * each returns -3 while either flag is set. The finish methods and onDestroy clear the flags.
 * marketConnect must run before getBalanceInfo or purchase, because it is the only place that
 * assigns the lateinit mHelper they use. Purchase, restore and finish all read and remove entries
 * from IapV4Impl.TransactionInfo, filtered by the HIVE_LEBI market id.
 */
package com.galvivo.iapv4.market.lebi

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.core.Configuration
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IapV4Impl
import com.galvivo.iapv4.market.lebi.wechat.LebiWXPay
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.Resource
import java.net.URLEncoder

object LebiStore : BaseMarketAPI() {
    /**
     * Lateinit list handed to internalProductInfo. Reading it before it has been assigned throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var lebiStoreProducts: ArrayList<LebiStoreProduct>
    /**
     * Set by purchase once its checks pass. Cleared by finishPurchaseTransaction,
     * transactionFinish, transactionMultiFinish and onDestroy.
     */
    internal var isPurchasing = false
    /**
     * Set by restore when any stored HIVE_LEBI transaction exists. Cleared by
     * finishRestoreTransaction, both transaction finish methods and onDestroy.
     */
    internal var isRestoring = false
    /**
     * Replaced with a new instance on every marketConnect call. getBalanceInfo, and through it
     * purchase, call it.
     */
    internal lateinit var mHelper: LebiStoreHelper

    internal lateinit var lebiBlackListUrl: ArrayList<String>

    init {
        LoggerImpl.d("[HiveIAP] create LebiStore")
    }

    /**
     * Market connection and initialization
     */
    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.d("[HiveIAP] LebiStore marketConnect")

        // Main-looper handler handed to the initialize callback, so that callback can report on
        // the UI thread.
        val mainHandler = Handler(Looper.getMainLooper())

        // Created before the market-data check, so mHelper exists even when the connect fails at
        // the next step.
        mHelper = LebiStoreHelper()

        // Holds only HIVE_LEBI. It is reported to the listener on the early failure and also
        // passed to the initialize callback.
        val newMarketIdList = ArrayList<IAPV4.IAPV4Type>()
        newMarketIdList.add(IAPV4.IAPV4Type.HIVE_LEBI)

        // Fails with -5 and IAPV4FailMarketConnect before any helper request is made, and marks
        // the market uninitialized.
        if (!isMarketValueInitialized()) { // internal error
            val errorMessage = "[HiveIAP] LebiStore market data is nothing."
            LoggerImpl.e(errorMessage)
            setInitialized(false)
            listener.onIAPV4MarketInfo(ResultAPI(-5, ResultAPI.Code.IAPV4FailMarketConnect, errorMessage), newMarketIdList)
            return
        }

        // Only logs each configured pid. The pid list is not checked here.
        for (sPid in market.getMarketPidList()) {
            LoggerImpl.i("[HiveIAP] LebiStore pid : $sPid")
        }

        // LebiStore initialize 요청
        mHelper.initialize(marketConnectInitCallback(mainHandler, listener, newMarketIdList))

        // LebiStore BlackList 요청
        mHelper.requestBlackListScheme(marketConnectBlackListCallback())
    }

    /**
     * Return Product list
     */
    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] LebiStore shopInfo")
        // Lookup and listener reporting happen in internalProductInfo. The string only labels this
        // market.
        internalProductInfo("LebiStore", lebiStoreProducts, listener)
    }

    /**
     * Excute purchase
     */
    @Synchronized
    override fun purchase(marketPid: String, iapPayload: String?, quantity: Int, listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.d("[HiveIAP] LebiStore purchase")

        val mainHandler = Handler(Looper.getMainLooper())

        // The purchasing check comes before the restoring check, so when both flags are set the
        // error code is IAPV4InProgressPurchasing. Neither rejection changes a flag.
        if (isPurchasing) {
            val errorMessage = "[HiveIAP] LebiStore purchase error: now Purchasing!"
            LoggerImpl.e(errorMessage)
            IapV4Impl.onPurchaseFinish(ResultAPI(-3, ResultAPI.Code.IAPV4InProgressPurchasing, errorMessage), null, listener)
            return
        }
        if (isRestoring) {
            val errorMessage = "[HiveIAP] LebiStore purchase error: now Restoring!"
            LoggerImpl.e(errorMessage)
            IapV4Impl.onPurchaseFinish(ResultAPI(-3, ResultAPI.Code.IAPV4InProgressRestoring, errorMessage), null, listener)
            return
        }

        // A blank uid or session opens the sync UI and returns before isPurchasing is set, so the
        // flag stays false. The sync callback then decides what happens next.
        val account = HiveLifecycle.getAccount()
        val uid = account.getUid()
        val uidSession = account.getUidSession()
        if (uid.isNullOrBlank() || uidSession.isNullOrBlank()) {
            val errorMessage = "[HiveIAP] LebiStore purchase error: Need to sync to HIVE!"
            LoggerImpl.e(errorMessage)
            HiveUiActivity.launch(HiveActivity.getRecentActivity(), purchaseSyncCallback(listener))
            return
        }

        // Set before the asynchronous balance query. It stays true until one of the clearing
        // methods runs.
        isPurchasing = true

        // 잔액 조회 후 구매를 진행한다
        getBalanceInfo(purchaseBalanceCallback(marketPid, listener, iapPayload, mainHandler))
    }

    /**
     * Restore transaction
     */
    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] LebiStore restore")

        // Same guard order as purchase, with each rejection sent through onRestoreFinish with a
        // null receipt list.
        if (isPurchasing) {
            val errorMessage = "[HiveIAP] LebiStore restore error: now Purchasing!"
            LoggerImpl.e(errorMessage)
            IapV4Impl.onRestoreFinish(ResultAPI(-3, ResultAPI.Code.IAPV4InProgressPurchasing, errorMessage), null, listener)
            return
        }
        if (isRestoring) {
            val errorMessage = "[HiveIAP] LebiStore restore error: now Restoring!"
            LoggerImpl.e(errorMessage)
            IapV4Impl.onRestoreFinish(ResultAPI(-3, ResultAPI.Code.IAPV4InProgressRestoring, errorMessage), null, listener)
            return
        }

        // Any HIVE_LEBI entry sets the flag. For example, three stored entries with one Lebi entry
        // still give true, and none give false.
        val transactions = IapV4Impl.TransactionInfo.get()
        for (info in transactions) {
            if (info.marketId == IAPV4.IAPV4Type.HIVE_LEBI.value) {
                isRestoring = true
            }
        }
        if (isRestoring) {
            finishRestoreTransaction(listener)
        } else {
            val errorMessage = "[HiveIAP] LebiStore restore transaction is nothing"
            LoggerImpl.i(errorMessage)
            // Code 10 reports an empty restore. The message given to the listener differs from the
            // one logged just above.
            IapV4Impl.onRestoreFinish(ResultAPI(10, ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] LebiStore restore HIVEIAP_RESTORE_NOT_OWNED"), null, listener)
        }
    }

    /**
     * Consume transaction
     */
    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        // Stored entries are keyed by market id and pid. A receipt that fails to parse, or a pid
        // with no product info, yields -8 IAPV4LebiFinishFail.
        LoggerImpl.d("[HiveIAP] LebiStore transactionFinish : $marketPid")
        var result: ResultAPI
        var resultReceipt: LebiStoreReceipt? = null

        val transactionInfo = IapV4Impl.TransactionInfo.get(IAPV4.IAPV4Type.HIVE_LEBI.value, marketPid)
        if (transactionInfo != null) {
            var purchaseInfo: LebiStorePurchaseInfo? = null
            try {
                // A parse exception is only logged. purchaseInfo stays null and the result becomes
                // a failure below.
                purchaseInfo = LebiStorePurchaseInfo(transactionInfo.receipt)
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] LebiStore invalid transaction data: $e")
            }
            val marketProductInfo = getProductInfo(transactionInfo.marketPid)
            result = if (marketProductInfo != null && purchaseInfo != null) {
                LoggerImpl.dL("[HiveIAP] LebiStore transaction consume : $transactionInfo")
                LoggerImpl.dR("[HiveIAP] LebiStore transaction consume : ${transactionInfo.marketPid}")
                // A null payload becomes an empty string in the receipt.
                resultReceipt = LebiStoreReceipt(marketProductInfo, transactionInfo.iapPayload
                        ?: "", purchaseInfo)
                ResultAPI()
            } else {
                val message = "[HiveIAP] LebiStore invalid response data"
                LoggerImpl.w("[HiveIAP] LebiStore invalid transaction data")
                ResultAPI(-8, ResultAPI.Code.IAPV4LebiFinishFail, message)
            }
            // Removed whether the receipt built or not, so a second finish call for the same pid
            // reports not owned.
            IapV4Impl.TransactionInfo.remove(transactionInfo)
        } else {
            val errorMessage = "[HiveIAP] LebiStore transactionFinish - not owned purchase item : $marketPid"
            LoggerImpl.w("[HiveIAP] LebiStore transactionFinish consume - not owned purchase item : $marketPid")
            result = ResultAPI(-8, ResultAPI.Code.IAPV4LebiFinishFail, errorMessage)
        }

        // Both flags are cleared on every outcome, including not owned, so a stuck purchase or
        // restore ends here.
        isPurchasing = false
        isRestoring = false
        IapV4Impl.onTransactionFinish(result, marketPid, resultReceipt, listener)
    }

    /**
     * Runs the same per-pid logic as transactionFinish. resultList and resultReceiptList line up
     * by index with marketPidList. For example, [a, b] with only a stored gives [success, -8] and
     * [receipt, null].
     */
    override fun transactionMultiFinish(marketPidList: ArrayList<String>,
                                        listener: IAPV4.IAPV4TransactionMultiFinishListener) {
        LoggerImpl.d("[HiveIAP] LebiStore transactionMultiFinish")
        val resultList = arrayListOf<ResultAPI>()
        val resultReceiptList = arrayListOf<IAPV4.IAPV4Receipt?>()

        for (marketPid in marketPidList) {
            var result: ResultAPI
            var resultReceipt: LebiStoreReceipt? = null
            LoggerImpl.d("[HiveIAP] LebiStore transactionMultiFinish : $marketPid")

            val transactionInfo = IapV4Impl.TransactionInfo.get(IAPV4.IAPV4Type.HIVE_LEBI.value, marketPid)
            if (transactionInfo != null) {
                var purchaseInfo: LebiStorePurchaseInfo? = null
                try {
                    purchaseInfo = LebiStorePurchaseInfo(transactionInfo.receipt)
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAP] LebiStore invalid transaction data: $e")
                }

                val marketProductInfo = getProductInfo(transactionInfo.marketPid)
                result = if (marketProductInfo != null && purchaseInfo != null) {
                    LoggerImpl.dL("[HiveIAP] LebiStore transaction consume : $transactionInfo")
                    LoggerImpl.dR("[HiveIAP] LebiStore transaction consume : ")
                    resultReceipt = LebiStoreReceipt(marketProductInfo,
                            transactionInfo.iapPayload ?: "", purchaseInfo)
                    ResultAPI()
                } else {
                    LoggerImpl.w("[HiveIAP] LebiStore invalid transaction data")
                    val message = "[HiveIAP] LebiStore invalid response data"
                    ResultAPI(-8, ResultAPI.Code.IAPV4LebiFinishFail, message)
                }

                IapV4Impl.TransactionInfo.remove(transactionInfo)
            } else {
                val errorMessage = "[HiveIAP] LebiStore transactionFinish - not owned purchase item : $marketPid"
                LoggerImpl.w("[HiveIAP] LebiStore transactionFinish consume - not owned purchase item : $marketPid")
                result = ResultAPI(-8, ResultAPI.Code.IAPV4LebiFinishFail, errorMessage)
            }

            resultList.add(result)
            resultReceiptList.add(resultReceipt)
        } // end FOR-array

        // Cleared once after the whole loop, not per pid.
        isPurchasing = false
        isRestoring = false

        IapV4Impl.onTransactionMultiFinish(resultList, marketPidList,
                resultReceiptList, listener)
    }

    /**
     * Return Balance
     */
    override fun getBalanceInfo(listener: IAPV4.IAPV4BalanceInfoListener) {
        LoggerImpl.d("[HiveIAP] LebiStore balance")
        val mainHandler = Handler(Looper.getMainLooper())

        // Needs the helper assigned by marketConnect. Calling this first throws
        // UninitializedPropertyAccessException.
        mHelper.balance(balanceCallback(mainHandler, listener))
    }

    /**
     * Show Payment UI (body null)
     */
    override fun showMarketSelection(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.d("[HiveIAP] LebiStore showPayment")
        val errorMessage = "[HiveIAP] LebiStore showPayment not supported mIWXAPI"
        LoggerImpl.w(errorMessage)
        // Always answers -2 IAPV4MarketNotSupportedAPI with a null market list.
        listener.onIAPV4MarketInfo(ResultAPI(-2, ResultAPI.Code.IAPV4MarketNotSupportedAPI, errorMessage), null)
    }

    /**
     * The same uid and session check as purchase applies, with its own sync callback when either
     * value is blank.
     */
    override fun showCharge(listener: IAPV4.IAPV4BalanceInfoListener) {
        LoggerImpl.d("[HiveIAP] LebiStore showCharge")

        val account = HiveLifecycle.getAccount()
        val uid = account.getUid()
        val uidSession = account.getUidSession()
        if (uid.isNullOrBlank() || uidSession.isNullOrBlank()) {
            val errorMessage = "[HiveIAP] LebiStore purchase error: Need to sync to HIVE!"
            LoggerImpl.e(errorMessage)
            HiveUiActivity.launch(HiveActivity.getRecentActivity(), showChargeSyncCallback(listener))
            return
        }

        // 레비스토어 쿼리 파라미터를 구성한다.
        var chargeUrlQueryString: String
        // Stands in for null account fields, so every key is still sent, possibly as "key=" with
        // nothing after it.
        val emptyString = ""
        val chargeUrlQueryParams = HashMap<String, String>()

        // 레비스토어 충전 화면 배경 설정
        val updatedIntent = Intent()
        // The only extra on the intent. The URL query travels through the callback instead.
        updatedIntent.putExtra("hive_ui_clear_background", true)

        chargeUrlQueryParams["uid"] = account.getUid() ?: emptyString
        chargeUrlQueryParams["sessionKey_hive"] = account.getUidSession() ?: emptyString

        chargeUrlQueryParams["vid"] = account.getVid() ?: emptyString
        chargeUrlQueryParams["vid_type"] = account.getVidType() ?: emptyString
        // The access token is sent under sessionKey_lc.
        chargeUrlQueryParams["sessionKey_lc"] = account.getAccessToken() ?: emptyString
        chargeUrlQueryParams["appid"] = Configuration.getAppId()
        chargeUrlQueryParams["did"] = account.getDid() ?: emptyString
        chargeUrlQueryParams["wid"] = LebiWXPay.getWechatAppId()

        // 위챗 설정이 없거나 단말에 위챗 앱이 설치되지 않았으면 isWcht=N
        if (LebiWXPay.getWechatAppId()
                        .isBlank() || LebiWXPay.getWechatPaymentKey()
                        .isBlank()
                || !LebiWXPay.isWechatAppInstalled(HiveActivity.getRecentActivity())) {
            chargeUrlQueryParams["isWcht"] = "N"
        } else {
            chargeUrlQueryParams["isWcht"] = "Y"
        }
        chargeUrlQueryParams["accType"] = "i" // fixed
        // The uid session is sent a second time, under sessionkey as well as sessionKey_hive.
        chargeUrlQueryParams["sessionkey"] = account.getUidSession() ?: emptyString
        chargeUrlQueryParams["enable_cookie"] = "no"

        // charge 표시용 쿼리스트링을 빌드한다.
        val queryStringBuilder = StringBuilder()
        // HashMap gives no fixed order, so the pairs can come out in any sequence. Values are
        // URL-encoded, so '+', '&' or '=' in a token reach the page unchanged.
        val iter = chargeUrlQueryParams.entries.iterator()
        // An '&' is added only while more entries remain, so there is no trailing separator. For
        // example, two pairs give "uid=1&did=2". Keys are appended without encoding.
        while (iter.hasNext()) {
            val param = iter.next()
            queryStringBuilder.append(param.key)
                    .append('=')
                    .append(URLEncoder.encode(param.value, Charsets.UTF_8.name()))
            if (iter.hasNext()) {
                queryStringBuilder.append('&')
            }
        }
        chargeUrlQueryString = queryStringBuilder.toString()

        // The built query string goes to showChargeCallback, not to launch itself.
        HiveUiActivity.launch(
                HiveActivity.getRecentActivity(),
                updatedIntent,
                showChargeCallback(
                        chargeUrlQueryString,
                        listener
                )
        )
    }

    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[HiveIAP] LebiStore destroy")

        // Resets the initialized state and both flags before the base class teardown.
        setInitialized(false)
        isPurchasing = false
        isRestoring = false

        super.onDestroy(activity)
    }

    // //////// Internal /////////////

    internal fun finishPurchaseTransaction(result: ResultAPI, marketPid: String, iapPayload: String?, purchaseInfo: LebiStorePurchaseInfo?, purchaseListener: IAPV4.IAPV4PurchaseListener) {
        // A receipt is built only when the result succeeded, the pid has product info and
        // purchaseInfo exists. Otherwise the result is passed on unchanged with a null receipt, so
        // a success result can arrive with no receipt.
        LoggerImpl.d("[HiveIAP] LebiStore finish purchase transaction: $result")

        val productInfo = getProductInfo(marketPid)
        var receipt: LebiStoreReceipt? = null
        if (result.isSuccess && productInfo != null && purchaseInfo != null) {
            receipt = LebiStoreReceipt(productInfo, iapPayload ?: "", purchaseInfo, false)
        }

        // Clears only isPurchasing. isRestoring is left as it was.
        isPurchasing = false
        IapV4Impl.onPurchaseFinish(result, receipt, purchaseListener)
    }

    // 저장된 레비스토어 트랜잭션을 복원 영수증 목록으로 변환한다
    private fun finishRestoreTransaction(restoreListener: IAPV4.IAPV4RestoreListener) {
        // Builds receipts without removing the stored entries, which stay until transactionFinish
        // or transactionMultiFinish removes them. An entry whose receipt fails to parse, or whose
        // pid has no product info, is skipped with a warning.
        LoggerImpl.d("[HiveIAP] LebiStore finish restore transaction")

        val restoreItemList = ArrayList<IAPV4.IAPV4Receipt>()
        val transactionInfoList = IapV4Impl.TransactionInfo.get()
        for (info in transactionInfoList) {
            if (info.marketId == IAPV4.IAPV4Type.HIVE_LEBI.value) {
                var purchaseInfo: LebiStorePurchaseInfo? = null
                try {
                    purchaseInfo = LebiStorePurchaseInfo(info.receipt)
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAP] LebiStore invalid response data: $e")
                }

                val productInfo = getProductInfo(info.marketPid)
                if (productInfo != null && purchaseInfo != null) {
                    val receipt = LebiStoreReceipt(productInfo, info.iapPayload
                            ?: "", purchaseInfo)
                    restoreItemList.add(receipt)
                } else {
                    LoggerImpl.w("[HiveIAP] LebiStore invalid response data")
                }
            } // end IF-market id
        } // end FOR-transactionInfoList

        // When every Lebi entry was skipped, this reports code 10 even though restore found
        // entries. isRestoring is cleared on both branches.
        if (restoreItemList.isEmpty()) {
            val errorMessage = "[HiveIAP] LebiStore restore not owned"
            LoggerImpl.i("[HiveIAP] LebiStore restore not owned.")
            isRestoring = false
            IapV4Impl.onRestoreFinish(ResultAPI(10, ResultAPI.Code.IAPV4NothingToRestore, errorMessage), null, restoreListener)
        } else {
            isRestoring = false
            // The success message includes the count of restored receipts.
            val successMessage = "[HiveIAP] LebiStore restore success: " + restoreItemList.size
            LoggerImpl.i(successMessage)
            IapV4Impl.onRestoreFinish(ResultAPI(0, ResultAPI.Code.Success, successMessage), restoreItemList, restoreListener)
        }
    }

    // Lebi IAP error code -> IAPV4 Convert method (SDK interface support)
    internal fun lebiIAPV4ErrorCodeConvert(result: ResultAPI) {
        // Mutates the given result in place. Only the eleven legacy Lebi codes listed are mapped
        // to their IAPV4 counterparts. Any other code returns early, leaving both code and message
        // untouched.
        when (result.code) {
            ResultAPI.Code.IAPLebiInitializeNetworkError -> {
                result.code = ResultAPI.Code.IAPV4LebiInitializeNetworkError
            }
            ResultAPI.Code.IAPLebiInitializeJsonException -> {
                result.code = ResultAPI.Code.IAPV4LebiInitializeJsonException
            }
            ResultAPI.Code.IAPLebiPurchaseNetworkError -> {
                result.code = ResultAPI.Code.IAPV4LebiPurchaseNetworkError
            }
            ResultAPI.Code.IAPLebiPurchaseJsonException -> {
                result.code = ResultAPI.Code.IAPV4LebiPurchaseJsonException
            }
            ResultAPI.Code.IAPLebiVerifyOrderNetworkError -> {
                result.code = ResultAPI.Code.IAPV4LebiVerifyOrderNetworkError
            }
            ResultAPI.Code.IAPLebiVerifyOrderJsonException -> {
                result.code = ResultAPI.Code.IAPV4LebiVerifyOrderJsonException
            }
            ResultAPI.Code.IAPLebiBalanceNetworkError -> {
                result.code = ResultAPI.Code.IAPV4LebiBalanceNetworkError
            }
            ResultAPI.Code.IAPLebiBalanceParamJsonException -> {
                result.code = ResultAPI.Code.IAPV4LebiBalanceParamJsonException
            }
            ResultAPI.Code.IAPLebiPostException -> {
                result.code = ResultAPI.Code.IAPV4LebiPostException
            }
            ResultAPI.Code.IAPLebiInternalRequestException -> {
                result.code = ResultAPI.Code.IAPV4LebiInternalRequestException
            }
            ResultAPI.Code.IAPLebiRestoreNetworkError -> {
                result.code = ResultAPI.Code.IAPV4LebiRestoreNetworkError
            }
            else -> return
        }
        // Replaces the message with the resource string for the new code's key. If no string is
        // found, the code's enum name is used.
        val str = Resource.getString(result.code.key)
        result.message = str ?: result.code.name
    }
}
