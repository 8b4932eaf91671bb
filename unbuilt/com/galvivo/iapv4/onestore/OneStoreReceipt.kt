/*
 * Wraps one ONE store SDK purchase record as an IAPV4 receipt of type ONESTORE. The constructor
 * copies the purchase fields into properties once. It then derives the receipt string, the unique
 * id and the purchase log from those copies. toString and toJSON only read the stored properties
 * and never go back to the purchase.
 */
package com.galvivo.iapv4.onestore

import com.gaa.sdk.iap.PurchaseData
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4
import org.json.JSONObject

class OneStoreReceipt(
    product: IAPV4.IAPV4Product,
    val purchase: PurchaseData,
    val storeCode: String?,
    iapPayload: String? = null,
    isRestore: Boolean = true
) : IAPV4.IAPV4Receipt(IAPV4.IAPV4Type.ONESTORE, product, 7) {
    /**
     * Defaults to null, and the protected setter lets only this class or a subclass replace it
     * after construction.
     */
    override var iapPayload: String? = iapPayload
        protected set
    /**
     * Defaults to true, so a caller that omits it gets a restore receipt.
     */
    override val isRestore: Boolean = isRestore

    val purchaseData: String?   // 구매 정보
    val signature: String?  // 영수증에 대한 서명
    val orderId: String // 구매고유번호
    val packageName: String?    // 패키지명
    val productId: String?  // 상품ID
    val purchaseTime: Long  // 구매 시간
    val acknowledgeState: Int   // 구매 검증 상태
    val purchaseToken: String?  // 구매 토큰 값
    val billingKey: String? // BillingKey
    val purchaseState: Int  // 구매 상태
    val recurringState: Int // 정기결제 상태

    override val hiveiapReceipt: String
    override val uniqueId: String
    override val purchaseLog: JSONObject
    override var bypassInfo: String
        protected set

    init
    {
        purchaseData = purchase.originalJson
        signature = purchase.signature
        orderId = purchase.orderId
        packageName = purchase.packageName
        productId = purchase.productId
        purchaseTime = purchase.purchaseTime
        // Holds 1 when the purchase reports acknowledged and 0 otherwise.
        acknowledgeState = if (purchase.isAcknowledged) 1 else 0
        purchaseToken = purchase.purchaseToken
        billingKey = purchase.billingKey
        purchaseState = purchase.getPurchaseState()
        recurringState = purchase.getRecurringState()
        // Packs the original purchase JSON and its signature into a two-key object. If building it
        // throws, the receipt becomes an empty string and the constructor does not fail.
        hiveiapReceipt = try {
            val json = JSONObject()
            json.put(HiveKeys.KEY_purchase_data, purchaseData)
            json.put(HiveKeys.KEY_signature, signature)
            json.toString()
        } catch (ignored: Throwable) {
            ""
        }
        // The order id doubles as the unique id, so receipts for the same order share one
        // uniqueId.
        uniqueId = orderId
        // Carries only the store code. A throw while building yields an empty object, which keeps
        // the property non-null.
        purchaseLog = try {
            val json = JSONObject()
            json.put(HiveKeys.KEY_store_code, storeCode)
            json
        } catch (ignored: Throwable) {
            JSONObject()
        }
        // Runs last, after every other property in init has been assigned.
        bypassInfo = setBypassInfo()
    }

    override fun toString(): String {
        // Adds each field on its own line, indented four spaces, with blank lines between the
        // signature data and the purchase details.
        val sb = StringBuilder(super.toString())
            .append("\n    purchaseData: $purchaseData")
                .append("\n    signature: $signature")
            .append("\n")
            .append("\n    orderId: $orderId")
                .append("\n    packageName: $packageName")
                .append("\n    productId: $productId")
                .append("\n    purchaseTime: $purchaseTime")
                .append("\n    acknowledgeState: $acknowledgeState")
                .append("\n    purchaseToken: $purchaseToken")
                .append("\n    billingKey: $billingKey")
                .append("\n    purchaseState: $purchaseState")
                .append("\n    recurringState: $recurringState")
                .append("\n    storeCode: $storeCode")
            .append("\n")
        return sb.toString()
    }

    override fun toJSON(): JSONObject {
        // Starts from the base class JSON and adds the signature data, the copied purchase fields
        // and the store code as flat top-level keys.
        val json = super.toJSON()
        json.put(HiveKeys.KEY_purchaseData, purchaseData)
        json.put(HiveKeys.KEY_signature, signature)
        json.put(HiveKeys.KEY_orderId, orderId)
        json.put(HiveKeys.KEY_packageName, packageName)
        json.put(HiveKeys.KEY_productId, productId)
        json.put(HiveKeys.KEY_purchaseTime, purchaseTime)
        json.put(HiveKeys.KEY_acknowledgeState, acknowledgeState)
        json.put(HiveKeys.KEY_purchaseToken, purchaseToken)
        json.put(HiveKeys.KEY_billingKey, billingKey)
        json.put(HiveKeys.KEY_purchaseState, purchaseState)
        json.put(HiveKeys.KEY_recurringState, recurringState)
        json.put(HiveKeys.KEY_storeCode, storeCode)
        return json
    }
}
