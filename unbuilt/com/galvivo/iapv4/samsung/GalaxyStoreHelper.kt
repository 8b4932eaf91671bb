/*
 * Wraps the Samsung IAP SDK's IapHelper so that each store call reports to a callback taking a
 * non-null ErrorVo. When the SDK hands back a null ErrorVo, or refuses to start a request, the
 * wrappers pass a new ErrorVo and null data instead. consumeItem chains an owned-list query into a
 * consume request, and disposeIapHelper releases the SDK helper.
 */
package com.galvivo.iapv4.samsung

import android.content.Context
import com.prilerex.hivecore.Configuration
import com.samsung.android.sdk.iap.lib.helper.HelperDefine
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import com.samsung.android.sdk.iap.lib.vo.ErrorVo
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo

class GalaxyStoreHelper(context: Context) {

    /**
     * The SDK shows its own error dialogs; TEST and SANDBOX zones run in test mode, and every
     * other zone runs in production mode.
     */
    internal val iapHelper: IapHelper =
        IapHelper.getInstance(context).apply {
            setShowErrorDialog(true)

            if (Configuration.zone == Configuration.ZoneType.TEST || Configuration.zone == Configuration.ZoneType.SANDBOX) {
                setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_TEST)
            } else {
                setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION)
            }
        }

    fun getProductsDetails(productIds: String, callback: (ErrorVo, ArrayList<ProductVo>?) -> Unit) {
        // A non-null errorVo is passed on with the product list even when it reports an error, so
        // callers must inspect both.
        iapHelper.getProductsDetails(productIds) { errorVo, productList ->
            errorVo?.let {
                callback(errorVo, productList)
            } ?: run {
                callback(ErrorVo(), null)
            }
        }
    }

    /**
     * The default pass-through is unused by GalaxyStore, which always sends a JSON string.
     */
    fun purchaseItem(itemId: String, passThroughParam: String = "", callback: (ErrorVo, PurchaseVo?) -> Unit) {
        val isSuccess = iapHelper.startPayment(itemId, passThroughParam) { errorVo, purchaseVo ->
            errorVo?.let {
                callback(errorVo, purchaseVo)
            } ?: run {
                callback(ErrorVo(), null)
            }
        }

        // A refused start reports failure synchronously, before any SDK callback could run.
        if (!isSuccess) {
            callback(ErrorVo(), null)
        }
    }

    fun getConsumableOwnedList(callback: (ErrorVo, ArrayList<OwnedProductVo>?) -> Unit) {
        getOwnedList("item", callback)
    }

    fun getSubscriptionOwnedList(callback: (ErrorVo, ArrayList<OwnedProductVo>?) -> Unit) {
        getOwnedList("subscription", callback)
    }

    /**
     * productType is passed unchanged to the SDK; this class uses "item", "subscription" and
     * "all".
     */
    fun getOwnedList(productType: String, callback: (ErrorVo, ArrayList<OwnedProductVo>?) -> Unit) {
        val isSuccess = iapHelper.getOwnedList(productType) { errorVo, ownedList ->
            errorVo?.let {
                callback(errorVo, ownedList)
            } ?: run {
                callback(ErrorVo(), null)
            }
        }

        if (!isSuccess) {
            callback(ErrorVo(), null)
        }
    }

    fun consumeItem(marketPid: String, callback: (ErrorVo, OwnedProductVo?) -> Unit) {
        // The owned-list error is ignored; only the list is used, filtered to entries whose itemId
        // matches marketPid.
        getOwnedList("all") { _, productList ->
            val ownedList = productList?.filter { it.itemId == marketPid }

            if (ownedList.isNullOrEmpty()) {
                callback(ErrorVo(), null)
                return@getOwnedList
            }

            // Only the first match is used; a subscription comes back with error code 0 and the
            // owned product, and nothing is consumed.
            if (ownedList[0].type == "subscription") {
                callback(ErrorVo().apply { setError(0, "") }, ownedList[0])
                return@getOwnedList
            }

            val purchaseId = ownedList[0].purchaseId

            val isSuccess = iapHelper.consumePurchasedItems(purchaseId) { errorVo, consumeList ->
                errorVo?.let {
                    // Success needs error code 0, a non-null result list, and a status code of 0
                    // on the list's first entry; only then does the caller get the owned product.
                    if (errorVo.errorCode == 0 && consumeList != null && consumeList[0]?.statusCode == 0) {
                        callback(errorVo, ownedList[0])
                    } else {
                        callback(errorVo, null) // 구매 정보 소비 실패
                    }
                } ?: run {
                    callback(ErrorVo(), null) // 구매 정보 소비 실패
                }
            }

            if (!isSuccess) {
                callback(ErrorVo(), null) // 구매 정보 소비 실패
            }
        }
    }

    fun disposeIapHelper() {
        iapHelper.dispose()
    }
}
