/*
 * Wraps the Facebook cloud gaming InAppPurchaseLibrary calls for readiness, catalog, purchase,
 * purchase listing and consumption, turning each asynchronous GraphResponse into a Kotlin callback
 * with a success flag. Every method checks the response in the same order: a null response, then a
 * Graph error, then the expected JSON payload, logging a warning and reporting false at the first
 * check that fails. Catalog and purchase payloads become FBCloudGameProduct and
 * FBCloudGamePurchase objects built straight from each JSON object. consumePurchase chains
 * getPurchases before the consume call, so a product can only be consumed if it appears in that
 * listing.
 */
package com.galvivo.iapv4.facebook

import android.content.Context
import com.facebook.FacebookRequestError
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary
import com.galvivo.analytics.logger.LoggerImpl
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only the Context handed to each library call and keeps no other state between calls.
 */
class FBCloudGameHelper(val context: Context) {
    /**
     * Reports true only when the ready response carries a JSON object with zero keys; a null
     * response, a Graph error, a missing object or an object with any key all report false. For
     * example, a body of {} yields true, while {"x":1} yields false.
     */
    fun onReady(callback: (Boolean) -> Unit) {
        InAppPurchaseLibrary.onReady(context, GraphRequestCallback@{ graphResponse ->
            if (graphResponse == null) {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper onReady() graphResponse == null")
                callback(false)
                return@GraphRequestCallback
            } else if (graphResponse.error != null) {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper onReady() graphResponse.error != null")
                LoggerImpl.wL("[HiveIAP] graphResponse: $graphResponse")
                callback(false)
                return@GraphRequestCallback
            } else if (graphResponse.jsonObject == null) {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper onReady() jsonObject is null")
                callback(false)
                return@GraphRequestCallback
            }

            // The object was already checked for null above, so the safe call only satisfies the
            // nullable type.
            graphResponse.jsonObject.let {
                if (it?.length() == 0) {
                    callback(true)
                } else {
                    LoggerImpl.w("[HiveIAP] FBCloudGameHelper onReady() jsonObject is not empty.")
                    callback(false)
                }
            }
        })
    }


    /**
     * Builds one FBCloudGameProduct per array element and reports success only when at least one
     * was built; an empty array reports false with a null list, not an empty one.
     */
    fun getCatalog(callback: (Boolean, ArrayList<FBCloudGameProduct>?) -> Unit) {
        InAppPurchaseLibrary.getCatalog(context, GraphRequestCallback@{ graphResponse ->
            if (graphResponse == null) {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper getCatalog() graphResponse == null")
                callback(false, null)

                return@GraphRequestCallback
            } else if (graphResponse.error != null) {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper getCatalog() graphResponse.error != null")
                LoggerImpl.w("[HiveIAP] graphResponse: $graphResponse")

                callback(false, null)

                return@GraphRequestCallback
            } else if (graphResponse.jsonArray == null) {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper getCatalog() jsonArray is null")
                callback(false, null)

                return@GraphRequestCallback
            }

            LoggerImpl.i("[HiveIAP] FBCloudGameHelper getCatalog() graphResponse.jsonArray != null")

            try {
                val products = graphResponse.jsonArray ?: JSONArray()
                val skuList = ArrayList<FBCloudGameProduct>()

                for (i in 0 until products.length()) {
                    // getJSONObject throws if an element is not a JSON object, and the catch below
                    // then drops the whole catalog instead of returning a partial list.
                    val item = products.getJSONObject(i)
                    val product = FBCloudGameProduct(item)
                    skuList.add(product)
                }

                if (!skuList.isEmpty()) {
                    callback(true, skuList)
                } else {
                    LoggerImpl.w("[HiveIAP] FBCloudGameHelper getCatalog() products is empty.")
                    callback(false, null)
                }
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper getCatalog() Exception: ${e.message}")
                callback(false, null)
            }
        })
    }

    /**
     * Unlike getCatalog, forwards the Graph error object to the callback; a response with neither
     * an error nor an object reports false with both values null.
     */
    fun purchase(productId: String, developerPayload: String?, callback: (Boolean, FacebookRequestError?, FBCloudGamePurchase?) -> Unit) {
        InAppPurchaseLibrary.purchase(context, productId, developerPayload,
                GraphRequestCallback@{ graphResponse ->
                    if (graphResponse == null) {
                        LoggerImpl.w("[HiveIAP] FBCloudGameHelper purchase() graphResponse == null")
                        callback(false, null, null)
                        return@GraphRequestCallback
                    } else if (graphResponse.error != null) {
                        LoggerImpl.w("[HiveIAP] FBCloudGameHelper purchase() graphResponse.error != null")
                        LoggerImpl.wL("[HiveIAP] graphResponse: $graphResponse")
                        callback(false, graphResponse.error, null)
                        return@GraphRequestCallback
                    } else if (graphResponse.jsonObject != null) {
                        LoggerImpl.i("[HiveIAP] FBCloudGameHelper purchase() graphResponse.jsonObject != null")
                        val purchase = FBCloudGamePurchase(graphResponse.jsonObject ?: JSONObject())
                        callback(true, null, purchase)
                        return@GraphRequestCallback
                    } else {
                        LoggerImpl.w("[HiveIAP] FBCloudGameHelper InAppPurchaseLibrary.purchase() else")
                        callback(false, null, null)
                        return@GraphRequestCallback
                    }
                })
    }

    /**
     * Returns every purchase in the response array; unlike getCatalog, an empty array still counts
     * as success with an empty list. A Graph error is forwarded, while a parse failure reports
     * false with no error object.
     */
    fun getPurchases( callback: (Boolean, FacebookRequestError?, ArrayList<FBCloudGamePurchase>?) -> Unit) {
        InAppPurchaseLibrary.getPurchases(context, GraphRequestCallback@{ graphResponse ->
            if (graphResponse == null) {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper getPurchases() graphResponse == null")
                callback(false, null, null)
                return@GraphRequestCallback
            } else if (graphResponse.error != null) {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper getPurchases() graphResponse.error != null")
                LoggerImpl.wL("[HiveIAP] graphResponse: $graphResponse")
                callback(false, graphResponse.error, null)
                return@GraphRequestCallback
            } else if (graphResponse.jsonArray != null) {
                LoggerImpl.i("[HiveIAP] FBCloudGameHelper getPurchases() graphResponse.jsonArray != null")

                try {
                    val purchaseArray = graphResponse.jsonArray ?: JSONArray()
                    val purchases = ArrayList<FBCloudGamePurchase>()

                    for (i in 0 until purchaseArray.length()) {
                        val item = purchaseArray.getJSONObject(i)
                        val purchase = FBCloudGamePurchase(item)
                        purchases.add(purchase)
                    }

                    callback(true, null, purchases)
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAP] FBCloudGameHelper getPurchases() graphResponse.jsonArray != null Exception ${e.message}")
                    callback(false, null, null)
                    return@GraphRequestCallback
                }
            } else {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper getPurchases() else")
                callback(false, null, null)
                return@GraphRequestCallback
            }
        })
    }



    /**
     * The callback carries the error from whichever step failed: the listing error if getPurchases
     * failed, null if no purchase matched, or the consume error. On success it returns the
     * purchase as it was listed, before consumption.
     */
    fun consumePurchase(marketPid: String, callback: (Boolean, FacebookRequestError?, FBCloudGamePurchase?) -> Unit) {
        // Looks up the purchase of marketPid and consumes it by its purchase token.
        getPurchases { isSuccess, error, purchases ->
            val purchase = purchases?.firstOrNull { it.productID == marketPid }
            if (!isSuccess || purchase == null) {
                callback(false, error, null)
                return@getPurchases
            }

            // The token comes from the listed purchase, so consumption depends on getPurchases
            // having filled purchaseToken.
            InAppPurchaseLibrary.consumePurchase(context, purchase.purchaseToken) { graphResponse ->
                if (graphResponse == null || graphResponse.error != null) {
                    callback(false, graphResponse?.error, null)
                } else {
                    callback(true, null, purchase)
                }
            }
        }
    }
}
