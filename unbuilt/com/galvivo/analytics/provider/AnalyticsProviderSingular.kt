/*
 * Connects the analytics layer to the Singular SDK, using the provider's configuration object for
 * the SDK id, the key and a table that maps app event names to Singular event names. init must run
 * first: it fills that table and starts the SDK, and returns false without starting it when the id
 * or the key is blank. sendEvent forwards only names that have a mapping. sendRevenueEvent builds
 * a purchase event carrying a SHA-1 over the purchase fields. The remaining methods pass straight
 * through to Singular when the provider is enabled.
 */
package com.galvivo.analytics.provider

import android.content.Context
import android.content.Intent
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.Logger
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.base.Crypto
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import com.singular.sdk.Singular
import com.singular.sdk.SingularConfig
import com.singular.sdk.SingularInstallReceiver
import org.json.JSONArray
import org.json.JSONObject
import com.prilerex.hivecore.Crypto as HiveCoreCrypto

object AnalyticsProviderSingular : AnalyticsProviderAdapter(AnalyticsProviderType.SINGULAR) {

    /**
     * These are read lazily, so providerJsonObject is first touched when init checks them; a
     * missing key yields an empty string, which makes init return false.
     */
    private val ID: String by lazy { providerJsonObject.optString(KEY_id, "") }
    private val KEY: String by lazy { providerJsonObject.optString(KEY_key, "") }

    private const val KEY_id = "@id"
    private const val KEY_key = "@key"
    private const val KEY_event = "event"
    private const val KEY_events = "events"
    private const val KEY_name = "@name"
    private const val KEY_value = "@value"

    // "event" may be either an array of events or a single event object
    private val events: JSONArray by lazy {
        val eventsObj = providerJsonObject.optJSONObject(KEY_events)
        // If the events object or its event entry is missing, or if event is a single object, this
        // falls back to a new array holding zero or one object, so setProviderEventData never
        // loops over null.
        eventsObj?.optJSONArray(KEY_event) ?: JSONArray().apply {
            eventsObj?.optJSONObject(KEY_event)?.let {
                put(it)
            }
        }
    }

    override fun init(did: String, analyticsId: String): Boolean {
        // setting
        setProviderEventData()

        // init
        if (ID.isBlank() || KEY.isBlank()) return false

        val config = SingularConfig(ID, KEY).apply {
            enableLogging = Logger.logEnable
        }

        Singular.init(HiveCoreInitProvider.getInitContext(), config)

        // The stored FCM registration id is passed to Singular even when it is the empty default.
        val fcmToken = Property.INSTANCE.getValue("push.regid_fcm", "")
        Singular.setFCMDeviceToken(fcmToken)
        return true
    }

    override fun sendEvent(eventName: String) {
        if (isEnable() && providerEvent.isNotEmpty()) {
            // Names without a mapping are dropped silently; for example, if @name login is mapped
            // to @value sng_login, sendEvent("login") sends sng_login.
            providerEvent[eventName]?.let {
                Singular.event(it)
            }
        }
    }

    override fun onReferrerReceive(context: Context, intent: Intent) {
        SingularInstallReceiver().onReceive(context, intent)
    }

    override fun sendRevenueEvent(eventName: String, analyticsRevenue: AnalyticsImpl.AnalyticsRevenue) {
        if (isEnable()) {
            val account = HiveLifecycle.getAccount()
            val serverId = Configuration.getServerId()
            val refId = analyticsRevenue.refId ?: ""
            val pid = analyticsRevenue.pid ?: ""
            val vid = account.vid ?: ""
            val analyticsId = Configuration.getAnalyticsId()

            // The fields are joined with no separators, after nulls were turned into empty strings
            // above, so server 1 with refId r9 and all other fields empty hashes the text
            // google1r9.
            val msg = String.format(
                "%s%s%s%s%s%s",
                "google",
                serverId,
                refId,
                pid,
                vid,
                analyticsId
            )
            val sha1 = Crypto.createHash(
                HiveCoreCrypto.HashType.SHA1, msg.toByteArray()
            )

            // The arguments after the event name are alternating key and value pairs; the quantity
            // is fixed at 1, and the price is sent under both r and pp.
            Singular.event(
                "__iap__",
                "pcc",
                analyticsRevenue.currency,
                "r",
                analyticsRevenue.priceDouble,
                "pk",
                refId,
                "pn",
                analyticsRevenue.title,
                "pc",
                "Inapp_Item",
                "pq",
                1,
                "pp",
                analyticsRevenue.priceDouble,
                "market",
                "google",
                "server",
                serverId,
                "psku",
                pid,
                "pvid",
                vid,
                "haid",
                analyticsId,
                "hashsha1",
                sha1
            )
        }
    }

    override fun trackUnder13() {
        if (isEnable()) {
            Singular.trackingUnder13()
        }
    }

    override fun setCustomUserId(userId: String?) {
        if (isEnable()) {
            // A null or blank id clears any custom user id set earlier, rather than setting an
            // empty one.
            if (userId.isNullOrBlank()) Singular.unsetCustomUserId()
            else Singular.setCustomUserId(userId)
        }
    }

    private fun setProviderEventData() {
        for (i in 0 until events.length()) {
            val jObj = events.optJSONObject(i) ?: continue

            try {
                // getString throws when a key is absent, so the catch skips such entries, and
                // entries with blank values are skipped too; a repeated name keeps its later
                // value.
                val eventKey = jObj.getString(KEY_name)
                val value = jObj.getString(KEY_value)

                if (eventKey.isNotBlank() && value.isNotBlank()) {
                    providerEvent[eventKey] = value
                }
            } catch (e: Exception) {
            }
        }
    }
}
