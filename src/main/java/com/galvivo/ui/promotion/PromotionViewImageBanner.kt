/*
 * Shows a promotion as a tappable image instead of a web page, with a force button, a close button
 * and an optional remaining-time strip. onCreateView inflates the layout, hides the web view and
 * spinner, wires the touch handlers and schedules text sizing, then leaves the banner GONE. show()
 * loads the banner image with network downloads denied, and either outcome reveals this view and
 * any layout passed to addViewSelf; a failure also asks buttonClickedListener to close. Image taps
 * go to imageBannerListener at most once per second. The force and close buttons track their
 * pressed state in isOnForce and isOnClose and act 300 ms after a release inside their bounds.
 */
package com.galvivo.ui.promotion

import android.app.Activity
import android.graphics.Bitmap
import android.os.SystemClock
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import com.galvivo.ui.HiveWebView
import com.galvivo.ui.Resource
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener

class PromotionViewImageBanner(activity: Activity, webViewInfo: WebViewInfo, showAlways: String) :
    PromotionView(activity, webViewInfo, showAlways) {
    /**
     * Assigned in drawOutline, which onCreateView runs before setAutoTextSize; reading these
     * lateinit fields before that throws.
     */
    private lateinit var forceBtn: AppCompatImageView
    private lateinit var closeBtn: AppCompatImageView
    private lateinit var forceTextView: TextView

    /**
     * Set only through addViewSelf; while it is null, show reveals only this banner.
     */
    private var targetMainLayout: FrameLayout? = null

    private lateinit var remainTimeTitleTextView: TextView
    private lateinit var remainTimeTextView: TextView
    /**
     * Elapsed-realtime timestamp of the last image tap that was forwarded; starting at 0 lets the
     * first tap through once the clock is past MIN_CLICK_INTERVAL.
     */
    private var mLastClickTime: Long = 0

    private var options: DisplayImageOptions? = null
    private var imageView: ImageView? = null

    override fun onCreateView(url: String) {
        // Cached in memory and on disk and rotated by EXIF data; together with
        // denyNetworkDownloads in show, the image has to be served without a network fetch.
        options = DisplayImageOptions.Builder().apply {
            cacheInMemory(true)
            cacheOnDisk(true)
            considerExifParams(true)
        }.build()
        // Passing this as root attaches the inflated layout to this view and returns the root, so
        // mRoot refers to this banner.
        mRoot = inflate(mActivity, Resource.getLayoutId(mActivity, "promotion_view_banner"), this) as PromotionView
        imageView = mRoot.findViewById(Resource.getViewId(mActivity, "promotion_view_custom_imageview"))
        mWebView = HiveWebView(mActivity)
        remainTimeTitleTextView = mRoot.findViewById(Resource.getViewId(mActivity, "remain_time_title_textView"))
        remainTimeTextView = mRoot.findViewById(Resource.getViewId(mActivity, "remain_time_textView"))

        // The remaining-time text views must already be found here, because drawRemainTimeLayout
        // and the deferred text sizing write to them.
        setupImageView()

        drawRemainTimeLayout()
        drawOutline(mWebViewInfo)

        setAutoTextSize()

        // Stays hidden until an image-loading callback in show makes it visible.
        this.visibility = View.GONE

    }

    override fun showWebView(url: String) {
        super.showWebView(url)
    }

    /**
     * Hands the base class the layout's web view but keeps it hidden, since the banner draws an
     * image instead.
     */
    override fun onCreateWebView(): HiveWebView {

        val web = mRoot
            .findViewById<HiveWebView>(Resource.getViewId(mActivity, "promotion_view_custom_webview"))

        web.visibility = View.GONE

        return web
    }

    /**
     * Hides the web view and spinner, routes image taps to imageBannerListener and makes the image
     * visible.
     */
    private fun setupImageView() {
        val web = mRoot
            .findViewById<WebView>(Resource.getViewId(mActivity, "promotion_view_custom_webview"))

        web.visibility = View.GONE

        promotion_view_spinner = mRoot
            .findViewById(Resource.getViewId(mActivity, "promotion_view_spinner"))

        promotion_view_spinner?.visibility = View.GONE

        imageView?.setOnTouchListener(object : OnTouchListener {

            override fun onTouch(view: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_UP -> {
                        // Example: taps at 5000 ms and 5600 ms: 600 < 1000, so the second is
                        // dropped and mLastClickTime stays 5000, letting a tap at 6100 through.
                        if ((SystemClock.elapsedRealtime() - mLastClickTime) < MIN_CLICK_INTERVAL) {
                            return false
                        }
                        mLastClickTime = SystemClock.elapsedRealtime()
                        imageBannerListener?.onTouch(mWebViewInfo)
                    }
                }
                // Consuming DOWN and the other actions keeps the gesture on this view, so its UP
                // arrives here.
                return true
            }
        })

        imageView?.visibility = View.VISIBLE;
    }

    override fun show(timeout: Long) {
        // The flag is set on the shared loader singleton, so it also applies to later loads made
        // through it elsewhere.
        ImageLoader.getInstance().denyNetworkDownloads(true)

        ImageLoader.getInstance().displayImage(mWebViewInfo.bannerDetail?.imageUrl, imageView, options, object : ImageLoadingListener {
            override fun onLoadingStarted(s: String?, view: View?) {
            }

            // Failure still reveals the banner and the attached layout, then asks the host to
            // close it.
            override fun onLoadingFailed(s: String?, view: View?, failReason: FailReason?) {
                if (targetMainLayout != null) {
                    targetMainLayout?.visibility = View.VISIBLE
                }

                this@PromotionViewImageBanner.visibility = View.VISIBLE
                if (buttonClickedListener != null) {
                    buttonClickedListener?.onClose()
                }
            }

            // Success reveals the same views and reports the loaded banner to imageBannerListener.
            override fun onLoadingComplete(s: String?, view: View?, bitmap: Bitmap?) {
                if (targetMainLayout != null) {
                    targetMainLayout?.visibility = View.VISIBLE
                }

                this@PromotionViewImageBanner.visibility = View.VISIBLE

                imageBannerListener?.onLoadingComplete(mWebViewInfo)
            }

            override fun onLoadingCancelled(s: String?, view: View?) {
            }


        })
    }

    /**
     * The strip is shown only when visiable is exactly "y" (case-sensitive; null compares unequal)
     * and both message and time are non-blank. Otherwise the layout keeps the visibility defined
     * in the layout.
     */
    private fun drawRemainTimeLayout() {
        if (!TextUtils.equals("y", mWebViewInfo.bannerDetail?.eventPeriod?.visiable)) {
            return
        }
        if (mWebViewInfo.bannerDetail?.eventPeriod?.message.isNullOrBlank()
            || mWebViewInfo.bannerDetail?.eventPeriod?.time.isNullOrBlank()
        ) {
            return
        }
        val remainTimeLayout = mRoot.findViewById<ConstraintLayout>(Resource.getViewId(mActivity, "promotion_banner_remain_time_layout"))
        remainTimeLayout.visibility = View.VISIBLE

        remainTimeTitleTextView.text = mWebViewInfo.bannerDetail?.eventPeriod?.message
        remainTimeTextView.text = mWebViewInfo.bannerDetail?.eventPeriod?.time
    }

    /**
     * Sizes the texts from the force button's measured height. The pre-draw listener lets frames
     * draw while that height is 0, removes itself on the first measured frame and cancels that
     * frame so the next one uses the new sizes.
     */
    private fun setAutoTextSize() {
        val viewTreeObserver = viewTreeObserver
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    if (forceBtn.measuredHeight == 0) return true
                    val viewTreeObserver = this@PromotionViewImageBanner.viewTreeObserver
                    if (viewTreeObserver.isAlive) {
                        viewTreeObserver.removeOnPreDrawListener(this)
                    }
                    // The bool is found by name in the app package; it must exist there, because
                    // getBoolean on an unknown id throws.
                    val isTablet = resources.getBoolean(
                        mActivity.resources.getIdentifier(
                            "com_galvivo_sdk_is_tablet",
                            "bool", mActivity.packageName
                        )
                    )
                    val textRatio = if (isTablet) 0.45f else 0.46f
                    val subTextRatio = if (isTablet) 0.93f else 0.86f
                    // Converts pixels to sp. Example on a phone: height 120 px, scaledDensity 3
                    // gives 120 × 0.46 / 3 = 18.4 sp, and the remaining-time texts get 18.4 × 0.86
                    // ≈ 15.8 sp.
                    val textSize = forceBtn.measuredHeight * textRatio / resources.displayMetrics.scaledDensity
                    forceTextView.textSize = textSize
                    remainTimeTitleTextView.textSize = textSize * subTextRatio
                    remainTimeTextView.textSize = textSize * subTextRatio
                    return false
                }
            })
        }
    }

    /**
     * Finds the force and close views and gives each one the same press-tracking touch logic.
     */
    private fun drawOutline(webViewInfo: WebViewInfo) {
        val forceLayout = findViewById<ConstraintLayout>(Resource.getViewId(mActivity, "promotion_view_banner_force_layout"))
        forceBtn = findViewById(Resource.getViewId(mActivity, "promotion_view_banner_force_btn"))
        forceTextView = findViewById(Resource.getViewId(mActivity, "promotion_view_banner_force_textview"))
        // DOWN presses the button, MOVE presses or releases it depending on whether the finger is
        // inside, and UP releases it and acts only when inside. Any other action is not consumed.
        forceLayout.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        if (!isOnForce) {
                            isOnForce = true
                            startForceOnAnimation()
                        }
                    }

                    MotionEvent.ACTION_UP -> if (isOnForce) {
                        isOnForce = false
                        startForceOffAnimation()
                        if (isViewInside(v, event)) {
                            // let the release animation play before acting
                            postDelayed({ onClickForce(webViewInfo) }, 300)
                        }
                    }

                    MotionEvent.ACTION_MOVE -> {
                        if (isViewInside(v, event)) {
                            if (!isOnForce) {
                                isOnForce = true
                                startForceOnAnimation()
                            }
                        } else {
                            if (isOnForce) {
                                isOnForce = false
                                startForceOffAnimation()
                            }
                        }
                    }

                    else -> {
                        return false
                    }
                }
                return true
            }
        })

        // Mirrors the force handler, but a release inside the button calls
        // buttonClickedListener.onClose.
        closeBtn = findViewById(Resource.getViewId(mActivity, "promotion_view_banner_close_btn"))
        closeBtn.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        if (!isOnClose) {
                            isOnClose = true
                            startCloseOnAnimation()
                        }
                    }

                    MotionEvent.ACTION_UP -> if (isOnClose) {
                        isOnClose = false
                        startCloseOffAnimation()
                        if (isViewInside(v, event)) {
                            // let the release animation play before acting
                            postDelayed({ buttonClickedListener?.onClose() }, 300)
                        }
                    }

                    MotionEvent.ACTION_MOVE -> {
                        if (isViewInside(v, event)) {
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

                    else -> {
                        return false
                    }
                }
                return true
            }
        })
    }

    /**
     * Only stores the layout, which show later makes visible; it does not add anything to the view
     * hierarchy.
     */
    fun addViewSelf(mMainLayout: FrameLayout) {
        targetMainLayout = mMainLayout
    }

    /**
     * Event coordinates are relative to v, and the edges count as inside. With width 200, x = 200
     * is inside and x = 200.5 is outside; a null view is never inside.
     */
    fun isViewInside(v: View?, e: MotionEvent): Boolean {
        if (v != null) {
            if (e.x < 0 || e.y < 0 || e.x > v.measuredWidth
                || e.y > v.measuredHeight
            ) {
                return false
            }
            return true
        }
        return false
    }

    /**
     * If the animated drawable cannot be created, the icon keeps its current image, but the text
     * colour still switches.
     */
    fun startForceOnAnimation() {
        val resId = Resource.getDrawableId(mActivity, "promotion_banner_force_from_off_to_on")
        val animatedCompat =
            AnimatedVectorDrawableCompat.create(mActivity, resId)
        if (animatedCompat != null) {
            forceBtn.setImageDrawable(animatedCompat)
            animatedCompat.start()
        }
        forceTextView.setTextColor(Resource.getColor(mActivity, "com_galvivo_sdk_promotion_banner_force_text_on_color"))
    }

    fun startForceOffAnimation() {
        val resId = Resource.getDrawableId(mActivity, "promotion_banner_force_from_on_to_off")
        val animatedCompat =
            AnimatedVectorDrawableCompat.create(mActivity, resId)
        if (animatedCompat != null) {
            forceBtn.setImageDrawable(animatedCompat)
            animatedCompat.start()
        }
        forceTextView.setTextColor(Resource.getColor(mActivity, "com_galvivo_sdk_promotion_banner_force_text_off_color"))
    }

    /**
     * The close animations change only the icon; there is no text to recolour.
     */
    fun startCloseOnAnimation() {
        val resId = Resource.getDrawableId(mActivity, "promotion_banner_close_from_down_to_up")
        val animatedCompat = AnimatedVectorDrawableCompat.create(mActivity, resId)
        if (animatedCompat != null) {
            closeBtn.setImageDrawable(animatedCompat)
            animatedCompat.start()
        }
    }

    fun startCloseOffAnimation() {
        val resId = Resource.getDrawableId(mActivity, "promotion_banner_close_from_up_to_down")
        val animatedCompat =
            AnimatedVectorDrawableCompat.create(mActivity, resId)
        if (animatedCompat != null) {
            closeBtn.setImageDrawable(animatedCompat)
            animatedCompat.start()
        }
    }

    /**
     * Pressed flags for the two buttons; they keep MOVE events from restarting an animation that
     * is already in that state.
     */
    var isOnForce: Boolean = false
    var isOnClose: Boolean = false

    private var imageBannerListener: PromotionViewImageBannerListener? = null

    /**
     * A null listener is ignored, so this method cannot clear a listener that is already set.
     */
    fun setOnPromotionViewImageBannerListener(listener: PromotionViewImageBannerListener?) {
        if (listener != null) {
            this.imageBannerListener = listener
        }
    }

    interface PromotionViewImageBannerListener {
        fun onTouch(webViewInfo: WebViewInfo)

        fun onLoadingComplete(webViewInfo: WebViewInfo)
    }

    companion object {
        /**
         * Milliseconds, compared against SystemClock.elapsedRealtime differences.
         */
        private const val MIN_CLICK_INTERVAL = 1000L
    }
}
