/*
 * Adapts an Amazon Product to the shared MarketProduct type, built either from a real store
 * Product or as a placeholder from just a sku, and writes the Amazon fields out as JSON.
 */
package com.galvivo.iapv4.market.amazon

import com.amazon.device.iap.internal.model.ProductBuilder
import com.amazon.device.iap.model.Product
import com.amazon.device.iap.model.ProductType
import com.galvivo.iapv4.MarketProduct
import org.json.JSONException
import org.json.JSONObject

internal class AmazonStoreProduct : MarketProduct {

    var amazonProduct: Product
        internal set

    /**
     * Builds a placeholder for a sku with no store data: consumable, with empty strings and zero
     * coins, so toJSONObject still has values to write.
     */
    constructor(productId: String) {
        setMarketPid(productId)
        amazonProduct = ProductBuilder().run{
            setSku(productId)
            setProductType(ProductType.CONSUMABLE)
            setPrice("")
            setTitle("")
            setDescription("")
            setSmallIconUrl("")
            setCoinsRewardAmount(0)
            build()
        }
    }

    constructor(product: Product) {
        amazonProduct = product
        setMarketPid(product.sku)
        // The market price is fixed at 0.0; the Product's price string is only written out by
        // toJSONObject.
        setMarketPrice(.0)
        setMarketTitle(product.title)
        setMarketDescription(product.description)
    }

    @Throws(JSONException::class)
    override fun toJSONObject(): JSONObject {
        val jsonObject = JSONObject()

        jsonObject.put("sku", amazonProduct.sku)
        // productType and coinsReward may be null, and org.json's put with a null value leaves
        // that key out.
        jsonObject.put("productType", amazonProduct.productType?.name)
        jsonObject.put("price", amazonProduct.price)
        jsonObject.put("title", amazonProduct.title)
        jsonObject.put("description", amazonProduct.description)
        jsonObject.put("smallIconUrl", amazonProduct.smallIconUrl)
        jsonObject.put("coinsReward", amazonProduct.coinsReward?.amount)

        return jsonObject
    }

    override fun toString(): String {
        return "AmazonStoreProduct Info : \n" +
            "${amazonProduct}"
    }
}
