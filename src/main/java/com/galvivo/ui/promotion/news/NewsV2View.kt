package com.galvivo.ui.promotion.news

import android.app.Activity
import android.webkit.WebView
import android.widget.FrameLayout
import com.galvivo.ui.HiveWebViewClient
import org.json.JSONObject

/**
 * A web page over the news screen. A subclass inflates its layout and assigns [webView] in
 * [onCreateView], then calls [initialize] from its init block, which loads [url].
 */
abstract class NewsV2View(val activity: Activity, private val url: String, private val basePostData: JSONObject?) : FrameLayout(activity) {

    lateinit var webView: WebView

    private var buttonClickListener: ButtonClickListener? = null

    interface ButtonClickListener {
        fun onBack()
    }

    abstract fun onCreateView()

    fun initialize() {
        onCreateView()
        load(webView, url, basePostData)
    }

    fun setOnButtonClickListener(listener: ButtonClickListener?) {
        buttonClickListener = listener
    }

    /** The view's back or close button was tapped: its host removes it. */
    internal fun onBack() {
        buttonClickListener?.onBack()
    }

    companion object {
        /** Shows [url] in [webView] with JavaScript on, POSTing [postData] as UTF-8 JSON when given. */
        internal fun load(webView: WebView, url: String, postData: JSONObject?) {
            webView.settings.javaScriptEnabled = true
            webView.webViewClient = object : HiveWebViewClient() {}
            if (postData != null) webView.postUrl(url, postData.toString().toByteArray(Charsets.UTF_8))
            else webView.loadUrl(url)
        }
    }
}
