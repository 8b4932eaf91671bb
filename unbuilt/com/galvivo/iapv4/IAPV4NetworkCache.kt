/*
 * Caches IAPV4 market lists, market product info, product arrays and the product update date as
 * strings in a file-backed CacheProperty, with keys built by CachedSpec. The getters parse the
 * stored string. Any entry that fails to parse is removed and the file is rewritten, so the next
 * read returns null instead of failing again. The compare methods take a server response and check
 * it against the cache. They then either reuse cached data or drop the dependent product entries,
 * and they store the response. Every setValue or removeValue is followed by writeProperties, which
 * persists the change.
 */
package com.galvivo.iapv4

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.similar
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.CacheProperty
import org.json.JSONArray
import org.json.JSONObject

internal object IAPV4NetworkCache {
   private const val iapv4CacheFileName = "hiveiapv4cache.dat"
   /**
    * This is the single store shared by all methods here. The other methods reach cached data only
    * through its getValue, setValue and removeValue.
    */
   private var iapv4CacheProperty = CacheProperty(iapv4CacheFileName)

   private const val CACHED_MARKETS = "iapv4.cached_markets"
   private const val CACHED_MARKET_PRODUCTS = "iapv4.cached_market_products"
   private const val CACHED_PRODUCT_PRODUCTS = "iapv4.cached_product_products"
   private const val CACHED_PRODUCT_UPDATE_DATE = "iapv4.cached_product_update_date"

   /**
    * 캐시된 market list return
    */
   fun getCachedMarkets(cachedSpec: CachedSpec): JSONArray? {
       val cacheKey = cachedSpec.toSpecString(CACHED_MARKETS)

       return iapv4CacheProperty.getValue(cacheKey)?.let { value ->
          runCatching { JSONArray(value) }
            .onFailure {
                LoggerImpl.w("[HiveIAPV4NetworkCache] getCachedMarkets exception: $it")
                iapv4CacheProperty.removeValue(cacheKey)
                iapv4CacheProperty.writeProperties()
            }
            .getOrNull().also {
                LoggerImpl.d("[HiveIAPV4NetworkCache] getCachedMarkets: $it")
            }
        }
   }

    /**
     * 캐시된 마켓 리스트 중 마켓 아이디와 업데이트 날짜만 리턴
     */
   fun getCachedMarketUpdateDate(cachedSpec: CachedSpec) = runCatching  {
       // getCachedMarkets parses a new array on each call, so stripping the pid lists changes only
       // the returned array. The stored string stays intact.
       getCachedMarkets(cachedSpec)?.apply {
           repeat(length()) { index ->
               optJSONObject(index)?.apply {
                   remove("market_pid_list")
                   remove("market_subs_pid_list")
               }
           }
       }
   }.onFailure {
       LoggerImpl.w("[HiveIAPV4NetworkCache] getCachedMarketUpdateDate  exception: $it")
   }.getOrNull().also {
       LoggerImpl.d("[HiveIAPV4NetworkCache] getCachedMarketUpdateDate: $it")
   }

   /**
    * 캐시된 market products return
    */
   fun getCachedMarketProducts(cachedSpec: CachedSpec): JSONObject? {
       val cacheKey = cachedSpec.toSpecString(CACHED_MARKET_PRODUCTS)

       return iapv4CacheProperty.getValue(cacheKey)?.let { value ->
          runCatching{ JSONObject(value) }
            .onFailure {
                LoggerImpl.w("[HiveIAPV4NetworkCache] getCachedMarketProducts exception: $it")
                iapv4CacheProperty.removeValue(cacheKey)
                iapv4CacheProperty.writeProperties()
            }
            .getOrNull().also {
                LoggerImpl.d("[HiveIAPV4NetworkCache] getCachedMarketProducts: $it")
            }
        }
   }

   /**
    * 캐시된 product products return
    */
   fun getCachedProductProducts(cachedSpec: CachedSpec): JSONArray? {
       val cacheKey = cachedSpec.toSpecString(CACHED_PRODUCT_PRODUCTS)

       return iapv4CacheProperty.getValue(cacheKey)?.let { value ->
            runCatching { JSONArray(value) }
            .onFailure {
                LoggerImpl.w("[HiveIAPV4NetworkCache] getCachedProductProducts exception: $it")
                iapv4CacheProperty.removeValue(cacheKey)
                iapv4CacheProperty.writeProperties()
            }
            .getOrNull().also {
                LoggerImpl.d("[HiveIAPV4NetworkCache] getCachedProductProducts: $it")
            }
        }
   }

   /**
    * 캐시된 product update date return
    */
   fun getCachedProductUpdateDate(cachedSpec: CachedSpec): String? {
       val cacheKey = cachedSpec.toSpecString(CACHED_PRODUCT_UPDATE_DATE)
       return iapv4CacheProperty.getValue(cacheKey).also { LoggerImpl.d("[HiveIAPV4NetworkCache] getCachedProductUpdateDate: $it") }
   }

   /**
    * 응답된 market list 중 업데이트 date, id 를 기준으로 현재 캐시된 값과 비교해서 업데이트
    * @param responseMarketJsonArray 서버로부터 응답된 마켓 정보 리스트
    */
   fun compareMarketList(cachedSpec: CachedSpec, responseMarketJsonArray: JSONArray?): JSONArray? {
       if (responseMarketJsonArray == null) {
           LoggerImpl.w("[HiveIAPV4NetworkCache] compareMarketList responseMarketJsonList is null")
           return null
       }

       // When nothing is cached, every iteration below returns at once. The response is then
       // stored unchanged.
       val cachedMarkets = getCachedMarkets(cachedSpec)
       val count = responseMarketJsonArray.length()
       repeat(count){ index ->
           cachedMarkets ?: return@repeat

           // Each response index has its own runCatching. If one element is not a JSON object,
           // getJSONObject throws and only that index is skipped.
           runCatching {
               val marketId = responseMarketJsonArray.getJSONObject(index).optInt("market_id")
               val updateDate = responseMarketJsonArray.getJSONObject(index).optString("update_date")
               repeat(cachedMarkets.length()) { cachedIndex ->
                   val cachedMarketId = cachedMarkets.optJSONObject(cachedIndex)?.optInt("market_id")
                   val cachedUpdateDate = cachedMarkets.optJSONObject(cachedIndex)?.optString("update_date")
                   // If a cached entry lacks a pid list, an empty array stands in for it. That
                   // empty array can then be copied into the response.
                   val cachedMarketPidList = cachedMarkets.optJSONObject(cachedIndex)?.optJSONArray("market_pid_list") ?: JSONArray()
                   val cachedMarketSubsPidList = cachedMarkets.optJSONObject(cachedIndex)?.optJSONArray("market_subs_pid_list") ?: JSONArray()

                   // Entries match on market_id alone. optInt gives 0 when the field is missing,
                   // so a response entry and a cached entry that both lack market_id are treated
                   // as the same market.
                   if (cachedMarketId != null && marketId == cachedMarketId) {
                       // A blank response date never counts as a match. Example: the response has
                       // market_id 3 with update_date "a". A cached entry for 3 with "a" supplies
                       // its pid lists, while one with "b" causes the products for market 3 to be
                       // removed.
                       if (updateDate.isNotBlank() && updateDate == cachedUpdateDate) {
                           // Same update date: reuse the cached pid lists.
                           responseMarketJsonArray.getJSONObject(index).put("market_pid_list", cachedMarketPidList)
                           responseMarketJsonArray.getJSONObject(index).put("market_subs_pid_list", cachedMarketSubsPidList)
                       } else {
                           // copy replaces only marketId, which points the removal at this
                           // market's product keys rather than those of the spec's own market.
                           removeCachedProducts(cachedSpec.copy( marketId = marketId))
                       }
                   }
               }
           }.onFailure {
               LoggerImpl.w("[HiveIAPV4NetworkCache] compareMarketList exception: $it")
           }
       }

       // The response replaces the whole cached list. Any market missing from the response
       // therefore disappears from the cache.
       val cacheKey = cachedSpec.toSpecString(CACHED_MARKETS)
       iapv4CacheProperty.setValue(cacheKey, responseMarketJsonArray.toString())
       iapv4CacheProperty.writeProperties()

       return responseMarketJsonArray.also { LoggerImpl.d("[HiveIAPV4NetworkCache] compared MarketList: $it") }
   }

   /**
    * 캐시된 Products info 를 삭제
    */
   fun removeCachedProducts(cachedSpec: CachedSpec) {
       // This clears the three product keys for the spec's market. The market list key is left
       // alone.
       LoggerImpl.d("[HiveIAPV4NetworkCache] removeCachedProducts")
       iapv4CacheProperty.removeValue(cachedSpec.toSpecString(CACHED_MARKET_PRODUCTS))
       iapv4CacheProperty.removeValue(cachedSpec.toSpecString(CACHED_PRODUCT_PRODUCTS))
       iapv4CacheProperty.removeValue(cachedSpec.toSpecString(CACHED_PRODUCT_UPDATE_DATE))
       iapv4CacheProperty.writeProperties()
   }

   /**
    * 응답된 market products 를 현재 캐시된 값과 비교해서 다르면 캐시된 products 를 삭제하고 업데이트
    */
   fun compareMarketProducts(cachedSpec: CachedSpec, marketProductInfo: JSONObject?) {
       LoggerImpl.d("[HiveIAPV4NetworkCache] compareMarketProducts \nmarketProductInfo: ${marketProductInfo}\n")

       // A null response clears the products and stores nothing new.
       if (marketProductInfo == null) {
           return removeCachedProducts(cachedSpec)
       }

       val isSimilar = similar(marketProductInfo, getCachedMarketProducts(cachedSpec))
       LoggerImpl.d("[HiveIAPV4NetworkCache] compareMarketProducts isSimilar: $isSimilar")

       // When the two differ, the dependent product keys are cleared before the new info is
       // stored. This means the product array and update date must be fetched and cached again.
       if (!isSimilar) {
           removeCachedProducts(cachedSpec)
       }

       // The info is stored whether or not it was similar, so the next comparison runs against
       // this response.
       val cacheKey = cachedSpec.toSpecString(CACHED_MARKET_PRODUCTS)
       iapv4CacheProperty.setValue(cacheKey, marketProductInfo.toString())
       iapv4CacheProperty.writeProperties()
   }

    /**
     * 응답된 product products 값중 update date 를 기준으로 현재 캐시된 값과 비교해서 업데이트
     */
    fun compareProductProducts(cachedSpec: CachedSpec, responseProducts: JSONArray?, responseUpdateDate: String): JSONArray? {
        LoggerImpl.d("[HiveIAPV4NetworkCache] compareProductProducts \nresponseProducts: ${responseProducts}\nresponseUpdateDate: $responseUpdateDate\n")

        val cachedProductProducts = getCachedProductProducts(cachedSpec)
        val cachedProductUpdateDate = getCachedProductUpdateDate(cachedSpec)
        // All three conditions must hold for the cache to be used. In that case the cached array
        // is returned and responseProducts is ignored entirely.
        return if (responseUpdateDate.isNotBlank() && responseUpdateDate == cachedProductUpdateDate && cachedProductProducts != null ) {
            cachedProductProducts
        } else {
            // Only a non-empty response is cached, with the array and its date written together so
            // they stay paired. A null or empty response leaves the old cache in place but is
            // still returned to the caller.
            responseProducts?.takeIf{ it.length() > 0 }?.let { latestProductArray ->
                iapv4CacheProperty.setValue(cachedSpec.toSpecString(CACHED_PRODUCT_PRODUCTS), latestProductArray.toString())
                iapv4CacheProperty.setValue(cachedSpec.toSpecString(CACHED_PRODUCT_UPDATE_DATE), responseUpdateDate)
                iapv4CacheProperty.writeProperties()
            }
            responseProducts
        }
    }

    /**
     * @param marketId market id
     */
    data class CachedSpec(
        val marketId: Int = IAPV4Impl.selectedMarket,
        val hiveCountry: String = Configuration.hiveCountry,
        val pidType: String
    ) {
        init { LoggerImpl.d("[HiveIAPV4NetworkCache] create CachedSpec: $this")
        }

        /**
         * The market list key leaves out marketId, while the other keys include it. Example:
         * marketId 5, hiveCountry "KR" and pidType "x" give "iapv4.cached_markets_KR_x" for
         * markets and "iapv4.cached_market_products_5_KR_x" for market products.
         */
        fun toSpecString(name: String) :String{
            return if (name == CACHED_MARKETS) {
                "${CACHED_MARKETS}_${hiveCountry}_$pidType"
            } else {
                "${name}_${marketId}_${hiveCountry}_${pidType}"
            }
        }

        /**
         * This replaces the data-class default. The init log and the debug output show only the
         * three values joined by underscores.
         */
        override fun toString(): String {
            return "${marketId}_${hiveCountry}_${pidType}"
        }
    }
}
