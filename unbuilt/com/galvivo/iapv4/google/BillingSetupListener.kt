/*
 * Receives the outcome of the Play Billing connection started by PlayStore.marketConnect and turns
 * it into one IAPV4MarketInfoListener callback. On a good connection it records which subscription
 * features the device supports. On the first setup only, it then queries in-app and subscription
 * product details and merges the two answers; on a repeat setup it reports success at once. A
 * failed setup or a later disconnect clears PlayStore.isInitialized and reports
 * IAPV4PlayStoreSetupFail.
 */
package com.galvivo.iapv4.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

class BillingSetupListener(
    private val listener: IAPV4MarketInfoListener,
    private val iapTypeList: ArrayList<IAPV4.IAPV4Type>
) : BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        LoggerImpl.i(null, "[HiveIAP] PlayStore setup finished")
        val responseCode = billingResult.responseCode

        if (responseCode == BillingResponseCode.OK) {

            val subsResult: BillingResult = PlayStore.billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
            // bSupportSubs and bSupportSubsUpdate are refreshed on every successful setup, before
            // the initialized check, so they follow the current connection.
            PlayStore.bSupportSubs = subsResult.responseCode == BillingResponseCode.OK

            val subsUpdateResult: BillingResult = PlayStore.billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE)
            PlayStore.bSupportSubsUpdate = subsUpdateResult.responseCode == BillingResponseCode.OK

            val priceChangeResult: BillingResult = PlayStore.billingClient.isFeatureSupported(BillingClient.FeatureType.PRICE_CHANGE_CONFIRMATION)

            if (!PlayStore.isInitialized) {
                // 인앱/구독 상품 조회가 모두 끝나면 두 결과를 합쳐 한 번만 전달
                val inventoryQueryListener = object : IAPV4MarketInfoListener {
                    // Holds the result of whichever query answers first; the second answer
                    // triggers the forward to the outer listener.
                    internal var firstResult: ResultAPI? = null

                    override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4.IAPV4Type>?) {
                        if (firstResult != null) {
                            // Prefers the later result when it succeeded, else the stored one.
                            // Example: first fails and second succeeds gives the second; first
                            // succeeds and second fails gives the first; both fail gives the first
                            // failure.
                            listener.onIAPV4MarketInfo(if(result.isSuccess) result else firstResult!!, iapTypeList)
                        } else {
                            firstResult = result
                        }
                    }
                }

                val iapPidList = ArrayList<String>()
                for (pid in PlayStore.market.marketPidList) {
                    iapPidList.add(pid)
                }
                PlayStore.getConsumableProducts(iapPidList, inventoryQueryListener)
                val subsPidList = ArrayList<String>()

                // Both branches issue the subscription query, even with an empty pid list, so the
                // merged listener always gets the second result it waits for.
                if (!PlayStore.market.marketSubscriptionPidList.isEmpty()) {
                    for (subsPid in PlayStore.market.marketSubscriptionPidList) {
                        subsPidList.add(subsPid)
                    }
                    PlayStore.getSubscriptionProducts(subsPidList, inventoryQueryListener)
                } else {
                    PlayStore.getSubscriptionProducts(subsPidList, inventoryQueryListener)
                }

                LoggerImpl.i(null, "[HiveIAP] PlayStore Setup successful. Querying inventory.")
            } else {
                LoggerImpl.i(null, "[HiveIAP] PlayStore was isInitialized, skip.")
                listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.SUCCESS,
                    ResultAPI.Code.Success,
                    "[HiveIAP] PlayStore success (skip)"), iapTypeList)
            }
        } else {
            LoggerImpl.w(null, "[HiveIAP] PlayStore Setting Error : Problem setting up in-app billing: $responseCode")
            PlayStore.isInitialized = false
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.IAPV4PlayStoreSetupFail,
                "[HiveIAP] PlayStore Start Setup Error"), iapTypeList)
        }
    }

    /**
     * A dropped connection is reported as a setup failure, so a caller waiting on marketConnect
     * still gets an answer; clearing isInitialized makes a later successful setup take the product
     * query path again.
     */
    override fun onBillingServiceDisconnected() {
        LoggerImpl.i(null, "[HiveIAP] PlayStore helper been disposed.")
        PlayStore.isInitialized = false
        listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL,
            ResultAPI.Code.IAPV4PlayStoreSetupFail,
            "[HiveIAP] PlayStore helper been disposed"), iapTypeList)
    }
}
