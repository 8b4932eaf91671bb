/*
 * Sets up the Adjust SDK from a per-provider JSON configuration and forwards analytics calls to
 * it. init must run first: it fills providerEvent from the lazy events array, which maps in-app
 * event names to Adjust event tokens. It then builds an AdjustConfig from the @key value and the
 * optional app-secret fields. sendEvent and sendRevenueEvent look names up in that mapping and
 * drop names without an entry, while onResume and onPause relay lifecycle calls only when isEnable
 * allows. Each configuration value is read once from providerJsonObject, on first use.
 */
package com.galvivo.analytics.provider

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.AdjustReferrerReceiver
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.base.Property
import org.json.JSONArray
import org.json.JSONObject

object AnalyticsProviderAdjust : AnalyticsProviderAdapter(AnalyticsProviderType.ADJUST)
{

    //adjust key code
    private const val KEY_key = "@key"

    //adjust key
    private val KEY by lazy {
        // If @key is missing, optString gives a blank value; init treats that as not configured
        // and returns false.
        providerJsonObject.optString(KEY_key)
    }

    private const val KEY_secretId = "@secretId"
    /**
     * Together with the four INFO values below, this is read only for the app-secret setup in
     * init, where each text value is parsed as a Long.
     */
    private val SECRET_ID by lazy {
        providerJsonObject.optString(KEY_secretId)
    }
    private const val KEY_info1 = "@info1"
    private val INFO1 by lazy {
        providerJsonObject.optString(KEY_info1)
    }

    private const val KEY_info2 = "@info2"
    private val INFO2 by lazy {
        providerJsonObject.optString(KEY_info2)
    }

    private const val KEY_info3 = "@info3"
    private val INFO3 by lazy {
        providerJsonObject.optString(KEY_info3)
    }

    private const val KEY_info4 = "@info4"
    private val INFO4 by lazy {
        providerJsonObject.optString(KEY_info4)
    }

    //event name key
    private const val KEY_name = "@name"

    //event value key
    private const val KEY_value = "@value"

    private const val KEY_events = "events"

    private const val KEY_event = "event"

    //adjust event
    private val events: JSONArray by lazy {
        // The result is never null: a missing events object or events.event entry yields an empty
        // array, so setProviderEventData can loop without checks.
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
                if (obj != null) {
                    result.put(obj)
                }
            }
        }
        result
    }

    override fun init(
        did: String?,
        analyticsId: String?
    ): Boolean {
        // This runs before the key check, so the name-to-token mapping is filled even when init
        // then returns false.
        setProviderEventData()
        if (KEY.isBlank()) {
            Log.i("HIVE", "Adjust key empty ")
            return false
        }
        val context = HiveCoreInitProvider.getInitContext()
        // Only the REAL zone reports to the production environment; every other zone goes to
        // sandbox.
        val environment = when(Configuration.getZone()){
            Configuration.ZoneType.REAL -> AdjustConfig.ENVIRONMENT_PRODUCTION
            else -> AdjustConfig.ENVIRONMENT_SANDBOX
        }
        val config = AdjustConfig(context,
            KEY,
            environment
        )

        // The did value is attached as a session callback parameter; a null or empty did is
        // skipped.
        if(!TextUtils.isEmpty(did)){
            Adjust.addSessionCallbackParameter("did", did)
        }

        // The app secret is set only when all five values are non-empty; if any one is missing,
        // none is set and only a log line records it.
        if (!TextUtils.isEmpty(SECRET_ID) &&
            !TextUtils.isEmpty(INFO1) &&
            !TextUtils.isEmpty(INFO2) &&
            !TextUtils.isEmpty(INFO3) &&
            !TextUtils.isEmpty(INFO4)
        ) {
            // Each value must be decimal text that fits a Long, or parseLong throws and
            // Adjust.onCreate is never reached.
            config.setAppSecret(
                java.lang.Long.parseLong(SECRET_ID),
                java.lang.Long.parseLong(INFO1),
                java.lang.Long.parseLong(INFO2),
                java.lang.Long.parseLong(INFO3),
                java.lang.Long.parseLong(INFO4)
            )
            Log.i(
                "HIVE",
                "<Adjust> setAppSecret value set"
            )
        } else {
            Log.i(
                "HIVE",
                "<Adjust> more than one of setAppSecret value is empty."
            )
        }
        // Starts the SDK with the finished config. The push token comes from the push.regid_fcm
        // property, which falls back to an empty value when unset.
        Adjust.onCreate(config)
        Adjust.setPushToken(Property.INSTANCE.getValue("push.regid_fcm", ""), context)
        return true
    }

    override fun sendEvent(eventName: String) {
        if (!isEnable())
            return

        if (providerEvent.isEmpty()) {
            return
        }
        // A name with no entry gives null and nothing is tracked. For example, if the mapping has
        // an entry for "login", sendEvent("login") tracks that token, while "logout" without an
        // entry sends nothing.
        val event = providerEvent[eventName]
        event?.let {
            Adjust.trackEvent(AdjustEvent(it))
        }
    }

    override fun onReferrerReceive(context: Context, intent: Intent) {
        AdjustReferrerReceiver().onReceive(context, intent)
    }

    /**
     * Unlike sendEvent, this has no empty-mapping check, but a missing entry still yields null and
     * nothing is tracked. The revenue refId becomes the order id.
     */
    override fun sendRevenueEvent(
        eventName: String,
        analyticsRevenue: AnalyticsImpl.AnalyticsRevenue
    ) {
        if (!isEnable())
            return
        val event = providerEvent[eventName]
        event?.let {
            val adjustEvent = AdjustEvent(it)
            adjustEvent.setRevenue(
                analyticsRevenue.priceDouble,
                analyticsRevenue.currency
            )
            adjustEvent.setOrderId(analyticsRevenue.refId)
            Adjust.trackEvent(adjustEvent)
        }
    }

    /**
     * This runs even when the provider is disabled. A null or empty id removes the vid session
     * parameter instead of setting it.
     */
    override fun setCustomUserId(userId: String?) {
        if (!TextUtils.isEmpty(userId)) {
            Adjust.addSessionCallbackParameter("vid", userId)
        } else {
            Adjust.removeSessionCallbackParameter("vid")
        }
    }

    override fun onResume() {
        if (!isEnable()) {
            return
        }
        Adjust.onResume()
    }

    override fun onPause() {
        if (!isEnable()) {
            return
        }
        Adjust.onPause()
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
