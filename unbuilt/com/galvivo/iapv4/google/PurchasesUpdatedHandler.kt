package com.galvivo.iapv4.google

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle

object PurchasesUpdatedHandler : PurchasesUpdatedListener {
    override fun onPurchasesUpdated(billingResult: BillingResult, purchaseList: MutableList<Purchase>?) {
        val responseCode = billingResult.responseCode
        LoggerImpl.i("[HiveIAP] PlayStore billingResult: ${billingResult.responseCode} (${billingResult.debugMessage})")

        if (PlayStore.isPurchasing) {
            if (responseCode == BillingResponseCode.OK && purchaseList != null) {
                for (purchase in purchaseList) {
                    LoggerImpl.iL(null, "[HIVE IAP] Billing State Updated $purchase")
                    LoggerImpl.iR(null, "[HIVE IAP] Billing State Updated ")
                    PlayStore.handlePurchase(responseCode, purchase)
                }
            } else {
                PlayStore.handlePurchase(responseCode, null)
            }
        }
        else {
            if (responseCode == BillingResponseCode.OK && purchaseList != null) {
                for (purchase in purchaseList) {
                    LoggerImpl.iL(null, "[HiveIAP] PlayStore PurchaseUpdated queued interwork://hive/iapupdated : $purchase")
                    LoggerImpl.iR(null, "[HiveIAP] PlayStore PurchaseUpdated queued interwork://hive/iapupdated : ")
                }
            }

            // Runs for any update that arrives outside a purchase, whatever its response code.
            HiveLifecycle.onProcessUri("interwork://hive/iapupdated")
        }
    }
}
