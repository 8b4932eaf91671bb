/*
 * Turns a JSON object's "banner" array into a list of Banner entries. Each Banner reads its fields
 * with opt getters, so missing keys give 0 or an empty string. Both classes pretty-print their
 * source JSON with an indent of four spaces.
 */
package com.galvivo.ui.promotion.news

import java.util.ArrayList

import org.json.JSONObject

class BannerList(private val jsonObject: JSONObject) {
    var bannerList: ArrayList<Banner> = ArrayList()

    init {
        // If "banner" is missing or is not an array, the list stays empty.
        val jsonArray = jsonObject.optJSONArray("banner")
        if (jsonArray != null) {
            val length = jsonArray.length()
            for (i in 0 until length) {
                // getJSONObject throws JSONException for any element that is not an object.
                bannerList.add(Banner(jsonArray.getJSONObject(i)))
            }
        }
    }

    override fun toString(): String {
        return jsonObject.toString(4)
    }

    class Banner(private val jsonObject: JSONObject) {
        var pid: Int = jsonObject.optInt("pid")
        var image: String = jsonObject.optString("image")
        var link: String = jsonObject.optString("link")
        /**
         * Missing or non-numeric timestamps default to 0.
         */
        var startUnixTime: Long = jsonObject.optLong("start_unixtimstamp", 0)
        var endUnixTime: Long = jsonObject.optLong("end_unixtimstamp", 0)
        var campaignType: String = jsonObject.optString("type_camp")
        var viewType: String = jsonObject.optString("view_type")

        override fun toString(): String {
            return jsonObject.toString(4)
        }
    }
}
