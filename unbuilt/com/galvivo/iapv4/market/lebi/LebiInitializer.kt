/*
 * Registers the Lebi market module during app startup and forwards Lebi payment calls to
 * LebiStore, LebiWXPay and LebiAliPay. create and dependencies match the other market
 * initializers: the core, base and IapV4 initializers run first, then this object goes to
 * HiveModuleManager.discover. The WeChat credentials live in LebiWXPay, and the properties here
 * only pass values through to it.
 */
package com.galvivo.iapv4.market.lebi

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.WebView
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IapV4Initializer
import com.galvivo.iapv4.IapV4Module
import com.galvivo.iapv4.market.lebi.alipay.LebiAliPay
import com.galvivo.iapv4.market.lebi.wechat.LebiWXPay
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.iapv4.market.MarketLebi
import java.util.ArrayList
import java.util.HashMap

/**
 * Start 단계에서 Lebi 모듈 여부를 초기화 하기 위한 루틴을 작성한다.
 */
class LebiInitializer: Initializer<LebiInitializer>, MarketLebi, IapV4Module {

    override fun create(context: Context): LebiInitializer {
        HiveModuleManager.discover(this)
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(
            HiveCoreInitializer::class.java,
            HiveInitializer::class.java,
            IapV4Initializer::class.java
        )
    }

    override fun getMarketModuleInstance(): BaseMarketAPI {
        return LebiStore
    }

    /**
     * WeChat payment is handled entirely by LebiWXPay, which receives the listener unchanged.
     */
    override fun purchaseLebiOnWechat(activity: Activity, wxPayKey: Uri, wxPayListener: MarketLebi.OnWXPayListener) {
        LebiWXPay.purchaseLebiOnWechat(activity, wxPayKey, wxPayListener)
    }

    override fun getLebiBlackListUrl(): ArrayList<String> {
        return LebiStore.getLebiBlackListUrl()
    }

    private var wechatAppIdField = ""
    /**
     * The getter reads LebiWXPay, so reading back returns LebiWXPay's current value, not the
     * private field.
     */
    override var wechatAppId: String
        get() = LebiWXPay.wechatAppId
        set(value) {
            LebiWXPay.wechatAppId = value;wechatAppIdField = value
        }

    private var wechatPaymentKeyField = ""
    /**
     * Like wechatAppId, each write goes to both LebiWXPay and the local field, and reads come from
     * LebiWXPay.
     */
    override var wechatPaymentKey: String
        get() = LebiWXPay.wechatPaymentKey
        set(value) {
            LebiWXPay.wechatPaymentKey = value;wechatPaymentKeyField = value
        }

    /**
     * The Boolean result comes straight from LebiAliPay.payInterceptorWithUrl.
     */
    override fun alipayInterceptorWithUrl(activity: Activity, view: WebView, aliPayScheme: String, hasAlipaySdk: Boolean) : Boolean {
        return LebiAliPay.payInterceptorWithUrl(activity, view, aliPayScheme, hasAlipaySdk)
    }

    override fun getVersionInfo(): Map<String, String> {
        return HashMap<String, String>().apply {
            // Unlike the Google module, no third-party library version is added, so the map always
            // holds exactly one entry.
            this[ModuleCheckName.hive_Iapv4_Lebi] = "24.5.2"
        }
    }
}
