/*
 * Parses a navigation JSON object into typed fields: the gift box icon URL, a badge expiry in
 * seconds and a list of Menu entries, each of which may carry an Icon and a Contents object. Every
 * constructor reads its fields once in init with optString and optInt, so absent keys leave "" or
 * 0 rather than failing. Each class keeps its source object so that toString can print it indented
 * by four spaces. Parsing cascades downward: Navigation builds each Menu, and each Menu builds its
 * own Icon and Contents.
 */
package com.galvivo.ui.promotion.news

import org.json.JSONException
import org.json.JSONObject

/**
 * gift_box_icon_url:
 * badge_expire_second:
 * menu_list:
 *   []
 */
class Navigation @Throws(JSONException::class)
/**
 * The raw object is kept only for toString; the public fields are filled from it in init and can
 * be reassigned later without changing that output.
 */
internal constructor(private val jsonObject: JSONObject) {
    var giftBoxIconUrl : String = ""
    var menuList : ArrayList<Menu> = ArrayList()
    var badgeExpireSecond : Int = 0

    init {
        this.giftBoxIconUrl = jsonObject.optString("gift_box_icon_url")
        this.badgeExpireSecond = jsonObject.optInt("badge_expire_second")

        // optJSONArray gives null when menu_list is missing or not an array, leaving menuList
        // empty; getJSONObject then throws JSONException for any element that is not an object,
        // which is what the @Throws on the constructor declares.
        val menuArray = jsonObject.optJSONArray("menu_list")
        menuArray?.let { menuArray ->
            val count = menuArray.length()
            for (i in 0 until count) {
                val child = menuArray.getJSONObject(i)
                // Menus keep the array's order; the order field is not used to sort them here.
                menuList.add(Menu(child))
            }
        }
    }

    override fun toString(): String {
        return jsonObject.toString(4)
    }

    /**
     * id:
     * order:
     * title:
     * promotion_type:
     * banner_type:
     * last_banner_updated:
     * icon:
     * contents:
     */
    class Menu internal constructor(private val jsonObject: JSONObject){
        var id: Int = 0
        var order: Int = 0
        var title: String = ""
        var promotionType: String = ""
        var bannerType: String = ""
        var lastBannerUpdated: Int = 0

        /**
         * Both stay null when their key is absent or not a JSON object, so callers must null-check
         * them.
         */
        var icon : Icon? = null
        var contents : Contents? = null

        init {
            this.id = jsonObject.optInt("id")
            this.order = jsonObject.optInt("order")
            this.title = jsonObject.optString("title")
            this.promotionType = jsonObject.optString("promotion_type")
            this.bannerType = jsonObject.optString("banner_type")
            this.lastBannerUpdated = jsonObject.optInt("last_banner_updated")

            val iconObj = jsonObject.optJSONObject("icon")
            iconObj?.let{
                this.icon = Icon(it)
            }

            val contentsObj = jsonObject.optJSONObject("contents")
            contentsObj?.let{
                this.contents = Contents(it)
            }
        }

        override fun toString(): String {
            return jsonObject.toString(4)
        }

        /**
         * on_light_dark:
         * off_light:
         * off_dark:
         */
        class Icon internal constructor(private val jsonObject: JSONObject){
            var onLightDark : String = ""
            var offLight : String = ""
            var offDark : String = ""

            init {
                this.onLightDark = jsonObject.optString("on_light_dark")
                this.offLight = jsonObject.optString("off_light")
                this.offDark = jsonObject.optString("off_dark")
            }

            override fun toString(): String {
                return jsonObject.toString(4)
            }
        }

        /**
         * area:
         * link:
         * accept:
         */
        class Contents internal constructor(private val jsonObject: JSONObject){
            var area : String = ""
            var link : String = ""
            var accept : String = ""

            init {
                this.area = jsonObject.optString("area")
                this.link = jsonObject.optString("link")
                this.accept = jsonObject.optString("accept")
            }

            override fun toString(): String {
                return jsonObject.toString(4)
            }
        }
    }
}
