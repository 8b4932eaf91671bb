/*
 * Builds each promotion view (full-screen page, web banner, image banner) inside the running host
 * activity. It drives each view by touches, by main-looper time and by direct calls to its
 * WebViewClient. A shadowed WebView keeps every POST so the page load can be checked. A shared
 * ButtonClickedListener writes close and force calls into events, and the image banner's own
 * listener writes into imageEvents. Timing matters: show takes a timeout in milliseconds and
 * buttons act after a release delay, so the tests advance the looper clock past those delays
 * before asserting.
 */
package com.galvivo.ui.promotion

import android.graphics.Insets
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.DisplayCutout
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.R
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import example.ExampleHost.Host
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.time.Duration
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/**
 * The promotion views, created as the promotion dialog creates them (the activity, the entry's
 * WebViewInfo, showAlways) and put into a layout of the running activity; the page's engine is
 * played through the views' web client.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PromotionViewTest.PostRecordingWebView::class])
class PromotionViewTest {

    /** Robolectric's web view, which also keeps what is POSTed to it. */
    @Implements(WebView::class)
    class PostRecordingWebView : ShadowWebView() {
        /**
         * One entry per postUrl call: the url, a space, then the posted bytes as text.
         */
        val posts = mutableListOf<String>()

        /**
         * Under this shadow, WebView.postUrl only records its arguments; tests reach the list
         * through Shadow.extract.
         */
        @Implementation
        protected fun postUrl(url: String, postData: ByteArray) {
            posts.add("$url ${String(postData)}")
        }
    }

    /**
     * Listener calls in order: close, or force followed by the type and pid it was given.
     */
    private val events = mutableListOf<String>()
    private val listener = object : PromotionView.ButtonClickedListener {
        override fun onClose() {
            events.add("close")
        }

        override fun onForce(type: String, pid: Int) {
            events.add("force $type $pid")
        }
    }
    /**
     * Set fresh before each test; its activity hosts every view built here.
     */
    private lateinit var host: Host

    @Before
    fun launch() {
        host = Host.launch(null)
        // ERROR_PAGE expects lang=en, which comes from this language.
        ConfigurationImpl.gameLanguage = "en"
    }

    /**
     * Wires the shared listener before the view is attached, adds the view full-size to the
     * activity and runs the looper, so attach-time work is done before the test acts.
     */
    private fun <T : PromotionView> add(view: T): T {
        view.setOnButtonClickedListener(listener)
        host.activity.addContentView(view, FrameLayout.LayoutParams(-1, -1))
        host.idle()
        return view
    }

    private fun touch(view: View, action: Int, at: Float = 0f) {
        // A single event at (at, at) in the view's coordinates: 0 is its top-left corner, inside
        // the view, while -50 lies outside it.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at, at, 0))
    }

    /** A press released inside [view], then the time its release animation takes. */
    private fun tap(view: View, millis: Long = 300) {
        touch(view, MotionEvent.ACTION_DOWN)
        touch(view, MotionEvent.ACTION_UP)
        // The 300 ms default covers the release delay; callers that need only a shorter wait pass
        // it.
        idleFor(millis)
    }

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** The page's Retry button: the bundled error page calls Android.retry() from the page's thread. */
    private fun retry(web: WebView) {
        // The object registered under the name Android is found on the web view's shadow and its
        // retry() called by reflection, then the looper runs what retry posted.
        val android = shadowOf(web).getJavascriptInterface("Android")
        android.javaClass.getMethod("retry").invoke(android)
        host.idle()
    }

    @Test
    fun fullscreenLoadsItsUrlAndCloseReportsOnClose() {
        val view = add(PromotionViewFullscreen(host.activity, FULL_URL))
        view.show(0)
        // With show(0) the url is loaded at once.
        assertEquals(FULL_URL, shadowOf(view.webView).lastLoadedUrl)
        val close = view.findViewById<View>(R.id.iv_promotion_view_full_close_button)!!
        // below a display cutout, however often the insets come (each rotation brings them again)
        val margin = (close.layoutParams as ViewGroup.MarginLayoutParams).topMargin
        // A cutout 40 px tall at the top, dispatched twice: with an original margin m the button
        // must end at m + 40, not m + 80.
        val cutout = WindowInsets.Builder().setDisplayCutout(DisplayCutout(Insets.of(0, 40, 0, 0), null, null, null, null)).build()
        repeat(2) { close.dispatchApplyWindowInsets(cutout) }
        assertEquals(margin + 40, (close.layoutParams as ViewGroup.MarginLayoutParams).topMargin)

        // dragged off the button and released outside: nothing closes
        touch(close, MotionEvent.ACTION_DOWN)
        touch(close, MotionEvent.ACTION_MOVE, -50f)
        touch(close, MotionEvent.ACTION_UP, -50f)
        // 500 ms is longer than any release delay, so a late close would have been recorded.
        idleFor(500)
        assertEquals(emptyList<String>(), events)

        // 100 ms after the release is enough for the close button to act.
        tap(close, 100)
        assertEquals(listOf("close"), events)
    }

    @Test
    fun fullscreenPageThatStallsShowsTheErrorPageAndRetryStepsBack() {
        val view = add(PromotionViewFullscreen(host.activity, FULL_URL))
        val web = view.webView
        // 5000 ms is the timeout; the history entry gives retry something to step back to later.
        view.show(5000)
        shadowOf(web).pushEntryToHistory(FULL_URL)
        idleFor(100)
        // The page starts at 100 ms and never finishes.
        shadowOf(web).webViewClient.onPageStarted(web, FULL_URL, null)

        // At 4900 ms the promotion page is still loaded; by 5100 ms the timeout has passed and the
        // bundled error page has replaced it.
        idleFor(4800)
        assertEquals(FULL_URL, shadowOf(web).lastLoadedUrl)
        idleFor(200)
        assertEquals(ERROR_PAGE, shadowOf(web).lastLoadedUrl)

        shadowOf(web).pushEntryToHistory(ERROR_PAGE)
        // With the error page on top of the history, retry steps back over it, so the current
        // entry is the promotion page again.
        retry(web)
        assertEquals(FULL_URL, web.url)
    }

    @Test
    fun fullscreenPageThatNeverStartsShowsTheErrorPageAtItsTimeout() {
        val view = add(PromotionViewFullscreen(host.activity, FULL_URL))
        // With no onPageStarted at all, the error page is there when the 5000 ms timeout is
        // reached.
        view.show(5000)
        idleFor(5000)
        assertEquals(ERROR_PAGE, shadowOf(view.webView).lastLoadedUrl)
    }

    @Test
    fun bannerPostsItsPageAndReportsNotTodayAndClose() {
        // BANNER gives the url and pid 1234; "off" fills the showAlways place.
        val view = add(PromotionViewBanner(host.activity, PromotionView.WebViewInfo(JSONObject(BANNER)), "off"))
        // The banner sends this text as its POST body, so it must be set before show.
        view.mPostdata = "a=1"
        view.show(10000)
        // Exactly one POST: the banner url with the text set above.
        assertEquals(listOf("$BANNER_URL a=1"), Shadow.extract<PostRecordingWebView>(view.webView).posts)

        // The not-today control reports force with the type and the entry's pid 1234; each tap
        // idles 300 ms.
        tap(view.findViewById(R.id.promotion_view_banner_force_layout)!!)
        tap(view.findViewById(R.id.promotion_view_banner_close_btn)!!)

        assertEquals(listOf("force banner 1234", "close"), events)
    }

    @Test
    fun bannerShowsTheErrorPageOnlyOnAnErrorAndRetryLoadsItsUrlAgain() {
        val view = add(PromotionViewBanner(host.activity, PromotionView.WebViewInfo(JSONObject(BANNER)), "off"))
        val web = view.webView
        val client = shadowOf(web).webViewClient
        view.show(10000)
        // With mPostdata left unset, the url is loaded, as lastLoadedUrl shows.
        assertEquals(BANNER_URL, shadowOf(web).lastLoadedUrl)
        // a page that finishes in time keeps its page
        client.onPageStarted(web, BANNER_URL, null)
        client.onPageFinished(web, BANNER_URL)
        // 20 s is twice the 10 s timeout: a page that finished must not be swapped for the error
        // page.
        idleFor(20000)
        assertEquals(BANNER_URL, shadowOf(web).lastLoadedUrl)
        // and an image of it that fails too
        val image = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ -> if (m.name == "isForMainFrame") false else null }
        client.onReceivedError(web, image as WebResourceRequest, null)
        assertEquals(BANNER_URL, shadowOf(web).lastLoadedUrl)

        @Suppress("DEPRECATION")
        client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", BANNER_URL)
        assertEquals(ERROR_PAGE, shadowOf(web).lastLoadedUrl)

        // Here retry loads the banner url again, while the full-screen test checks a step back.
        retry(web)
        assertEquals(BANNER_URL, shadowOf(web).lastLoadedUrl)
    }

    /**
     * Image banner listener calls: touch with the banner link, loaded with the pid.
     */
    private val imageEvents = mutableListOf<String>()

    private fun imageBanner(): Pair<PromotionViewImageBanner, FrameLayout> {
        // The loader is a process-wide singleton and needs a configuration before the banner asks
        // it for an image.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(host.activity))
        val view = PromotionViewImageBanner(host.activity, PromotionView.WebViewInfo(JSONObject(IMAGE_BANNER)), "off")
        view.setOnPromotionViewImageBannerListener(object : PromotionViewImageBanner.PromotionViewImageBannerListener {
            override fun onTouch(webViewInfo: PromotionView.WebViewInfo) {
                imageEvents.add("touch ${webViewInfo.bannerDetail!!.bannerLink}")
            }

            override fun onLoadingComplete(webViewInfo: PromotionView.WebViewInfo) {
                imageEvents.add("loaded ${webViewInfo.pid}")
            }
        })
        // the dialog's layout, hidden until the banner's image is there
        val layout = FrameLayout(host.activity).apply { visibility = View.GONE }
        // Attached to the activity so it can be shown later; both the layout and the banner start
        // hidden.
        host.activity.addContentView(layout, FrameLayout.LayoutParams(-1, -1))
        view.setOnButtonClickedListener(listener)
        layout.addView(view)
        // Hands the banner the layout it lives in; a loaded image makes that layout visible too,
        // as the first image test checks.
        view.addViewSelf(layout)
        host.idle()
        // Before show, the banner itself stays GONE.
        assertEquals(View.GONE, view.visibility)
        return view to layout
    }

    /** Runs the main looper until the image loader's threads have answered. */
    private fun idleUntil(done: () -> Boolean) {
        // At most 500 rounds of 10 ms, about five seconds; if done never answers true it returns
        // quietly and the assertions after it fail.
        repeat(500) {
            host.idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    @Test
    fun imageBannerShowsTheCachedImageWithItsCaptionLinkNotTodayAndClose() {
        val (view, layout) = imageBanner()
        // A 4 x 2 PNG saved under IMAGE_URL in the loader's disk cache, so the banner's image is
        // found there.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", it) }
        ImageLoader.getInstance().diskCache.save(IMAGE_URL, ByteArrayInputStream(png.toByteArray()), null)

        view.show(0)
        // The first listener call marks the end of the load.
        idleUntil { imageEvents.isNotEmpty() }

        assertEquals(listOf("loaded 77"), imageEvents)
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(View.VISIBLE, layout.visibility)
        val image = view.findViewById<ImageView>(R.id.promotion_view_custom_imageview)!!
        assertTrue(image.drawable is BitmapDrawable)
        // event_period's visiable y makes the remaining-time row show.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.promotion_banner_remain_time_layout)!!.visibility)
        // The caption joins event_period's message and time: Ends in and 2d 3h become Ends in 2d
        // 3h.
        assertEquals("Ends in 2d 3h", listOf(R.id.remain_time_title_textView, R.id.remain_time_textView)
            .joinToString(" ") { view.findViewById<TextView>(it)!!.text })

        idleFor(1000)  // the player looks at it a second
        tap(image)
        tap(image)  // a second tap within a second is dropped
        // Each tap idles 300 ms, so the second comes about 300 ms after the first and only one
        // touch with the banner link is reported.
        assertEquals(listOf("loaded 77", "touch https://example.com/e"), imageEvents)
        tap(view.findViewById(R.id.promotion_view_banner_force_layout)!!)
        tap(view.findViewById(R.id.promotion_view_banner_close_btn)!!)
        // Force reports type banner with pid 77 from IMAGE_BANNER.
        assertEquals(listOf("force banner 77", "close"), events)
    }

    @Test
    fun imageBannerWhoseImageIsNotCachedShowsAndCloses() {
        val (view, layout) = imageBanner()

        view.show(0)
        // Nothing was put in the disk cache; the wait is for the close report instead of an image
        // event.
        idleUntil { events.isNotEmpty() }

        assertEquals(listOf("close"), events)
        // The banner and its layout are still made visible, and neither loaded nor touch is
        // reported.
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(View.VISIBLE, layout.visibility)
        assertEquals(emptyList<String>(), imageEvents)
    }

    private companion object {
        const val FULL_URL = "https://example.com/promo/full"
        const val BANNER_URL = "https://example.com/promo/b"
        /**
         * The bundled error page as a raw resource, with the lang set in launch.
         */
        const val ERROR_PAGE = "file:///android_res/raw/hive_error_embed.html?lang=en"
        /**
         * Entry for the web banner; pid 1234 is what force reports.
         */
        const val BANNER = """{"url":"$BANNER_URL","type_webview":"banner","pid":1234,"style":"banner"}"""
        const val IMAGE_URL = "https://example.com/b.png"
        /**
         * Entry for the image banner: banner_detail gives the image, the link that touch reports,
         * and event_period for the caption.
         */
        const val IMAGE_BANNER = """{"pid":77,"type_webview":"banner","banner_detail":{"bucket_number":1,
            "image":"$IMAGE_URL","link":"https://example.com/e","type_link":"browser",
            "event_period":{"visiable":"y","message":"Ends in","time":"2d 3h"}}}"""
    }
}
