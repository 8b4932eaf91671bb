/*
 * Maps one ONE store API v4 product response onto the common MarketProduct fields and serializes
 * the raw product back out under literal keys.
 */
package com.galvivo.iapv4.onestoreapi4

import com.galvivo.iapv4.MarketProduct
import com.skplanet.dodo.pdu.Response
import org.json.JSONObject

class OneStoreApi4Product(val product: Response.Product) : MarketProduct() {

    init {
        marketPid = product.id
        // Currency is always KRW whatever the product says, and the description reuses the name.
        marketCurrency = "KRW"
        marketPrice = product.price
        marketTitle = product.name
        marketDescription = product.name
    }

    override fun toJSONObject(): JSONObject {
        val json = JSONObject()
        json.put("id", product.id)
        json.put("name", product.name)
        json.put("type", product.type)
        json.put("kind", product.kind)
        // A missing price is written as 0 rather than left out.
        json.put("price", product.price ?: 0)
        return json
    }

    override fun toString(): String {
        return "OneStoreProduct Info : \n$product"
    }
}
