/*
 * Drives NewsV2Activity through the host's command lines. open sets the screen's static
 * navigation, banner lists and base POST data, then starts it; after that, taps, back presses and
 * the looper clock act as the user. Two static listeners, set before each test, write close,
 * banner and force calls into events. Pages are found as fragments of the activity's fragment
 * manager, and each web page's POST is read from the shadow shared with PromotionViewTest.
 */
package com.galvivo.ui.promotion.news

import android.content.pm.ActivityInfo
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.ui.R
import com.galvivo.ui.promotion.PromotionViewTest
import com.sun.net.httpserver.HttpServer
import example.ExampleHost.Host
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

/**
 * The news screen, configured through its statics as the promotion module does (from the start's
 * lines), started, and played through the start's tap and back lines.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PromotionViewTest.PostRecordingWebView::class])
class NewsV2ActivityTest {

    /**
     * Static listener calls in order: close, banner with its pid, force with the member id.
     */
    private val events = mutableListOf<String>()

    /**
     * The listeners are statics, so each test sets them again before it opens the screen.
     */
    @Before
    fun listen() {
        NewsV2Activity.setOnButtonClickedListenr(object : NewsV2Activity.ButtonClickedListener {
            override fun onClose() { events.add("close") }
            override fun onBanner(banner: BannerList.Banner) { events.add("banner ${banner.pid}") }
        })
        NewsV2Activity.setOnForceListener(object : NewsV2Activity.ForceListener {
            // Answers no saved time for every member.
            override fun getSavedForceTime(memberId: String): String? = null
            override fun onClickedForceButton(memberId: String) { events.add("force $memberId") }
        })
    }

    /**
     * The JSON sits in single quotes so the host keeps it as one argument, and it holds no single
     * quote of its own. start gets a null url and the extras as name=value words; true and false
     * become booleans.
     */
    private fun open(extras: String = "", navigation: String = NAVIGATION, banners: String = BANNERS): Pair<Host, NewsV2Activity> {
        val host = Host.launch(null)
        host.call("NewsV2Activity setNavigation '$navigation'")
        host.call("NewsV2Activity setBannerLists '$banners'")
        host.call("NewsV2Activity setBasePostData '$POST_DATA'")
        host.call("start NewsV2Activity null $extras")
        // host.screen is the activity the start line built.
        return host to host.screen as NewsV2Activity
    }

    /**
     * single throws unless exactly one fragment of that type is attached.
     */
    private fun NewsV2Activity.page(type: Class<out NewsV2Fragment>) = supportFragmentManager.fragments.single { type.isInstance(it) }

    /**
     * The POSTs of that web view, each as url, space, posted text.
     */
    private fun posts(view: WebView) = Shadow.extract<PromotionViewTest.PostRecordingWebView>(view).posts

    @Test
    fun opensOnTheFirstTabAndATabTapShowsItsPage() {
        val (host, news) = open()
        // Two tabs, one per menu in NAVIGATION; the events page is shown first and the notice page
        // hidden.
        assertEquals(2, news.findViewById<RecyclerView>(R.id.tabList)!!.adapter!!.itemCount)
        assertFalse(news.page(NewsV2BannerFragment::class.java).isHidden)
        assertTrue(news.page(NewsV2WebFragment::class.java).isHidden)
        // Without a notice start the bottom bar stays INVISIBLE, and the screen asks for sensor
        // portrait.
        assertEquals(View.INVISIBLE, news.findViewById<View>(R.id.contentLayout_bottom)!!.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, news.requestedOrientation)

        // Taps child 1 of the tab list, the notice menu; the host then runs the looper for 400 ms.
        host.call("tap tabList 1")
        assertTrue(news.page(NewsV2BannerFragment::class.java).isHidden)
        val web = news.page(NewsV2WebFragment::class.java)
        assertFalse(web.isHidden)
        // The notice page is POSTed once: its link with the base post data.
        assertEquals(listOf("https://example.com/news/notice $POST_DATA"), posts(web.view as WebView))
    }

    @Test
    fun tabsOfMenusWithoutAPageLeaveTheOtherTabsOnTheirOwnPages() {
        // The offerwall menu goes first, so the tabs are offerwall, events and notice, and index 2
        // is the notice.
        val (host, news) = open(navigation = NAVIGATION.replace("[{\"id\":101", "[$OFFERWALL_MENU,{\"id\":101"))
        host.call("tap tabList 2")
        assertFalse(news.page(NewsV2WebFragment::class.java).isHidden)
        host.call("tap tabList 0")    // the offerwall menu makes no page: the notice stays
        assertFalse(news.page(NewsV2WebFragment::class.java).isHidden)

        // With navigation cleared, a fresh start still must not finish the screen at once.
        host.call("NewsV2Activity setNavigation null")
        host.call("start NewsV2Activity")
        assertFalse(host.screen.isFinishing)
    }

    @Test
    fun aBannerRowShowsItsImageAFrameBannerOpensInsideTheListUntilBackAndAnExternalOneInTheBrowser() {
        val png = ByteArrayOutputStream()
        ImageIO.write(BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", png)
        // A loopback server on a free port serves the 4 x 2 PNG, so the banner row fetches its
        // image over HTTP.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/b.png") { exchange ->
            exchange.sendResponseHeaders(200, png.size().toLong())
            exchange.responseBody.write(png.toByteArray())
            exchange.close()
        }
        server.start()
        // The image field is inserted into the first banner only, right after its pid.
        val (host, news) = open(banners = BANNERS.replace("\"pid\":5001,", "\"pid\":5001,\"image\":\"http://127.0.0.1:${server.address.port}/b.png\","))
        val banners = news.page(NewsV2BannerFragment::class.java) as NewsV2BannerFragment
        val list = news.findViewById<RecyclerView>(R.id.promotion_news_banner_listView)!!
        // One row per banner in BANNERS: frame, fullscreen and external.
        assertEquals(3, list.childCount)
        val row = list.getChildAt(0) as ImageView
        try {
            // Up to 500 rounds of 10 ms, running the looper each round so the loaded bitmap can be
            // set; finally stops the server even if the wait throws.
            for (i in 0 until 500) {
                if (row.drawable is BitmapDrawable) break
                Thread.sleep(10)
                host.idle()
            }
        } finally {
            server.stop(0)
        }
        assertTrue(row.drawable is BitmapDrawable)

        host.call("tap promotion_news_banner_listView 0")
        // A frame banner adds its view to the banner page's frame layout at index 1, after the one
        // child that stays.
        val frame = banners.frameLayout.getChildAt(1) as NewsV2FrameView
        assertEquals(listOf("https://example.com/e/1 $POST_DATA"), posts(frame.webView))
        // Back first closes the frame and the screen stays open.
        host.call("back")
        assertEquals(1, banners.frameLayout.childCount)
        assertFalse(news.isFinishing)

        // An external banner starts a view intent for its link, which the host reports as started.
        assertEquals("started https://example.com/e/3", host.call("tap promotion_news_banner_listView 2"))
        host.call("back")
        // With nothing left open, back finishes the screen.
        assertTrue(news.isFinishing)
        // Opening a banner reports it: 5001 and 5003, then close on finishing; the fullscreen
        // banner was not tapped here.
        assertEquals(listOf("banner 5001", "banner 5003", "close"), events)
    }

    @Test
    fun pagesTakenOffTheScreenNoLongerTakeItsBack() {
        val (host, news) = open()
        host.call("tap promotion_news_banner_listView 0")
        host.call("back")    // closes the frame through the page's callback
        val pages = news.supportFragmentManager.fragments
        // All pages are removed at once, and their back callbacks must go with them.
        news.supportFragmentManager.beginTransaction().apply { pages.forEach { remove(it) } }.commitNow()
        // Back then falls through to the activity and finishes it.
        news.onBackPressedDispatcher.onBackPressed()
        assertTrue(news.isFinishing)
    }

    @Test
    fun aFullScreenPageOpensOverTheScreenAndItsButtonsRemoveIt() {
        val (host, news) = open()
        host.call("tap promotion_news_banner_listView 1")
        // A fullscreen banner puts its view into the activity's fullscreen layout as child 0 and
        // posts its link with the base data.
        val full = news.fullscreenLayout.getChildAt(0) as NewsV2FullScreenView
        assertEquals(listOf("https://example.com/e/2 $POST_DATA"), posts(full.webView))
        host.call("tap close_imageView")
        // The close button removes the view.
        assertEquals(0, news.fullscreenLayout.childCount)

        host.call("tap promotion_news_banner_listView 1")    // back goes back in the page first
        val again = news.fullscreenLayout.getChildAt(0) as NewsV2FullScreenView
        // Two history entries let the web view go back once.
        shadowOf(again.webView).pushEntryToHistory("https://example.com/e/2")
        shadowOf(again.webView).pushEntryToHistory("https://example.com/e/2/more")
        host.call("tap back_imageView")
        // The first press of the back button steps the page back once and keeps the view.
        assertEquals(1, shadowOf(again.webView).goBackInvocations)
        host.call("tap back_imageView")
        // With no history left, the second press removes the view and leaves the screen running.
        assertEquals(0, news.fullscreenLayout.childCount)
        assertFalse(news.isFinishing)
    }

    @Test
    fun aNoticeStartOpensTheNoticeTabAndNotTodayReportsTheMember() {
        // type=notice opens on the notice tab, isForced=false brings the bottom bar with the
        // not-today control, and memberId is what force reports.
        val (host, news) = open("type=notice isForced=false memberId=m1")
        assertFalse(news.page(NewsV2WebFragment::class.java).isHidden)
        assertTrue(news.page(NewsV2BannerFragment::class.java).isHidden)
        assertEquals(View.VISIBLE, news.findViewById<View>(R.id.contentLayout_bottom)!!.visibility)
        assertEquals("Not today", news.findViewById<TextView>(R.id.forceTextView)!!.text.toString())

        // Not today reports the member, then closes the screen.
        host.call("tap forceLayout")
        assertTrue(news.isFinishing)
        assertEquals(listOf("force m1", "close"), events)
    }

    @Test
    fun aPressDraggedOffTheBarDoesNothingAndCloseFinishesOnce() {
        val (host, news) = open("isForced=false")
        val bar = news.findViewById<View>(R.id.forceLayout)!!
        // A press at x 1, then a move and release at x -5, left of the bar.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 1f, MotionEvent.ACTION_MOVE to -5f, MotionEvent.ACTION_UP to -5f))
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 1f, 0))
        // 200 ms covers the buttons' delay after a release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertFalse(news.isFinishing)

        // Close finishes the screen and reports close exactly once.
        host.call("tap frame_close_btn")
        assertTrue(news.isFinishing)
        assertEquals(listOf("close"), events)
    }

    companion object {
        /**
         * The base POST data sent with every page.
         */
        const val POST_DATA = """{"appid":"com.example.game","language":"en"}"""
        /**
         * Two menus: events, a native banner list, and notice, a web page at its link; the menu
         * ids key the banner lists.
         */
        const val NAVIGATION = """{"menu_list":[{"id":101,"title":"Events","promotion_type":"event","contents":{"area":"native","accept":"banner"}},""" +
            """{"id":102,"title":"Notice","promotion_type":"fixed_notice","contents":{"area":"webview","link":"https://example.com/news/notice"}}]}"""
        /**
         * A native menu accepting offerwall, which makes no page.
         */
        const val OFFERWALL_MENU = """{"id":103,"title":"Offerwall","contents":{"area":"native","accept":"offerwall"}}"""
        /**
         * Banners for menu 101, one of each view type: frame, fullscreen and external.
         */
        const val BANNERS = """{"101":{"banner":[{"pid":5001,"link":"https://example.com/e/1","view_type":"frame"},""" +
            """{"pid":5002,"link":"https://example.com/e/2","view_type":"fullscreen"},{"pid":5003,"link":"https://example.com/e/3","view_type":"external"}]}}"""
    }
}
