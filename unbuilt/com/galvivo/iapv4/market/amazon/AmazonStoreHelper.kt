/*
 * Wraps the Amazon in-app purchasing service as one PurchasingListener: requests go out through
 * PurchasingService, and the answers come back through the on...Response callbacks. Each callback
 * hands its answer to the one-shot Kotlin callback that the matching request stored. Receipts from
 * purchases and purchase-update pages are kept in an inventory map keyed by receipt id until
 * notifyFulfillment removes them. The user id and marketplace from the latest user-data answer are
 * compared with the values captured when a purchase starts. The host must forward onPause and
 * onResume, which drive a delayed fallback that fails a purchase still pending after the app
 * returns.
 */
package com.galvivo.iapv4.market.amazon

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.amazon.a.a.f.a_2
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder
import com.amazon.device.iap.internal.model.UserDataBuilder
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserDataResponse
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.logger.LoggerImpl

/**
 * Creating an instance starts the store session at once; iapUpdatedListener is called when
 * receipts turn up that no pending request is waiting for.
 */
internal class AmazonStoreHelper(
    activity: Activity,
    private val iapUpdatedListener: () -> Unit,
) : PurchasingListener {

    /**
     * Holds unfulfilled receipts by receipt id: successful purchases and non-canceled update
     * receipts add entries, while canceled receipts and notifyFulfillment remove them, and its
     * values are what getPurchaseUpdates reports.
     */
    private val inventory = mutableMapOf<String, Receipt>()
    /**
     * Only one purchase can be awaited at a time: a new purchase call replaces this, and it is
     * cleared once a matching response or the onResume fallback answers it.
     */
    private var purchaseListener: PurchaseListener? = null

    /**
     * Keeps the sku plus the user id and marketplace known when purchase was called, so a later
     * purchase response can be matched to this request.
     */
    private class PurchaseListener(
        val sku: String,
        val currentAmazonUserId: String?,
        val currentMarketPlace: String?,
        val outerListener: (PurchaseResponse) -> Unit,
    )

    /**
     * Set by getPurchaseUpdates and cleared after the last page is delivered; while it is null,
     * update results can only trigger iapUpdatedListener.
     */
    private var purchaseUpdateListener: ((PurchaseUpdatesResponse, List<Receipt>) -> Unit)? = null
    /**
     * Holds the callback for the product request in flight; a second request made before the first
     * answers replaces it, and the first caller's callback is then lost.
     */
    private var innerGetProductDataListener: ((ProductDataResponse) -> Unit)? = null
    /**
     * Accumulates product data across the 100-sku chunks of one getProductData call.
     */
    private var innerGetProductResponse: ProductDataResponse? = null

    var currentAmazonUserId: String? = null
    var currentMarketPlace: String? = null

    /**
     * Set by onPause and cleared by onResume; the delayed fallback in onResume checks it so no
     * failure is reported while the app is in the background.
     */
    private var isPause = false

    /**
     * Bounds in milliseconds for the onResume fallback delay; customDelayTime starts at the
     * default, so that value is kept when the manifest lookup fails.
     */
    private var defaultDelayTime = 5000L
    private var maxDelayTime = 30000L
    private var customDelayTime = 5000L

    /**
     * Registration comes before the first requests so their callbacks reach this object; the
     * purchase updates requested here arrive with no update listener set, so any receipts found go
     * to iapUpdatedListener.
     */
    init {
        PurchasingService.registerListener(activity.applicationContext, this)
        PurchasingService.enablePendingPurchases()
        a_2.a().apply {
            onActivityStarted(activity)
            onActivityResumed(activity)
        }
        PurchasingService.getUserData()
        PurchasingService.getPurchaseUpdates(false)
        customDelayTime = getCustomDelayTime()
        LoggerImpl.d("[HiveIAP] Amazon init customDelayTime : $customDelayTime")
    }

    /**
     * Sends chunks of at most 100 skus one after another: 250 ids run as 100, 100 and 50. The
     * first two chunks merge into innerGetProductResponse, and the listener gets one merged
     * response after the last chunk.
     */
    fun  getProductData(
        pidList: List<String>,
        listener: (ProductDataResponse) -> Unit,
    ) {
        if (pidList.size > 100) {
            LoggerImpl.i("[Amazon] more than 100 PID lists.")
            val list = pidList.filterIndexed { index, s -> index < 100 }
            // Turning a chunk into a set collapses duplicate ids.
            innerGetProductData(list.toSet()) { response ->
                innerGetProductResponse = innerGetProductResponse?.apply {
                    productData.putAll(response.productData)
                } ?:response

                val otherList = pidList.filterIndexed { index, s -> index >= 100 }
                getProductData(otherList, listener)
            }
        }
        else {
            LoggerImpl.i("[Amazon] less than 100 PID lists.")
            // For the final chunk, if earlier chunks were merged, this chunk's data is added and
            // the merged response is returned, carrying the first chunk's status; otherwise the
            // response passes through unchanged.
            innerGetProductData(pidList.toSet()) { response ->
                innerGetProductResponse?.apply {
                    productData.putAll(response.productData)
                    listener(this)
                }?: run  {
                    listener(response)
                }
                // Cleared so that a later product response calls nothing and a later request
                // starts with no merged response.
                innerGetProductDataListener = null
                innerGetProductResponse = null
            }
        }

    }

    private fun innerGetProductData(
        pidList: Set<String>,
        listener: (ProductDataResponse) -> Unit,
    ) {
        innerGetProductDataListener = listener
        PurchasingService.getProductData(pidList)
    }

    /**
     * Captures the user id and marketplace now so onPurchaseResponse can tell whether an answer
     * belongs to this purchase; any earlier pending purchase is dropped.
     */
    fun purchase(
        sku: String,
        listener: (PurchaseResponse) -> Unit,
    ) {
        purchaseListener = PurchaseListener(
            sku,
            currentAmazonUserId,
            currentMarketPlace,
            listener)
        PurchasingService.purchase(sku)
    }

    /**
     * onPurchaseUpdatesResponse keeps requesting pages until hasMore is false, then calls this
     * listener once with the whole inventory.
     */
    fun getPurchaseUpdates(listener: (PurchaseUpdatesResponse, List<Receipt>) -> Unit) {
        purchaseUpdateListener = listener
        PurchasingService.getPurchaseUpdates(false)
    }

    /**
     * Removing the receipt first keeps it out of the next inventory list even before the store
     * confirms the fulfillment.
     */
    fun notifyFulfillment(receiptId: String) {
        inventory.remove(receiptId)
        PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED)
    }

    /**
     * Re-reads user data and purchase history. If a purchase is still awaited, it waits
     * customDelayTime and, unless paused again, answers with FAILED. A real response that arrives
     * first clears purchaseListener, so the fallback then does nothing.
     */
    fun onResume() {
        isPause = false
        // 복귀 시 user data 가져오기
        PurchasingService.getUserData()
        // 복귀 시 구매내역 가져오기
        PurchasingService.getPurchaseUpdates(false)

        if (purchaseListener != null) {
            Handler(Looper.getMainLooper()).postDelayed({
                if (isPause) return@postDelayed

                purchaseListener?.run {
                    this.outerListener.invoke(
                        PurchaseResponseBuilder().run {
                            // The synthesized response uses a fresh RequestId and the current user
                            // data, not the values captured when the purchase started.
                            this.setRequestId(RequestId())
                            this.setRequestStatus(PurchaseResponse.RequestStatus.FAILED)
                            this.setUserData(UserDataBuilder().run {
                                this.setUserId(this@AmazonStoreHelper.currentAmazonUserId)
                                this.setMarketplace(this@AmazonStoreHelper.currentMarketPlace)
                                this.build()
                            })
                            this.build()
                        }
                    )
                    purchaseListener = null

                }
            }, customDelayTime)
        }
    }

    fun onPause() {
        isPause = true
    }

    override fun onUserDataResponse(response: UserDataResponse) {
        LoggerImpl.i("[HiveIAP] Amazon onUserDataResponse")

        // On failure the earlier id and marketplace are kept.
        if (response.requestStatus == UserDataResponse.RequestStatus.SUCCESSFUL) {
            currentAmazonUserId = response.userData.userId
            currentMarketPlace = response.userData.marketplace
            LoggerImpl.dL("[HiveIAP] Amazon onUserDataResponse - " +
                "\nuser id: $currentAmazonUserId" +
                "\nmarket place: $currentMarketPlace"
            )
        }
        else {
            LoggerImpl.w("[HiveIAP] Amazon onUserDataResponse failed. statue code: ${response.requestStatus}")
        }
    }

    override fun onProductDataResponse(response: ProductDataResponse) {
        LoggerImpl.iL("[HiveIAP] Amazon onProductDataResponse: $response")
        LoggerImpl.iR("[HiveIAP] Amazon onProductDataResponse")
        // With no request in flight, the response is dropped.
        innerGetProductDataListener?.invoke(response)
    }

    override fun onPurchaseResponse(response: PurchaseResponse) {
        LoggerImpl.iL("[HiveIAP] Amazon onPurchaseResponse: $response")
        LoggerImpl.iR("[HiveIAP] Amazon onPurchaseResponse")

        // A successful receipt enters the inventory even when it does not match the pending
        // purchase.
        if (response.requestStatus == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            inventory.put(response.receipt.receiptId, response.receipt)
        }
        purchaseListener?.apply {
            // The response counts as the pending purchase's only if sku, user id and marketplace
            // all match; otherwise the pending listener stays and iapUpdatedListener is notified.
            // With no pending purchase, nothing is notified.
            if (response.receipt.sku == sku &&
                currentAmazonUserId == this@AmazonStoreHelper.currentAmazonUserId &&
                currentMarketPlace == this@AmazonStoreHelper.currentMarketPlace
            ) {
                outerListener.invoke(response)
                this@AmazonStoreHelper.purchaseListener = null
            }
            else {
                iapUpdatedListener.invoke()
            }
        }
    }

    override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse) {
        LoggerImpl.iL("[HiveIAP] Amazon onPurchaseUpdatesResponse")
        LoggerImpl.iR("[HiveIAP] Amazon onPurchaseUpdatesResponse: $response")

        // Canceled receipts leave the inventory and others are added or replaced by receipt id, so
        // repeated pages do not duplicate entries.
        if (response.requestStatus == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            response.receipts?.run {
                if(isNotEmpty()) {
                    response.receipts.forEach {
                        if (it.isCanceled) {
                            inventory.remove(it.receiptId)
                        } else {
                            inventory[it.receiptId] = it
                        }
                    }
                }
            }
        }

        // While more pages remain, the next one is requested and nothing is reported yet.
        if (response.hasMore()) {
            PurchasingService.getPurchaseUpdates(false)
        }
        else {
            // A copy, so later inventory changes do not alter what the listener received.
            val valueList = inventory.values.toMutableList()
            purchaseUpdateListener?.apply {
                invoke(response, valueList)
                purchaseUpdateListener = null
            }?: run {
                if (valueList.isNotEmpty()) {
                    iapUpdatedListener.invoke()
                }
            }
        }
    }

    /**
     * Reads whole seconds from application meta-data and converts them to clamped milliseconds. A
     * value of 3 gives 5000, 10 gives 10000, and 45 or a negative value gives 30000; a missing key
     * reads as 0 and so gives 5000.
     */
    private fun getCustomDelayTime(): Long {
        var delayTime: Long

        try {
            val applicationInfo: ApplicationInfo = HiveCoreInitializer.initContext.packageManager.
            getApplicationInfo(HiveCoreInitializer.initContext.packageName, PackageManager.GET_META_DATA)
            val bundle = applicationInfo.metaData
            delayTime = bundle.getInt("com.galvivo.iapv4.amazon_purchase_delay").toLong() * 1000

            if (delayTime in 0 until defaultDelayTime) delayTime = defaultDelayTime
            else if (delayTime !in defaultDelayTime until maxDelayTime) delayTime = maxDelayTime
        } catch (e: Exception) {
            // If the lookup throws, such as when there is no meta-data bundle, the current value
            // is kept, which is 5000 during init.
            LoggerImpl.w("[HiveIAP] Amazon getCustomDelayTime exception : $e")
            delayTime = customDelayTime
        }

        return delayTime
    }
}
