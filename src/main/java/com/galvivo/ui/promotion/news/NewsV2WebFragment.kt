package com.galvivo.ui.promotion.news

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.OnBackPressedCallback
import com.galvivo.ui.HiveWebView
import org.json.JSONObject

/** A page that shows its menu's link, POSTing the screen's base data when there is any. */
class NewsV2WebFragment() : NewsV2Fragment() {

    private var menu: Navigation.Menu? = null
    private var basePostData: JSONObject? = null
    private var webView: WebView? = null

    constructor(activity: NewsV2Activity, menu: Navigation.Menu, basePostData: JSONObject?) : this() {
        this.menu = menu
        this.basePostData = basePostData
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Enabled by the activity only while the page has a history to go back in.
        backPressedCallback = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                webView?.goBack()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(requireActivity(), backPressedCallback)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = HiveWebView(requireContext())
        menu?.contents?.let { NewsV2View.load(view, it.link, basePostData) }
        webView = view
        return view
    }

    override fun canOnBackPressed(): Boolean = webView?.canGoBack() == true
}
