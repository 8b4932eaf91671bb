/*
 * Extends the platform WebView client with logging and a few hooks. It times each page load,
 * serves image requests from the Hive resource cache when possible, and routes navigation first
 * through a whitelist check, then through CommonSchemeHandler, then through the overridable
 * schemeEvent hook. Main-frame load errors are passed to the overridable receivedErrorEvent. The
 * only shared state is timeLogMap: onPageStarted writes the start time under a URL key, and
 * onPageFinished reads it back under that same URL.
 */
package com.galvivo.ui.webview

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.MimeTypeMap
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.prilerex.hivecore.HiveCoreInitializer
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Scheme
import com.prilerex.hivecore.cache.HiveResourceLoader
import java.io.ByteArrayInputStream

abstract class HiveWebViewClient : WebViewClient() {

    private fun getCurrentTimeMillis() = System.currentTimeMillis()

    /**
     * Keyed by the exact URL string. If the finished URL differs from the started one, for example
     * after a redirect, the log shows "unknown" instead of a duration.
     */
    private val timeLogMap: MutableMap<String, Long> = mutableMapOf()

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        Logger.d("[HiveWebViewClient] onPageStarted : $url")
        timeLogMap[url] = getCurrentTimeMillis()
        HiveResourceLoader.delayed()
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView, url: String) {
        // A page that started at 1000 ms and finished at 1250 ms logs "250 Millis".
        Logger.d("[HiveWebViewClient] onPageFinished : $url (${timeLogMap[url]?.let { getCurrentTimeMillis() - it } ?: "unknown"} Millis)")
        super.onPageFinished(view, url)
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
        Logger.d("[HiveWebViewClient] shouldInterceptRequest WebResourceRequest(url) : $url")
        // Both shouldInterceptRequest overloads share hiveResourceHandle. Returning null lets the
        // WebView fetch the resource itself.
        return hiveResourceHandle(url)
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        Logger.d("[HiveWebViewClient] shouldInterceptRequest WebResourceRequest(WebResourceRequest) : ${request.url}")
        return hiveResourceHandle(request.url.toString())
    }

    // Serves image requests (except favicons) from the Hive resource cache when available
    private fun hiveResourceHandle(url: String): WebResourceResponse? {
        // For a URL ending in "a.png", the extension is "png", which maps to "image/png". With no
        // known extension, mimeType is null and the request is not intercepted.
        val extension: String? = MimeTypeMap.getFileExtensionFromUrl(url)
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        Logger.d("[HiveWebViewClient] extension: $extension, mimeType: $mimeType")

        // Only non-favicon URLs with an image MIME type are looked up in the cache. Everything
        // else falls through to normal loading.
        if (mimeType == null || !mimeType.startsWith("image", ignoreCase = true) || url.endsWith("favicon.ico", ignoreCase = true)) return null

        // A cache miss returns null, so the WebView loads the image over the network as usual.
        val stream = HiveResourceLoader.loadResourceImmediately(url)?.let {
            ByteArrayInputStream(it)
        } ?: return null

        return WebResourceResponse(mimeType, "utf-8", stream)
    }

    override fun onLoadResource(view: WebView, url: String) {
        Logger.d("[HiveWebViewClient] onLoadResource : $url")
        super.onLoadResource(view, url)
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        Logger.w("[HiveWebViewClient] onReceivedSslError errorCode: ${error.primaryError}, failingUrl : ${error.url}")
        // Only logs before delegating. The default WebViewClient behaviour cancels the load on an
        // SSL error.
        super.onReceivedSslError(view, handler, error)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        Logger.d("[HiveWebViewClient] shouldOverrideUrlLoading WebResourceRequest : ${request.url}")
        return hiveSchemeHandle(view, request.url)
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        Logger.d("[HiveWebViewClient] shouldOverrideUrlLoading url : $url")
        // The deprecated overload parses the string itself. Any exception returns false, so the
        // WebView loads the URL normally.
        return try {
            val uri = Uri.parse(url)
            hiveSchemeHandle(view, uri)
        } catch (e: Exception) {
            Logger.w("[HiveWebViewClient] schemeEvent Exception : $e")
            false
        }
    }

    private fun hiveSchemeHandle(view: WebView, uri: Uri): Boolean {
        // Pages outside the whitelist lose JavaScript, but scheme handling still proceeds
        if (!HiveWebView.isWhitelistDomain(uri.toString())) {
            // This setting stays on the view for later loads unless something else turns
            // JavaScript back on.
            view.settings.javaScriptEnabled = false
            (view as? HiveWebView)?.blacklistDomain()
        }
        // If CommonSchemeHandler returns true, the || short-circuits and schemeEvent is never
        // called. Otherwise a fresh Scheme is built and passed to schemeEvent. Returning true from
        // either step stops the WebView from loading the URL.
        return CommonSchemeHandler(Scheme(uri), view.context).execute() || Scheme(uri).also {
            Logger.d("[HiveWebViewClient] schemeEvent : $it")
        }.let { scheme ->
            schemeEvent(view, scheme)
        }
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
        Logger.w("[HiveWebViewClient] onReceivedError \n    errorCode: $errorCode\n    description: $description\n    failingUrl: $failingUrl")
        receivedErrorEvent(view, errorCode, description, failingUrl)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest?, error: WebResourceError?) {
        Logger.w("[HiveWebViewClient] onReceivedError \n" +
                "    request url: ${request?.url}\n" +
                "    request isForMainFrame: ${request?.isForMainFrame}\n" +
                "    request headers: ${request?.requestHeaders}" +
                "    error errorCode: ${error?.errorCode}\n" +
                "    error description: ${error?.description}"
        )
        // Only main-frame failures reach receivedErrorEvent, with -99 used when the error object
        // is null. Subframe failures only show a toast, and only when core logging is on and the
        // init context is available.
        if (request?.isForMainFrame == true) {
            receivedErrorEvent(view, error?.errorCode ?: -99, error?.description?.toString(), request.url?.toString())
        } else if (Logger.coreLogEnable && HiveCoreInitializer.isInitContextInitialized()) {
            Toast.makeText(HiveCoreInitializer.getInitContext(), "onReceivedError in SubFrame(${error?.description})", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The default of false lets the WebView load any URL not handled by CommonSchemeHandler.
     */
    open fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
        return false
    }

    /**
     * The default does nothing. Both onReceivedError overloads call it, and the deprecated one
     * does so for every error it receives.
     */
    open fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {}
}
