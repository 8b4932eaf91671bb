/*
 * Turns one catalog entry from the cloud gaming library into a MarketProduct, reading each field
 * with the org.json opt getters so a missing key gives an empty string or 0.0 instead of throwing.
 * The constructor then copies the ID, currency, numeric amount, title and description into the
 * inherited market fields, and toJSONObject writes the same seven keys back out under the names it
 * read them from.
 */
package com.galvivo.iapv4.facebook

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.MarketProduct
import org.json.JSONException
import org.json.JSONObject

class FBCloudGameProduct(item: JSONObject): MarketProduct() {
    var title: String = ""
        internal set

    var productID: String = ""
        internal set

    var description: String = ""
        internal set

    var imageURI: String = ""
        internal set

    /**
     * Kept as the display string from the JSON; only the numeric priceAmount is copied into
     * marketPrice.
     */
    var price: String = ""
        internal set

    var priceCurrencyCode: String = ""
        internal set

    var priceAmount: Double = 0.0
        internal set

    init {
        try {
            title =
                item.optString("title")
            productID =
                item.optString("productID")
            description =
                item.optString("description")
            imageURI =
                item.optString("imageURI")
            price =
                item.optString("price")
            priceAmount =
                item.optDouble("priceAmount", 0.0)
            priceCurrencyCode =
                item.optString("priceCurrencyCode")
        } catch (e: Exception) {
            LoggerImpl.w("Failed JSON Parsing(JSONObject to Object) in FBCloudGameProduct. e: ${e.message}")
        }

        // These copies run after the try block, so they take whatever values were read before any
        // exception, or the empty defaults.
        marketPid = productID
        marketCurrency = priceCurrencyCode
        marketPrice = priceAmount
        marketTitle = title
        marketDescription = description
    }

    @Throws(JSONException::class)
    override fun toJSONObject(): JSONObject {
        val json = JSONObject()
        json.put("title", title)
        json.put("productID", productID)
        json.put("description", description)
        json.put("imageURI", imageURI)
        json.put("price", price)
        json.put("priceAmount", priceAmount)
        json.put("priceCurrencyCode", priceCurrencyCode)
        return json
    }

    override fun toString(): String = """
            
            [FBCloudGameProduct]
                title:       $title
                productID:   $productID
                description: $description
                imageURI:    $imageURI
                price:       $price
                priceAmount: $priceAmount
                priceCurrencyCode: $priceCurrencyCode
            
        """.trimIndent()
}
