/*
 * Registers the Google Play market module during app startup and reports which Google billing
 * library is present. create hands this object to HiveModuleManager.discover and returns it, and
 * dependencies makes androidx.startup run the core, base and IapV4 initializers first.
 * getMarketModuleInstance supplies the PlayStore object as the market API. Both version methods
 * read the "version" key from a billing.properties resource on the class loader.
 */
package com.galvivo.iapv4.market.google

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.HiveActivity
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IapV4Initializer
import com.galvivo.iapv4.IapV4Module
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.iapv4.market.MarketGoogle
import java.util.HashMap
import java.util.Properties

/**
 * Start 단계에서 PlayStore 모듈 여부를 초기화 하기 위한 루틴을 작성한다.
 */
class PlayStoreInitializer: Initializer<PlayStoreInitializer>, MarketGoogle, IapV4Module {

    override fun create(context: Context): PlayStoreInitializer {
        HiveModuleManager.discover(this)
        return this
    }

    /**
     * androidx.startup creates these three initializers before calling create here.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(
            HiveCoreInitializer::class.java,
            HiveInitializer::class.java,
            IapV4Initializer::class.java,
        )
    }

    override fun getMarketModuleInstance(): BaseMarketAPI {
        return PlayStore
    }

    override fun getGoogleBillingVersion(context: Context): String {
        return try {
            val versionProperties = Properties()
            // use closes the stream; a missing resource gives null, which Properties.load rejects
            // by throwing, so control goes to the fallback.
            context.classLoader.getResourceAsStream("billing.properties").use { versionProperties.load(it) }
            versionProperties.getProperty("version")
        } catch (e: Throwable) {
            // No version file: fall back to checking whether the billing library is on the classpath
            try {
                // Here the result is only a presence flag: "imported" if the class loads, "not
                // imported" otherwise.
                Class.forName("com.android.billingclient.api.BillingClient")
                "imported"
            } catch (e: Throwable) {
                "not imported"
            }
        }
    }

    override fun getVersionInfo(): Map<String, String> {
        return HashMap<String, String>().apply {
            // The module's own entry is always present, whatever happens below.
            this[ModuleCheckName.hive_Iapv4_Google] = "24.5.2"
            try {
                val versionProperties = Properties()
                // This takes the class loader from HiveActivity.recentActivity rather than from a
                // Context; any failure leaves only the module entry in the map.
                HiveActivity.recentActivity.classLoader.getResourceAsStream("billing.properties").use { versionProperties.load(it) }
                this[ModuleCheckName.billing_Client] = versionProperties.getProperty("version")
            } catch (e: Throwable) { }
        }
    }
}
