/*
 * Wraps a Samsung IAP ProductVo so it can serve as a MarketProduct. It is built either from an
 * existing ProductVo or from a bare product ID packed into a one-field JSON string. toJSONObject
 * re-parses the wrapped object's JSON string, and toString pretty-prints that result.
 */
package com.galvivo.iapv4.samsung

import com.galvivo.iapv4.MarketProduct
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import org.json.JSONException
import org.json.JSONObject

class GalaxyStoreProduct : MarketProduct {

    var  galaxyProduct: ProductVo
    internal set


    constructor(productVo: ProductVo) {
        this.galaxyProduct = productVo
    }

    constructor(productId: String) {
        // Build a ProductVo from a JSON object that holds only the product ID
        val jObject = JSONObject()
        jObject.put("mItemId", productId)
        this.galaxyProduct = ProductVo(jObject.toString())

    }
    @Throws(JSONException::class)
    override fun toJSONObject(): JSONObject {
        if(galaxyProduct.jsonString == null) throw JSONException("galaxyProduct was null");
        return JSONObject(galaxyProduct.jsonString)
    }

    override fun toString(): String {
        val s = StringBuilder()
        s.append("GalaxyStoreProduct Info : \n")
        var json:String? = null
        try {
            // Any failure is swallowed and json stays null, so the text ends in "null".
            json = toJSONObject().toString(4)
        }catch (t:Throwable){}

        s.append(json)

        return s.toString()
    }
}
