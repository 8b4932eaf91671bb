/*
 * Registers the Amazon Appstore market module with the module manager during AndroidX App Startup,
 * which runs the core, base and IapV4 initializers listed as dependencies first. Once discovered,
 * the module hands out the Amazon object as its market API and reports fixed version strings.
 */
package com.galvivo.iapv4.market.amazon

import android.content.Context

import androidx.startup.Initializer

import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IapV4Initializer
import com.galvivo.iapv4.IapV4Module
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.iapv4.market.MarketAmazon

class AmazonInitializer: Initializer<AmazonInitializer>, MarketAmazon, IapV4Module {
    /**
     * Chooses MarketAmazon's default name explicitly rather than another supertype's
     * implementation.
     */
    override fun getHiveModuleName(): String = super<MarketAmazon>.getHiveModuleName()

    override fun create(context: Context): AmazonInitializer {
        // Registration is the only side effect, and the initializer returns itself as its startup
        // result.
        HiveModuleManager.discover(this)
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(
        HiveCoreInitializer::class.java,
        HiveInitializer::class.java,
        IapV4Initializer::class.java,
    )

    override fun getMarketModuleInstance(): BaseMarketAPI = Amazon as BaseMarketAPI

    override fun getVersionInfo(): Map<String, String> = HashMap<String, String>().also { map ->
        map[ModuleCheckName.hive_Iapv4_Amazon] = "24.5.2"
        runCatching {
            // A failure here is swallowed, so the map still holds the module's own version entry.
            map[ModuleCheckName.amazon_Appstore_Sdk] = "2.10.3.0"
        }
    }
}
