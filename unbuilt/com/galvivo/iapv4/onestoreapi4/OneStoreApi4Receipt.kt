/*
 * Wraps a ONE store API v4 response as an IAPV4 receipt of type ONESTORE. The constructor copies
 * the response header and result fields into properties and turns the first listed product into a
 * OneStoreApi4Product. From these it builds a nested receipt JSON that mirrors the response
 * layout, a unique id based on the transaction, and a purchase log. toString and toJSON read only
 * these stored properties.
 */
package com.galvivo.iapv4.onestoreapi4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4
import com.skplanet.dodo.pdu.Response
import org.json.JSONObject

class OneStoreApi4Receipt(product: IAPV4.IAPV4Product, iapPayload: String?, val purchaseVid: String?, val response: Response, isRestore: Boolean = true) : IAPV4.IAPV4Receipt(IAPV4.IAPV4Type.ONESTORE, product,4) {
    override var iapPayload: String? = iapPayload
        protected set
    override val isRestore: Boolean = isRestore

    var txid: String            // 트랜잭션 아이디
    var api_version: String?     // iap_api_version
    var identifier: String?
    var method: String?         // 호출한 메소드
    var code: String?           // 응답코드
    var message: String?        // 응답 메시지
    var receipt: String?        // 구매항목에 대한 정보
    var count: Int?             // 구매 수량
    var oneStoreProduct: OneStoreApi4Product?    // ONE store product info

    override val hiveiapReceipt: String
    override val uniqueId: String
    override val purchaseLog: JSONObject
    override var bypassInfo: String
        protected set

    init
    {
        // The transaction id is taken from the result and is reused as uniqueId below.
        txid = response.result.txid
        api_version = response.api_version
        identifier = response.identifier
        method = response.method
        code = response.result.code
        message = response.result.message
        receipt = response.result.receipt
        count = response.result.count
        // Only the first product is kept. An empty product list makes this index throw, and the
        // constructor fails because nothing here catches it.
        oneStoreProduct = OneStoreApi4Product(response.result.product[0])
        // Puts code, message, txid, receipt, count and product under a result object, next to
        // api_version, identifier and method. Any throw leaves an empty string.
        hiveiapReceipt = try {
            val json = JSONObject()
            json.put(HiveKeys.KEY_api_version, api_version)
            json.put(HiveKeys.KEY_identifier, identifier)
            json.put(HiveKeys.KEY_method, method)
            val resultJSON = JSONObject()
            resultJSON.put(HiveKeys.KEY_code, code)
            resultJSON.put(HiveKeys.KEY_message, message)
            resultJSON.put(HiveKeys.KEY_txid, txid)
            resultJSON.put(HiveKeys.KEY_receipt, receipt)
            resultJSON.put(HiveKeys.KEY_count, count)
            resultJSON.put(HiveKeys.KEY_product, oneStoreProduct?.toJSONObject())
            json.put(HiveKeys.KEY_result, resultJSON)
            json.toString()
        } catch (ignored: Throwable) {
            ""
        }
        uniqueId = response.result.txid
        // Holds only the purchase vid. On a throw, an empty object keeps the property non-null.
        purchaseLog = try {
            val json = JSONObject()
            json.put(HiveKeys.KEY_purchase_vid, purchaseVid)
            json
        } catch (ignored: Throwable) {
            JSONObject()
        }
        // Assigned last, once every other property above holds its value.
        bypassInfo = setBypassInfo()
    }

    override fun toString(): String {
        val sb = StringBuilder(super.toString())
            .append("\n    txid: $txid")
            .append("\n")
            .append("\n    api_version: $api_version")
                .append("\n    identifier: $identifier")
            .append("\n")
            .append("\n    method: $method")
                .append("\n    code: $code")
                .append("\n    message: $message")
                .append("\n    receipt: $receipt")
                .append("\n    count: $count")
            .append("\n")
            .append("\n    oneStoreProduct: $oneStoreProduct")
            .append("\n")
        return sb.toString()
    }

    override fun toJSON(): JSONObject {
        val json = super.toJSON()
        json.put(HiveKeys.KEY_txid, txid)
        json.put(HiveKeys.KEY_api_version, api_version)
        json.put(HiveKeys.KEY_identifier, identifier)
        json.put(HiveKeys.KEY_method, method)
        json.put(HiveKeys.KEY_code, code)
        json.put(HiveKeys.KEY_message, message)
        json.put(HiveKeys.KEY_receipt, receipt)
        json.put(HiveKeys.KEY_count, count)
        // The product is stored as a JSON string, not a nested object, and becomes an empty string
        // when it is absent.
        json.put(HiveKeys.KEY_oneStoreProduct, oneStoreProduct?.toJSONObject()?.toString()?:"")
        return json
    }
}
