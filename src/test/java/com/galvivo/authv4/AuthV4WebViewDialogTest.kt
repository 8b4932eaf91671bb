/*
 * Opens the authentication web dialog on its login page and feeds URLs, errors and page timings
 * straight into its WebViewClient. It then checks what the dialog stores in Property, which
 * activities it starts, what it loads and whether it closes. Every test first calls show, which
 * takes the dialog, its web view and client from Robolectric shadows. navigate and host.idle run
 * the work posted to the main thread, so closes and loads are visible before the asserts. Timeouts
 * are forced by advancing the main looper instead of waiting.
 */
package com.galvivo.authv4

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.R
import com.galvivo.ui.webview.HiveWebView
import com.prilerex.hiveprotocol.UrlManager
import com.sun.net.httpserver.HttpServer
import example.ExampleHost.Host
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The sign-in web dialog, shown as the sign-in code shows it, with the page's navigation played through its client. */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class AuthV4WebViewDialogTest {

    /**
     * Scheme URLs passed to onWebViewFinish, in order; it stays empty when the dialog closed on an
     * error.
     */
    private val finished = mutableListOf<String?>()
    private val errors = mutableListOf<String>()
    private val listener = object : AuthV4WebViewDialog.AuthV4WebViewDialogListener {
        override fun onWebViewFinish(scheme: String?) {
            finished.add(scheme)
        }

        override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
            errors.add("$errorCode $description $failingUrl")
        }
    }
    private lateinit var host: Host
    private lateinit var dialog: Dialog
    private lateinit var webView: HiveWebView
    private lateinit var client: WebViewClient

    private fun show() {
        host = Host.launch(null)
        AuthV4WebViewDialog(host.activity, UrlManager.AuthV4.viewIdp, "", "hivesdk", "result",
            AuthV4WebViewDialog.CloseButtonType.TYPE_NORMAL, listener).show()
        // Showing posts work to the main looper, so that work is run before the latest dialog is
        // read.
        host.idle()
        dialog = ShadowDialog.getLatestDialog()
        webView = dialog.findViewById<HiveWebView>(R.id.hive_authv4_webview)!!
        client = shadowOf(webView).webViewClient
    }

    /**
     * Returns true when the client took over the URL; idling afterwards lets posted closes and
     * loads happen before the asserts.
     */
    private fun navigate(url: String): Boolean = client.shouldOverrideUrlLoading(webView, url).also { host.idle() }

    private val loaded get() = shadowOf(webView).lastLoadedUrl

    @Test
    fun loginSchemeStoresTheSessionAndCloses() {
        show()
        assertTrue(dialog.isShowing)
        assertEquals(UrlManager.AuthV4.viewIdp, loaded)
        // The dialog window is expected to use immersive sticky mode.
        assertTrue(dialog.window!!.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0)
        val login = "hive://login?uid=123&sessionkey=abc&member=m1&profile_name=Kim&profile_img=https%3A%2F%2Fexample.com%2Fp.png"

        // Query values are URL-decoded before they are stored, as the profile image value shows.
        assertTrue(navigate(login))

        val keys = listOf(AuthV4Keys.HIVE_UID, AuthV4Keys.HIVE_SESSION, AuthV4Keys.HIVE_MEMBER_SESSION,
            AuthV4Keys.HIVE_PROFILE_NAME, AuthV4Keys.HIVE_PROFILE_IMG)
        assertEquals(listOf("123", "abc", "m1", "Kim", "https://example.com/p.png"), keys.map { Property.INSTANCE.getValue(it) })
        assertFalse(dialog.isShowing)
        assertEquals(listOf(login), finished)
    }

    @Test
    fun loginWithoutMemberStoresNothingAndStillCloses() {
        show()
        // An empty member makes the dialog store nothing, not even the uid, yet it still reports
        // the URL and closes.
        navigate("hive://login?uid=123&sessionkey=abc&member=")

        assertNull(Property.INSTANCE.getValue(AuthV4Keys.HIVE_UID))
        assertFalse(dialog.isShowing)
        assertEquals(listOf("hive://login?uid=123&sessionkey=abc&member="), finished)
    }

    @Test
    fun redirectWithCloseFalseStaysOpenAndTheCallersSchemeCloses() {
        show()
        // close=false keeps the dialog open and loads the decoded redirect with JavaScript on.
        assertTrue(navigate("hive://login?member=m1&close=false&redirect=https%3A%2F%2Fexample.com%2Fnext"))
        assertTrue(dialog.isShowing)
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals("https://example.com/next", loaded)

        assertTrue(navigate("hivesdk://result?code=OK"))

        assertFalse(dialog.isShowing)
        assertEquals(listOf("hivesdk://result?code=OK"), finished)
    }

    @Test
    fun openBrowserStartsTheBrowserAndWithoutUrlCloses() {
        show()
        // The url parameter is decoded and opened in a browser activity while the dialog stays
        // open.
        navigate("hive://openbrowser?url=https%3A%2F%2Fexample.com")
        val browser = shadowOf(host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://example.com", browser.dataString)
        assertTrue(dialog.isShowing)
        // a store link goes to the store app through the common handler, and the dialog stays
        assertTrue(navigate("market://details?id=com.example"))
        assertEquals("market://details?id=com.example", shadowOf(host.activity).nextStartedActivity.dataString)
        assertTrue(dialog.isShowing)

        // Without a url, the link finishes the dialog: it closes and reports the link.
        navigate("hive://openbrowser")

        assertFalse(dialog.isShowing)
        assertEquals(listOf("hive://openbrowser"), finished)
    }

    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        // Every request points at the login page; only the main-frame flag differs between calls.
        override fun getUrl(): Uri = Uri.parse(UrlManager.AuthV4.viewIdp)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun mainFrameErrorClosesAndSubFrameErrorDoesNot() {
        show()
        // A null error object is passed, and a sub-frame failure must not close the dialog.
        client.onReceivedError(webView, request(false), null)
        host.idle()
        assertTrue(dialog.isShowing)

        client.onReceivedError(webView, request(true), null)
        host.idle()

        assertFalse(dialog.isShowing)
        // The main-frame failure is reported as code -99 with no description and the request URL,
        // and no finish callback follows.
        assertEquals(listOf("-99 null ${UrlManager.AuthV4.viewIdp}"), errors)
        assertEquals(listOf<String?>(), finished)
    }

    private fun startAndTimeOut() {
        client.onPageStarted(webView, UrlManager.AuthV4.viewIdp, null)
        // Advances the main looper by the configured connect timeout, so the timer started by
        // onPageStarted fires at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(ConfigurationImpl.httpConnectTimeout.toLong()))
    }

    @Test
    fun slowPageLoadsItsMirror() {
        val page = URL(UrlManager.AuthV4.viewIdp)
        // Mirrors are keyed by host plus path without the scheme, and the original page's scheme
        // is kept when the mirror loads.
        UrlManager.setMirrorUrl(JSONObject().put(page.host + page.path, "mirror.example.com/view/idp"))
        show()

        startAndTimeOut()

        assertEquals(page.protocol + "://mirror.example.com/view/idp", loaded)
    }

    @Test
    fun slowPageWithoutMirrorOnlyHidesTheSpinner() {
        show()
        val spinner = dialog.findViewById<View>(R.id.hive_authv4_webview_spinner)!!
        // The spinner shows while the page is loading.
        client.onPageStarted(webView, UrlManager.AuthV4.viewIdp, null)
        assertEquals(View.VISIBLE, spinner.visibility)

        startAndTimeOut()

        assertEquals(View.GONE, spinner.visibility)
        // With no mirror, the same URL stays loaded and the dialog stays open.
        assertEquals(UrlManager.AuthV4.viewIdp, loaded)
        assertTrue(dialog.isShowing)
    }

    @Test
    fun cachedImageIsServedAndALinkOffTheWhitelistLosesJavaScript() {
        show()
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        val bytes = byteArrayOf(1, 2, 3)
        // Port 0 lets the system choose a free port, which is read back from the server address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/image.png") { exchange ->
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        val image = "http://127.0.0.1:${server.address.port}/image.png"
        // The first request for the image gets no response; the test then polls every 100 ms, up
        // to 50 times (about 5 seconds), until the image is served.
        assertNull(client.shouldInterceptRequest(webView, image))
        var response: WebResourceResponse? = null
        repeat(50) {
            if (response == null) Thread.sleep(100).also { response = client.shouldInterceptRequest(webView, image) }
        }
        assertEquals("image/png", response!!.mimeType)
        assertArrayEquals(bytes, response!!.data.readBytes())
        server.stop(0)
        // An HTML page URL gets no intercepted response.
        assertNull(client.shouldInterceptRequest(webView, "https://example.com/page.html"))

        webView.addJavascriptInterface(Any(), "native")
        // A page on the dialog's own list loads normally and keeps JavaScript.
        assertFalse(navigate(UrlManager.AuthV4.viewSelectIdp))
        assertTrue(webView.settings.javaScriptEnabled)
        // Any other page is also left to the web view, but JavaScript is switched off and the
        // added interface is removed.
        assertFalse(navigate("https://example.com/other"))

        assertFalse(webView.settings.javaScriptEnabled)
        assertNull(shadowOf(webView).getJavascriptInterface("native"))
    }
}
