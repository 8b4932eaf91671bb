package com.galvivo.ui.webview

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.webkit.WebView
import com.prilerex.hivecore.Configuration
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

/**
 * The SDK's web view. Pages of the SDK's own servers (and their mirrors) are whitelisted; when a
 * page leaves the whitelist, the view takes back the JavaScript interfaces added to it.
 */
open class HiveWebView : WebView {

    private val javascriptInterfaceNames = mutableSetOf<String>()

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun addJavascriptInterface(obj: Any, name: String) {
        javascriptInterfaceNames.add(name)
        super.addJavascriptInterface(obj, name)
    }

    /** The view has left the whitelist: the page loses the native interfaces. */
    fun blacklistDomain() {
        javascriptInterfaceNames.forEach { removeJavascriptInterface(it) }
        javascriptInterfaceNames.clear()
    }

    /** POSTs [data] (an empty body when null) to [url]. */
    fun postUrlCI(url: String, data: ByteArray?) {
        postUrl(url, data ?: ByteArray(0))
    }

    companion object {

        /**
         * True for every link that is no web page (app schemes, local files, scripts), and for a
         * web page on one of the SDK's servers of the current zone or on a mirror of one.
         */
        fun isWhitelistDomain(url: String): Boolean {
            val uri = Uri.parse(url)
            val scheme = uri.scheme?.lowercase()
            if (scheme != "http" && scheme != "https") return true
            val host = uri.host ?: return false
            return (serverHosts() + mirrorHosts()).any { host.equals(it, ignoreCase = true) }
        }

        /** The hosts of UrlManager's servers for the current zone. */
        private fun serverHosts(): List<String?> = UrlManager::class.java.declaredClasses
            .filter { !it.isInterface && UrlManager.Server::class.java.isAssignableFrom(it) }
            .map { Uri.parse((it.getField("INSTANCE").get(null) as UrlManager.Server).server).host }

        /** The hosts of the mirror map's targets ("host/path"). */
        private fun mirrorHosts(): List<String> = try {
            val mirrors = JSONObject(Configuration.mirrorUrl ?: "{}")
            mirrors.keys().asSequence().map { mirrors.getString(it).substringBefore('/') }.toList()
        } catch (e: Exception) {
            emptyList()
        }
    }
}
