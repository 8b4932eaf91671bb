/*
 * Builds a tabbed promotion screen from menu data held in static companion fields. onCreate reads
 * the intent extras, picks a start position and sets up the force bar. It then creates a page for
 * each menu whose area and accept values yield one, adds all pages hidden in one transaction and
 * shows only the start page. Tab clicks go through changeFragment. addView lays a frame or
 * fullscreen overlay over the pages, tracked in showingView, which the back press removes before
 * any page or the activity handles back.
 */
package com.galvivo.ui.promotion.news

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.galvivo.ui.R
import com.galvivo.ui.Resource
import com.galvivo.ui.Util
import java.util.ArrayList
import java.util.HashMap
import org.json.JSONObject

class NewsV2Activity : AppCompatActivity() {

    /**
     * Public and lateinit, so removeFrameView and removeFullscreenView check isInitialized before
     * touching them, in case they are called before onCreate assigns them.
     */
    lateinit var fullscreenLayout : FrameLayout
    lateinit var frameLayout : FrameLayout
    private lateinit var forceBtn : AppCompatImageView
    private lateinit var forceTextView : AppCompatTextView
    private lateinit var closeBtn : AppCompatImageView

    /**
     * Holds the most recently added overlay. The remove methods take this view out and clear it,
     * and onBackPressed chooses which remove method to call by its type.
     */
    private var showingView : FrameLayout? = null
    /**
     * Every created page in menu order; used to add them all in one transaction and to switch off
     * their back callbacks in onBackPressed.
     */
    private val fragments = ArrayList<NewsV2Fragment>()
    // The page of each menu position. Menus that make no page (native offerwall or notice, other
    // areas) have none here, so a tab or start position is no index of fragments.
    private val menuPages = HashMap<Int, NewsV2Fragment>()
    private var showingFragment : NewsV2Fragment? = null

    /**
     * Starts true and is overwritten from the "isForced" extra in initForceLayout; addView also
     * reads it as its default.
     */
    var isForced = true
    var viewType : String = ""
    var isOnForce = false
    /**
     * True while the close button shows its raised state, so each animation only starts when that
     * state actually changes.
     */
    var isOnClose = false

    companion object {
        /**
         * Companion fields are shared by every instance and read in onCreate, so values set after
         * the activity is created do not change pages already built.
         */
        @JvmStatic var navigation : Navigation? = null
        @JvmStatic var bannerLists : HashMap<Int, BannerList> = HashMap()
        @JvmStatic var giftPidList : ArrayList<Int>? = null
        @JvmStatic var downloadBannerList : ArrayList<Int> = ArrayList()
        @JvmStatic var basePostData : JSONObject? = null

        @JvmStatic var forceListener : ForceListener? = null
        @JvmStatic var buttonClickedListener : ButtonClickedListener? = null
        /**
         * Both setters ignore null, so they cannot clear a listener; only assigning the property
         * directly can.
         */
        @JvmStatic fun setOnForceListener(listener: ForceListener?) { if (listener != null) forceListener = listener }
        @JvmStatic fun setOnButtonClickedListenr(listener: ButtonClickedListener?) { if (listener != null) buttonClickedListener = listener }
    }

    interface ForceListener {
        fun getSavedForceTime(memberId : String): String?
        fun onClickedForceButton(memberId : String)
    }

    interface ButtonClickedListener {
        fun onClose()
        fun onBanner(banner: BannerList.Banner)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promotion_news_v2)

        frameLayout = findViewById(R.id.frameViewLayout)
        fullscreenLayout = findViewById(R.id.fullscreen_frameLayout)

        forceBtn = findViewById(R.id.forceBtn)
        forceTextView = findViewById(R.id.forceTextView)
        closeBtn = findViewById(R.id.frame_close_btn)

        window?.decorView?.let { view -> Util.setOnSystemUiVisibilityChangeListener(view) }
        // When the extra is missing, the screen is locked to sensor portrait.
        requestedOrientation = if(intent.getBooleanExtra("isPortrait", true)) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        viewType = intent.getStringExtra("type") ?: ""
        // Menu index of the page to show first. For example, if menu index 2 has promotionType
        // "fixed_notice" and the type is "notice", this becomes 2. Otherwise it stays 0, and if
        // index 0 made no page, no page is shown.
        var fragmentPosition = 0
        if (viewType == "notice") {
            navigation?.let {
                it.menuList?.let { menu ->
                    for (i in 0 until menu.size) {
                        if (menu[i].promotionType == "fixed_notice") {
                            fragmentPosition = i
                            break
                        }
                    }
                }
            }
        }

        initBackPressed()
        // initForceLayout sets isForced from the intent, so it runs before any overlay can read
        // that field as a default.
        initForceLayout()
        initFragment(fragmentPosition)
        initTabLayout(fragmentPosition)
        initCloseButton()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) window?.decorView?.let { view -> Util.setSystemUiVisibility(view) }
    }

    /**
     * Every finish also turns off the exit transition and reports onClose, including the finish
     * made by the back callback.
     */
    override fun finish() {
        super.finish()

        overridePendingTransition(0, 0)
        buttonClickedListener?.onClose()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initForceLayout() {
        isForced = intent.getBooleanExtra("isForced", true)
        val contentViewLayout = findViewById<FrameLayout>(R.id.contentViewLayout)
        val tabLayout = findViewById<ConstraintLayout>(R.id.tabLayout)
        val botForceLayout = findViewById<ConstraintLayout>(R.id.contentLayout_bottom)
        var forceLayoutHeight : Float

        // INVISIBLE keeps the bar in the layout and still measured. The padding below is only
        // applied when the bar is visible.
        botForceLayout.visibility = if (isForced) View.INVISIBLE else View.VISIBLE
        // Waits for the first layout so measuredHeight is known, then removes itself so it runs
        // once. The padding keeps the content, and in landscape also the tab list, from sitting
        // under the bar.
        botForceLayout.viewTreeObserver.let {
            if (it.isAlive) {
                it.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        if (it.isAlive) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) it.removeOnGlobalLayoutListener(this)
                            else it.removeGlobalOnLayoutListener(this)
                        }

                        if (!isForced) {
                            contentViewLayout.setPadding(0, 0, 0, botForceLayout.measuredHeight)
                            if (!Util.isPortrait(this@NewsV2Activity)) tabLayout.setPadding(0, 0, 0, botForceLayout.measuredHeight)
                        }
                    }
                })
            }
        }

        // Text size follows a fraction of the screen height, converted to sp
        val displaySize = Util.getScreenSize(this)
        // Example: a screen height of 1920 px and a percent of 0.05 give 96 px. With a
        // scaledDensity of 3 this becomes 32, which setTextSize treats as sp, so the text renders
        // about 96 px tall.
        val percent = Util.getFloat(this, "promotion_news_force_textView_height_percent")
        forceLayoutHeight = displaySize.y * percent

        forceTextView.setTextSize(forceLayoutHeight / resources.displayMetrics.scaledDensity)
        forceTextView.text = Resource.getString("hive_promotion_style_banner")

        findViewById<ConstraintLayout>(R.id.forceLayout).setOnTouchListener(ForceLayoutTouchListener(this))
    }

    private fun initFragment(fragmentPosition : Int) {
        navigation?.let {
            it.menuList?.let { menu ->
                for (i in 0 until menu.size) {
                    var fragment : NewsV2Fragment

                    // native with banner makes a banner page fed by the bannerLists entry keyed by
                    // the menu id, which is null when absent. webview makes a web page. native
                    // offerwall or notice, and any other area or accept value, make no page. Pages
                    // are keyed by menu index i.
                    when(menu[i].contents?.area) {
                        "native" -> {
                            when(menu[i].contents?.accept) {
                                "banner" -> {
                                    fragment = NewsV2BannerFragment(this@NewsV2Activity, menu[i], bannerLists[menu[i].id]?.bannerList)
                                    fragments.add(fragment)
                                    menuPages[i] = fragment
                                }
                                "offerwall" -> {

                                }
                                "notice" -> {

                                }
                                else -> continue
                            }
                        }
                        "webview" -> {
                            fragment = NewsV2WebFragment(this@NewsV2Activity, menu[i], basePostData)
                            fragments.add(fragment)
                            menuPages[i] = fragment
                        }
                        else -> continue
                    }
                }
            }
        }

        // Adding every page once and only toggling visibility afterwards lets each page keep its
        // state across tab switches. If menuPages has no entry at the start position, every page
        // stays hidden.
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        for (fragment in fragments) {
            fragmentTransaction.add(R.id.contentViewLayout, fragment)
            fragmentTransaction.hide(fragment)
        }
        showingFragment = menuPages[fragmentPosition]
        showingFragment?.let { fragmentTransaction.show(it) }
        fragmentTransaction.commit()
    }

    private fun initTabLayout(fragmentPosition : Int) {
        val tabLayout = findViewById<RecyclerView>(R.id.tabList)
        // Tabs run horizontally in portrait and vertically in landscape.
        tabLayout.layoutManager = if (Util.isPortrait(this@NewsV2Activity)) LinearLayoutManager(this@NewsV2Activity, LinearLayoutManager.HORIZONTAL, false)
                                  else LinearLayoutManager(this@NewsV2Activity, LinearLayoutManager.VERTICAL, false)
        navigation?.menuList?.let { menuList ->
            val tabListAdapter = NewsV2TabRecyclerViewAdapter(this@NewsV2Activity, menuList, fragmentPosition)
            tabListAdapter.setOnItemClickListener(object : NewsV2TabRecyclerViewAdapter.OnItemClickListener {
                // The click position is a menu index, matching the keys of menuPages.
                override fun onItemClick(view: View, position: Int) {
                    changeFragment(position)
                }
            })
            tabLayout.adapter = tabListAdapter
        }
    }

    private fun initCloseButton() {
        // A press raises the button. Moving out lowers it and moving back in raises it again.
        // Releasing while raised lowers it, and if the release is inside, CloseButtonRunnable is
        // posted 100 ms later. Returning true consumes these events; any other action returns
        // false and leaves isOnClose unchanged.
        closeBtn.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (!isOnClose) {
                        isOnClose = true
                        startCloseOnAnimation()
                    }
                }

                MotionEvent.ACTION_MOVE -> {
                    if (isViewInside(view, event)) {
                        if (!isOnClose) {
                            isOnClose = true
                            startCloseOnAnimation()
                        }
                    } else {
                        if (isOnClose) {
                            isOnClose = false
                            startCloseOffAnimation()
                        }
                    }
                }

                MotionEvent.ACTION_UP -> {
                    if (isOnClose) {
                        isOnClose = false
                        startCloseOffAnimation()

                        if (isViewInside(view, event)) Handler(Looper.getMainLooper()).postDelayed(CloseButtonRunnable(this@NewsV2Activity), 100)
                    }
                }

                else -> return@setOnTouchListener false
            }

            true
        }
    }

    private fun initBackPressed() {
        // Always enabled; its handler only calls finish.
        val backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        }
        onBackPressedDispatcher.addCallback(this, backPressedCallback)
    }

    /**
     * "external" opens the URL in another app, "frame" adds an overlay to frameLayout and
     * "fullscreen" adds one to fullscreenLayout. Any other viewType does nothing. The isForced
     * default reads the field's value at call time.
     */
    fun addView(viewType: String, url: String, isBack : Boolean = true, isForced : Boolean = this.isForced) {
        when(viewType) {
            "external" -> openExternalBrowser(url)
            "frame" -> {
                val newsV2FrameView = NewsV2FrameView(this@NewsV2Activity, isForced, url, basePostData, isBack)
                newsV2FrameView.setOnButtonClickListener(object : NewsV2View.ButtonClickListener {
                    override fun onBack() {
                        removeFrameView()
                    }
                })

                showingView = newsV2FrameView
                frameLayout.addView(newsV2FrameView)
            }
            "fullscreen" -> {
                val newsV2FullScreenView = NewsV2FullScreenView(this@NewsV2Activity, url, basePostData, isBack)
                newsV2FullScreenView.setOnButtonClickListener(object : NewsV2View.ButtonClickListener {
                    override fun onBack() {
                        removeFullscreenView()
                    }
                })

                showingView = newsV2FullScreenView
                fullscreenLayout.addView(newsV2FullScreenView)
            }
        }
    }

    fun removeFrameView() {
        if(this::frameLayout.isInitialized) {
            // The childCount check skips removal when the container is empty, leaving showingView
            // as it is.
            if (frameLayout.childCount >= 1) {
                frameLayout.removeView(showingView)
                showingView = null
            }
        }
    }

    fun removeFullscreenView() {
        if(this::fullscreenLayout.isInitialized) {
            if (fullscreenLayout.childCount >= 1) {
                fullscreenLayout.removeView(showingView)
                showingView = null
            }
        }
    }

    fun changeFragment(position: Int) {
        // Tabs whose menu made no page, such as native offerwall, return here and leave the
        // current page showing.
        val page = menuPages[position] ?: return
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        showingFragment?.let { fragmentTransaction.hide(it) }
        showingFragment = page
        fragmentTransaction.show(page)
        fragmentTransaction.commit()
    }

    override fun onBackPressed() {
        // An open overlay is closed first, and back goes no further.
        if (showingView != null) {
            if (showingView is NewsV2FrameView) removeFrameView()
            else if (showingView is NewsV2FullScreenView) removeFullscreenView()
        } else {
            // Only the showing page, and only when its canOnBackPressed is true, keeps an enabled
            // callback. super then lets the dispatcher choose between that callback and the
            // activity's finishing one.
            for (fragment in fragments) fragment.backPressedCallback.isEnabled = false
            showingFragment?.let { if (it.canOnBackPressed()) it.backPressedCallback.isEnabled = true }
            super.onBackPressed()
        }
    }

    internal fun isViewInside(view: View?, event: MotionEvent): Boolean {
        if (view != null) {
            // Event coordinates are relative to the view, and the edges count as inside. For
            // example, with a width of 100, x = 100 is inside and x = 100.5 is outside. A null
            // view gives false.
            if (event.x < 0 || event.y < 0 || event.x > view.measuredWidth || event.y > view.measuredHeight) return false
            return true
        }
        return false
    }

    internal fun startForceOnAnimation() {
        // Each call creates a fresh animated drawable and starts it from the beginning. If
        // creation returns null, the icon is left unchanged, but the text color still switches.
        val drawable = AnimatedVectorDrawableCompat.create(this@NewsV2Activity, Resource.getDrawableId(this@NewsV2Activity, "promotion_news_force_from_off_to_on"))
        drawable?.let {
            forceBtn.setImageDrawable(it)
            it.start()
        }
        forceTextView.setTextColor(Resource.getColor(this@NewsV2Activity, "com_galvivo_sdk_promotion_news_tab_item_on_color"))
    }

    internal fun startForceOffAnimation() {
        val drawable = AnimatedVectorDrawableCompat.create(this@NewsV2Activity, Resource.getDrawableId(this@NewsV2Activity, "promotion_news_force_from_on_to_off"))
        drawable?.let {
            forceBtn.setImageDrawable(it)
            it.start()
        }
        forceTextView.setTextColor(Resource.getColor(this@NewsV2Activity, "com_galvivo_sdk_promotion_news_tab_item_off_color"))
    }

    internal fun startCloseOnAnimation() {
        // Swaps the close icon to its raise animation; unlike the force methods, no text color
        // changes.
        val drawable = AnimatedVectorDrawableCompat.create(this@NewsV2Activity, Resource.getDrawableId(this@NewsV2Activity, "promotion_news_frame_close_from_down_to_up"))
        drawable?.let {
            closeBtn.setImageDrawable(it)
            it.start()
        }
    }

    internal fun startCloseOffAnimation() {
        val drawable = AnimatedVectorDrawableCompat.create(this@NewsV2Activity, Resource.getDrawableId(this@NewsV2Activity, "promotion_news_frame_close_from_up_to_down"))
        drawable?.let {
            closeBtn.setImageDrawable(it)
            it.start()
        }
    }

    fun openExternalBrowser(url:String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)

        // Any exception, for example when no app can handle the URL, is swallowed, so nothing
        // visible happens.
        try { startActivity(intent) }
        catch (e: Exception) { }
    }
}
