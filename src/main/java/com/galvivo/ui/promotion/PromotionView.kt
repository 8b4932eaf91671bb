/*
 * Hosts a promotion page in a HiveWebView inside a FrameLayout, with subclasses supplying the
 * layout through onCreateView and the web view through onCreateWebView. A typical caller runs
 * showWebView to set up the web view and store the URL, then show to load it with GET, or with
 * POST when mPostdata is set, and arm a timeout. The page client and chrome client update the
 * optional progress bars and stop the timer when a page finishes. A main-frame error or an expired
 * timer loads the bundled error page. A page script can call Android.retry to run reload on the
 * main thread, and WebViewInfo turns the server JSON into typed fields.
 */
package com.galvivo.ui.promotion

import android.app.Activity
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar

import com.galvivo.ui.Configuration
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Scheme
import com.galvivo.ui.Util.setDisplayCutoutNever
import com.galvivo.ui.Util.setOnDisplayCutoutNever

import org.json.JSONException
import org.json.JSONObject

abstract class PromotionView : FrameLayout {
    protected var buttonClickedListener: ButtonClickedListener? = null
    /**
     * Must be assigned by the subclass before the view is attached with useCutout false, and
     * before reload runs, since both read it.
     */
    internal lateinit var mRoot: PromotionView
    internal var mActivity: Activity
    protected lateinit var mWebView: HiveWebView


    internal var mUrl: String? = null
    var mPostdata: String? = null

    val webView: HiveWebView
        get() = mWebView

    internal var isLoading: Boolean = false

    internal var isRequest: Boolean = false
    internal var startTime: Long = 0
    internal var finishTime: Long = 0
    internal var targetTimeout: Long = 0
    internal var myHandler: Handler = Handler(Looper.getMainLooper())


    internal var mWebViewInfo: WebViewInfo
    /**
     * Read only after isSchemeEventFuncInitialized confirms it is set, so an unset handler falls
     * back to the client's default scheme handling instead of throwing.
     */
    lateinit var schemeEventFunc: (scheme: Scheme) -> Boolean
    fun isSchemeEventFuncInitialized(): Boolean = ::schemeEventFunc.isInitialized


    /**
     ** 버튼 클릭 이벤트 리스너 설정
     */
    fun setOnButtonClickedListener(listener: ButtonClickedListener?) {
        // A null listener leaves any earlier listener in place rather than clearing it.
        listener?.apply {
            buttonClickedListener = this
        }
    }

    interface ButtonClickedListener {
        /**
         ** 닫기 버튼 클릭
         */
        fun onClose()

        /**
         ** 포스 팝업 닫히고 난 후 버튼 클릭.
         ** @param type : 버튼 타입
         ** @param pid : 포스팝업 pid값
         */
        fun onForce(type: String, pid: Int)
    }


    /**
     * Read only in onAttachedToWindow, so the value set by the three-argument constructor after
     * onCreateView has already run still takes effect.
     */
    private var useCutout = true//false면 cutout 영역을 피해서 표시

    /**
     * mActivity and mWebViewInfo are assigned before onCreateView so the subclass can use them
     * while building its views.
     */
    constructor(activity: Activity, webViewInfo: WebViewInfo, showAlways: String) : super(activity) {
        mActivity = activity

        this.mWebViewInfo = webViewInfo

        onCreateView(webViewInfo.url)
    }

    constructor(activity: Activity, url: String) : super(activity) {
        mActivity = activity
        // An empty JSON object gives a WebViewInfo with empty strings and zero numbers.
        mWebViewInfo = WebViewInfo(JSONObject())

        onCreateView(url)
    }


    /**
     ** @param useCutout : default = true
     */
    constructor(activity: Activity, url: String, useCutout: Boolean) : this(activity, url) {
        this.useCutout = useCutout
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!useCutout) {
            setDisplayCutoutNever(mRoot)
            setOnDisplayCutoutNever(mRoot)
        }
    }

    internal abstract fun onCreateView(url: String)

    /**
     * Each field uses the opt* getters, so a missing key gives "" for strings and 0 for numbers,
     * and a missing nested object leaves its field null.
     */
    class WebViewInfo : Any {
        var url = ""
        var typeWebView = ""
        var contentKey = ""
        var style = ""
        var pid = 0
        var state = 0

        var badge: Badge? = null

        var appearance: ViewAppearance? = null

        var bannerDetail: BannerDetail? = null

        var webBanner: WebBanner? = null

        private var jsonObj: JSONObject? = null

        constructor(json: JSONObject) : super() {
            jsonObj = json

            url = json.optString("url")
            typeWebView = json.optString("type_webview")
            contentKey = json.optString("content_key")
            pid = json.optInt("pid")
            state = json.optInt("state")
            style = json.optString("style")
            val jsonBadge = json.optJSONObject("badge")
            if (jsonBadge != null) {
                badge = Badge(jsonBadge)
            }
            val jsonAppearance = json.optJSONObject("appearance")
            if (jsonAppearance != null) {
                appearance = ViewAppearance(jsonAppearance)
            }
            val jsonBannerDetail = json.optJSONObject("banner_detail")
            if (jsonBannerDetail != null) {
                bannerDetail = BannerDetail(jsonBannerDetail)
            }
            val jsonWebBanner = json.optJSONObject("web_banner")
            if (jsonWebBanner != null) {
                webBanner = WebBanner(jsonWebBanner)
            }
        }


        override fun toString(): String {
            // jsonObj is always set by the constructor, so the non-null assertion holds, and the
            // JSON is printed with four-space indentation.
            return jsonObj!!.toString(4)
        }

        class Badge : Any {
            var typeBadge = ""
            var startDate = -1
            var expire = -1
            private var jsonObj: JSONObject? = null

            constructor(json: JSONObject) : super() {
                jsonObj = json
                // The getters run in order and throw on a missing key, so a missing startdate
                // keeps typeBadge but leaves startDate and expire at -1.
                try {
                    typeBadge = json.getString("type_badge")
                    startDate = json.getInt("startdate")
                    expire = json.getInt("expire_second")
                } catch (e: Exception) {
                    // missing fields keep their defaults
                }
            }

            override fun toString(): String {
                return jsonObj!!.toString(4)
            }
        }

        class ViewAppearance : Any {
            var type = ""
            var frameColor = "#ff9030"
            var navbarColor = "#ba9d81"
            var navbarButtonInactiveColor = "#f9f9f9"
            private var jsonObj: JSONObject? = null

            constructor(json: JSONObject) : super() {
                jsonObj = json

                // A missing type throws before the color keys are read, so all three colors keep
                // their defaults even if the JSON has them.
                try {
                    type = json.getString("type")
                    frameColor = json.optString("frame_color", frameColor)
                    navbarColor = json.optString("navbar_color", navbarColor)
                    navbarButtonInactiveColor = json.optString("navbar_button_inactive_color", navbarButtonInactiveColor)
                } catch (e: Exception) {
                    // missing fields keep their defaults
                }
            }

            override fun toString(): String {
                return jsonObj!!.toString(4)
            }
        }

        class BannerDetail : Any {
            var rawdata: String? = null
            var bucketNumber // field: bucket_number (int)
                    = 0
            var imageUrl // field: image (url string)
                    : String? = null
            var bannerLink // field: link (url string)
                    : String? = null
            var typeLink // field: type_link (string)
                    : String? = null
            var eventPeriod // event_period.visiable, event_period.text
                    : EventPeriod? = null
            private var jsonObj: JSONObject? = null

            constructor(json: JSONObject) : super() {
                jsonObj = json
                rawdata = json.toString()
                // bucketNumber is read first with a zero default, but a missing image skips link,
                // type_link and event_period, and only JSONException is caught.
                try {
                    bucketNumber = json.optInt("bucket_number")
                    imageUrl = json.getString("image")
                    bannerLink = json.getString("link")
                    typeLink = json.getString("type_link")
                    val eventPeriodJson = json.optJSONObject("event_period")
                    if (eventPeriodJson != null) {
                        eventPeriod = EventPeriod(eventPeriodJson)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun toString(): String {
                return jsonObj!!.toString(4)
            }

            class EventPeriod(jsonObj: JSONObject) {
                var visiable = "n"
                var periodText: String? = null
                var message: String? = null
                var time: String? = null

                init {
                    try {
                        visiable = jsonObj.optString("visiable", "n")
                        // text, message and time are read only when visiable is exactly "y", and a
                        // missing text gives null while the other two give "".
                        if ("y" == visiable) {
                            periodText = jsonObj.optString("text", null)
                            message = jsonObj.optString("message")
                            time = jsonObj.optString("time")
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        }

        class WebBanner : Any {
            var use = 0
            private var jsonObj: JSONObject? = null

            constructor(json: JSONObject) : super() {
                jsonObj = json
                use = json.optInt("use")
            }

            override fun toString(): String {
                return jsonObj!!.toString(4)
            }
        }
    }

    protected var mWebViewHistoryListener: PromotionWebViewHistoryListener? = null

    interface PromotionWebViewHistoryListener {
        fun checkHistoryAndUpdateButtons()
    }

    open fun showWebView(url: String) {
        mWebView = onCreateWebView()

        mWebView.setWebViewClient(mWebViewClient)
        mWebView.setWebChromeClient(mWebChromeClient)
        // The page needs JavaScript for the Android bridge registered below.
        mWebView.getSettings().setJavaScriptEnabled(true)
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8")
        // Uses cached resources whenever they exist, even stale ones, and goes to the network only
        // on a cache miss.
        mWebView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        mWebView.addJavascriptInterface(object : Any() {
            @JavascriptInterface
            fun retry() {
                Log.d("JS", "retry no params")
                myHandler.post { reload() }
            }

            @JavascriptInterface
            fun retry(json: String) {
                Log.d("JS", "retry with params: $json")
                myHandler.post { reload() }
            }
        }, "Android")
        // show loads this URL, so showWebView must run before show.
        mUrl = url
    }

    internal abstract fun onCreateWebView(): HiveWebView

    protected fun reload() {
        // For these three view types a retry steps one page back in history when it can, with
        // isRequest set to true so show will not load the first URL again. If there is no history,
        // isRequest is cleared and show reloads mUrl.
        if ((mRoot is PromotionCustomViewBanner) ||
            (mRoot is PromotionCustomViewFullscreen) ||
            (mRoot is PromotionViewFullscreen)
        ) {
            if (mWebView.canGoBack()) {
                mWebView.goBackOrForward(-1)
                isRequest = true
                // Re-arms the timer only if finishTime is still 0, meaning no page has finished
                // yet.
                updateTimeout(targetTimeout)
            } else {
                isRequest = false
                show(targetTimeout)
            }
        } else {
            isRequest = false
            // Clearing finishTime lets updateTimeout arm the timer again for the reload.
            finishTime = 0
            show(targetTimeout)
            return
        }
    }


    open fun show(timeout: Long) {
        // isRequest makes repeated calls do nothing until reload clears it, and it is set even
        // when mUrl is null, so nothing loads later either.
        if (!isRequest) {
            if (mUrl != null) {
                if (mPostdata != null) {
                    mWebView.postUrl(mUrl!!, mPostdata!!.toByteArray(Charsets.UTF_8))
                } else {
                    mWebView.loadUrl(mUrl!!)
                }
                updateTimeout(timeout)
            }
            isRequest = true
        }
    }

    protected var promotion_view_spinner: ProgressBar? = null

    protected var promotion_view_full_loadingbar: ProgressBar? = null

    protected var promotion_customview_loading_progress: ProgressBar? = null

    internal var lastUpdateTime: Long = 0

    private val mWebViewClient: HiveWebViewClient = object : HiveWebViewClient() {
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            if (isSchemeEventFuncInitialized()) {
                return schemeEventFunc(scheme)
            } else {
                return super.schemeEvent(view, scheme)
            }
        }

        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
        ): Boolean {
            val url: String = request.url.toString()
            // Forwards to the String overload so both API paths share one override decision.
            return shouldOverrideUrlLoading(view, url)
        }


        override fun onPageStarted(webview: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(webview, url, favicon)

            if (promotion_view_spinner != null) {
                promotion_view_spinner!!.bringToFront()
                promotion_view_spinner!!.visibility = View.VISIBLE
            }

            if (promotion_view_full_loadingbar != null) {
                promotion_view_full_loadingbar!!.bringToFront()
                promotion_view_full_loadingbar!!.visibility = View.VISIBLE
            }
            // Paired with the zero set in updateTimeout, this tells timeoutEvent that the page
            // began loading.
            startTime = System.nanoTime()
        }

        override fun onPageFinished(webview: WebView, url: String) {
            super.onPageFinished(webview, url)

            finishTime = System.nanoTime()
            // A finished page cancels the pending timeout, and finishTime stays non-zero, which
            // blocks later timers until reload resets it.
            removeTimeout()

            if (promotion_view_spinner != null) {
                promotion_view_spinner!!.visibility = View.GONE
            }

            if (promotion_view_full_loadingbar != null) {
                promotion_view_full_loadingbar!!.visibility = View.GONE
            }


            // Runs after every finished load, including the error page, so back and forward
            // buttons can be refreshed from the new history.
            if (mWebViewHistoryListener != null) {
                mWebViewHistoryListener!!.checkHistoryAndUpdateButtons()
            }
        }

        override fun onLoadResource(view: WebView, url: String) {
            super.onLoadResource(view, url)
        }

        @Deprecated("")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            removeTimeout()
            // This older callback shows the error page with no main-frame check.
            showErrorPage()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            // A failed image or script leaves the page; only the page itself failing shows the
            // error page.
            if (request?.isForMainFrame == true) {
                removeTimeout()
                showErrorPage()
            }
        }
    }


    private val mWebChromeClient: WebChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            // isLoading stays true from 1 to 99, becomes false at 100, and is left unchanged at 0.
            if (newProgress == 100) {
                isLoading = false
            } else if (newProgress > 0) {
                isLoading = true
            }

            if (promotion_view_spinner != null) {
                promotion_view_spinner!!.progress = newProgress
            }

            if (promotion_view_full_loadingbar != null) {
                promotion_view_full_loadingbar!!.progress = newProgress
            }

            if (promotion_customview_loading_progress != null) {
                promotion_customview_loading_progress!!.progress = newProgress
                // The custom-view bar is hidden rather than removed, so it keeps its layout space.
                if (newProgress >= 100) {
                    promotion_customview_loading_progress!!.visibility = View.INVISIBLE
                } else {
                    promotion_customview_loading_progress!!.visibility = View.VISIBLE
                }
            }


            lastUpdateTime = System.nanoTime()
        }
    }


    private fun updateTimeout(timeout: Long) {
        targetTimeout = timeout
        // The page of this request has not started yet.
        startTime = 0

        // Only one timeout is ever pending, because a new request cancels the earlier one.
        myHandler.removeCallbacks(timeoutEvent)

        // A timeout of 0 or less never arms the timer.
        if (targetTimeout > 0) {
            if (finishTime == 0L) {
                myHandler.postDelayed(timeoutEvent, targetTimeout)
            }
        }
    }

    private fun removeTimeout() {
        myHandler.removeCallbacks(timeoutEvent)
    }


    internal var timeoutEvent: Runnable = object : Runnable {
        override fun run() {
            val currentTime = System.nanoTime()
            // The nanosecond gap is converted to milliseconds to compare with targetTimeout. For
            // example, with a 5000 ms timeout and a page that started 1200 ms after the request,
            // the check finds about 3800 ms, which is under 5000, and the error page is shown.
            val diff = (currentTime - startTime) / (1000 * 1000).toDouble()
            // The page has not finished in time, whether it never started or started since the
            // request.
            if (startTime == 0L || diff < targetTimeout) {
                showErrorPage()
            }
        }
    }


    fun showErrorPage() {
        // Stops the failing load before the bundled error page replaces it. The page gets the game
        // language as the lang query value.
        mWebView.stopLoading()
        var qstr = StringBuilder()
        val language = Configuration.getGameLanguage()
        qstr.append("file:///android_res/raw/hive_error_embed.html?")
            .append("lang=")
            .append(language)
        var url = qstr.toString()

        mWebView.loadUrl(url)
    }


    /**
     * Returns a negative history step that skips bundled error pages, or 0 when no move is
     * possible. For example, with A, err, current at index 2, index 1 is an error, so skip becomes
     * -2 and the view can go back to A.
     */
    protected fun getBackUrlIndex(): Int {
        val list = mWebView.copyBackForwardList()
        if (list != null) {
            var backIndex = 0
            var skip = -1
            // Starting one entry before the current page, each error entry adds one more step
            // back. If every earlier entry is an error, skip overshoots the start and the range
            // check returns 0.
            var i = list.currentIndex - 1
            while (i >= 0) {
                val item = list.getItemAtIndex(i)
                val url = item.url
                if (!url.contains("hive_error_embed.html")) {
                    break
                }
                skip = -1 - ++backIndex
                i--
            }

            // At index 0 the loop never runs and skip stays -1, which canGoBackOrForward rejects,
            // so the method returns 0.
            if (!mWebView.canGoBackOrForward(skip)) {
                return 0
            }

            return skip
        }

        return 0
    }

    /**
     * Returns a forward step that skips error entries, or 0. For example, with current, err, B,
     * forwardIndex grows from 1 to 2 and lands on B.
     */
    protected fun getForwardUrlIndex(): Int {
        val list = mWebView.copyBackForwardList()
        if (list != null) {
            var i = list.currentIndex + 1
            val n = list.size
            var forwardIndex = 1
            while (i < n) {
                val item = list.getItemAtIndex(i)
                val url = item.url
                if (!url.contains("hive_error_embed.html")) {
                    break
                }
                forwardIndex++
                i++
            }

            // If only error entries follow, the step goes past the end, so the range check returns
            // 0.
            if (!mWebView.canGoBackOrForward(forwardIndex)) {
                return 0
            }

            return forwardIndex
        }

        return 0
    }


    internal fun onClickClose() {
        buttonClickedListener?.onClose()
    }

    internal fun onClickForce(webViewInfo: WebViewInfo) {
        // Passes the popup's type_webview and pid values, which are "" and 0 when the JSON lacked
        // them.
        buttonClickedListener?.onForce(webViewInfo.typeWebView, webViewInfo.pid)
    }

    companion object {
        val TAG = PromotionView::class.java.simpleName
    }
}
