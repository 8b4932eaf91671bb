/*
 * Shows a promotion menu's banners in a vertical RecyclerView and, on a tap, either opens the
 * banner's link in a NewsV2FrameView overlaid inside frameLayout or hands it to the hosting
 * NewsV2Activity. The activity, menu and banner list arrive through the secondary constructors, so
 * the no-argument constructor leaves them null and no adapter gets attached. showingView tracks
 * the overlay added by addView, and removeView, the back callback and canOnBackPressed all key off
 * whether it is non-null.
 */
package com.galvivo.ui.promotion.news

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.ui.R
import com.galvivo.ui.Util

class NewsV2BannerFragment : NewsV2Fragment {

    lateinit var frameLayout: FrameLayout
    private var showingView: FrameLayout? = null

    private var mActivity : Activity? = null

    private var menu: Navigation.Menu? = null
    private var bannerList: ArrayList<BannerList.Banner>? = null

    constructor() : super()

    constructor(activity: Activity) : this() {
        this.mActivity = activity
    }

    constructor(activity: Activity, menu: Navigation.Menu, bannerList: ArrayList<BannerList.Banner>?) : this(activity) {
        this.menu = menu
        this.bannerList = bannerList
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created disabled, so the dispatcher passes it by until it is enabled; when it runs, it
        // only closes an open overlay.
        backPressedCallback = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                if (canRemoveView()) {
                    removeView()
                }
            }
        }
        // Registered with the activity as lifecycle owner; onDestroy takes it off again, as the
        // activity may outlive this fragment.
        requireActivity().onBackPressedDispatcher.addCallback(this.requireActivity(), backPressedCallback)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.news_banner_fragment, container, false) as ViewGroup

        frameLayout = rootView.findViewById(R.id.frameLayout)
        val listView = rootView.findViewById<RecyclerView>(R.id.promotion_news_banner_listView)

        // use a linear layout manager
        val layoutManager = LinearLayoutManager(mActivity)
        listView.layoutManager = layoutManager

        // Without an activity, as after the no-argument constructor, the list gets no adapter and
        // shows nothing.
        mActivity?.let { activity ->
            val adapter = NewsV2BannerRecyclerViewAdapter(activity, bannerList)
            adapter.setOnItemClickListener(object : NewsV2BannerRecyclerViewAdapter.OnItemClickListener {
                override fun onItemClick(v: View, position: Int) {
                    // Clicks are ignored unless a list exists and the host is a NewsV2Activity;
                    // the global listener is told about the banner before any view opens.
                    if(bannerList != null && mActivity is NewsV2Activity) {
                        val banner = bannerList!![position]

                        NewsV2Activity.buttonClickedListener?.let { listener ->
                            listener.onBanner(banner)
                        }

                        // Only a portrait screen with viewType "frame" opens the link inside this
                        // fragment; the same frame banner in landscape goes to the activity's
                        // addView along with its viewType.
                        if(Util.isPortrait(activity) && banner.viewType == "frame") {
                            addView(banner.link)
                        } else {
                            (mActivity as NewsV2Activity).addView(banner.viewType, banner.link)
                        }
                    }
                }
            })

            listView.adapter = adapter
        }

        return rootView
    }

    fun addView(url: String, showBackButton: Boolean = true) {
        val frameView = NewsV2FrameView(requireActivity(), true, url, NewsV2Activity.basePostData, showBackButton)
        frameView.setOnButtonClickListener(object : NewsV2View.ButtonClickListener {
            override fun onBack() {
                removeView()
            }
        })
        // Only the newest frame is tracked, so removeView and back handling act on it alone.
        showingView = frameView
        frameLayout.addView(frameView)
    }

    fun removeView() {
        if (canRemoveView()) {
            frameLayout.removeView(showingView)
            showingView = null
        }
    }

    fun canRemoveView(): Boolean {
        return (showingView != null)
    }

    override fun canOnBackPressed(): Boolean = canRemoveView()
}
