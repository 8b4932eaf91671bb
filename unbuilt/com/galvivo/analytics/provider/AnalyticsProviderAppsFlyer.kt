/*
 * Sets up the AppsFlyer SDK from a per-provider JSON configuration and forwards analytics calls to
 * it. init first fills providerEvent from the lazy events array, mapping in-app event names to
 * AppsFlyer event names. It then initializes the SDK with the @key value and a conversion listener
 * that only logs attribution data. sendEvent tracks the mapped name with an empty value map, while
 * sendRevenueEvent ignores the mapping and always tracks af_purchase with revenue fields. The
 * tracking and user-id calls return early when isEnable is false.
 */
package com.galvivo.analytics.provider

import android.content.Context
import android.content.Intent
import android.util.Log
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.SingleInstallBroadcastReceiver
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.HiveActivity
import com.galvivo.analytics.AnalyticsImpl
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashMap

object AnalyticsProviderAppsFlyer : AnalyticsProviderAdapter(AnalyticsProviderType.APPSFLYER) {

    //AppsFlyer key code
    private const val KEY_key = "@key"

    //AppsFlyer key
    private val KEY by lazy {
        // If @key is missing, this is blank; init then returns false, after the event mapping has
        // already been loaded.
        providerJsonObject.optString(KEY_key)
    }

    //event name key
    private const val KEY_name = "@name"

    //event value key
    private const val KEY_value = "@value"

    private const val KEY_events = "events"

    private const val KEY_event = "event"

    //Appsflyer Event
    private val events: JSONArray by lazy {
        // This works the same as in the Adjust provider: events.event may be an array or a single
        // object, and a missing entry gives an empty array.
        val eventsObj = providerJsonObject.optJSONObject(KEY_events)
        var result: JSONArray? = null
        if (eventsObj != null) {
            result = eventsObj.optJSONArray(KEY_event)
        }
        if (result == null) {
            // a single event may be given as an object instead of an array
            result = JSONArray()
            if (eventsObj != null) {
                val obj = eventsObj.optJSONObject(KEY_event)
                obj?.let {
                    result.put(obj)
                }
            }
        }
        result
    }

    override fun init(did: String?, analyticsId: String?): Boolean {
        setProviderEventData()
        if (KEY.isBlank()) {
            Log.i("HIVE", "AppsFlyer key empty ")
            return false
        }
        val context = HiveCoreInitProvider.getInitContext()

        // The listener logs each conversion attribute at debug level and ignores failures and
        // app-open attributions.
        AppsFlyerLib.getInstance().init(KEY, object : AppsFlyerConversionListener {
            override fun onConversionDataSuccess(conversionData: Map<String, Any>) {
                for (attrName in conversionData.keys) {
                    Log.d("HIVE", "attribute: $attrName = " + conversionData[attrName])
                }
            }

            override fun onConversionDataFail(errorMessage: String) {}
            override fun onAppOpenAttribution(conversionData: Map<String, String>) {}
            override fun onAttributionFailure(errorMessage: String) {}
        }, context.applicationContext)


        //sdk setup
        if (HiveActivity.isActivityInitialized) {
            // Tracking starts here only if an activity is already initialized; otherwise this
            // method never calls startTracking.
            AppsFlyerLib.getInstance().startTracking(HiveActivity.getRecentActivity().application)
        }

        // Right after setup, this sends a tracking call with a null event name and null values.
        AppsFlyerLib.getInstance().trackEvent(context, null, null)
        return true
    }

    override fun sendEvent(eventName: String) {
        if (!isEnable() || providerEvent.isEmpty()) {
            return
        }
        // An unmapped name sends nothing. A mapped name is tracked under its configured value with
        // an empty value map.
        val event = providerEvent[eventName]
        event?.let {
            val eventValues = HashMap<String, Any>()
            AppsFlyerLib.getInstance().trackEvent(HiveCoreInitProvider.getInitContext(), it, eventValues)
        }
    }

    /**
     * The referrer broadcast goes straight to the SDK's receiver, without an isEnable check.
     */
    override fun onReferrerReceive(context: Context, intent: Intent) {
        val receiver = SingleInstallBroadcastReceiver()
        receiver.onReceive(context, intent)
    }

    override fun sendRevenueEvent(eventName: String, analyticsRevenue: AnalyticsImpl.AnalyticsRevenue) {
        if (!isEnable()) {
            return
        }
        // eventName is not used: every revenue call is tracked as af_purchase. Price and item
        // count are always set, while currency, description, refId, pid and title are added only
        // when non-null. For example, a purchase with no title omits af_content_type.
        val eventValues = HashMap<String, Any>()
        eventValues["af_revenue"] = analyticsRevenue.priceDouble
        analyticsRevenue.currency?.let {
            eventValues["af_currency"] = it
        }
        eventValues["af_quantity"] = analyticsRevenue.itemCount
        analyticsRevenue.description?.let{
            eventValues["af_content"] = it
        }
        analyticsRevenue.refId?.let {
            eventValues["af_receipt_id"] = it
        }
        analyticsRevenue.pid?.let {
            eventValues["custsom_product_id"] = it
        }
        analyticsRevenue.title?.let {
            eventValues["af_content_type"] = it
        }
        AppsFlyerLib.getInstance().trackEvent(HiveCoreInitProvider.getInitContext(), "af_purchase", eventValues)
    }

    /**
     * A null or blank id clears the customer user id; while disabled, nothing happens.
     */
    override fun setCustomUserId(userId: String?) {
        if (isEnable()) {
            if (userId == null || userId.isBlank()) {
                AppsFlyerLib.getInstance().setCustomerUserId(null)
            } else {
                AppsFlyerLib.getInstance().setCustomerUserId(userId)
            }
        }
    }

    private fun setProviderEventData() {
        var key: String
        var value: String
        var event: JSONObject?
        val length = events.length()
        for (i in 0 until length) {
            event = events.optJSONObject(i)
            if (event != null) {
                try {
                    key = event.getString(KEY_name)
                    value = event.getString(KEY_value)
                    if (!key.isBlank() && !value.isBlank()) {
                        providerEvent[key] = value
                    }
                } catch (e: Exception) {
                }
            }
        }
    }
}
