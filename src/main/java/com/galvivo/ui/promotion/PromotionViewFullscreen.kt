/*
 * Shows a promotion web page full screen, with a close button that plays press and release
 * animations. onCreateView inflates the layout into this view, loads the URL and wires the button.
 * The button's top margin is kept at the layout margin saved in drawCloseButton plus the display
 * cutout's top safe inset, both on attach and whenever insets are dispatched. The touch handler
 * tracks the pressed state in isOnClose, and a release inside the button posts CloseOffRunnable
 * after 100 ms. closeBtn is lateinit, so onCreateView must run before onAttachedToWindow.
 */
package com.galvivo.ui.promotion

import android.app.Activity
import android.content.res.ColorStateList
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import com.galvivo.ui.HiveWebView
import com.galvivo.ui.Resource

class PromotionViewFullscreen : PromotionView {
    private lateinit var closeBtn: AppCompatImageView
    /**
     * True while the button shows its pressed image, so each animation starts only when the state
     * changes and not on every move event.
     */
    internal var isOnClose = false

    /** The close button's top margin from its layout, before any cutout inset is added. */
    private var closeBtnTopMargin = 0

    constructor(activity: Activity, url: String) : super(activity, url)
    constructor(activity: Activity, url: String, useCutout: Boolean) : super(activity, url, useCutout)
    constructor(activity: Activity, webViewInfo: WebViewInfo, showAlways: String) : super(activity, webViewInfo, showAlways)

    override fun onCreateView(url: String) {
        // With this view passed as the root, inflate attaches the layout's children here and
        // returns the root, so the cast is to this same view.
        mRoot = View.inflate(mActivity, Resource.getLayoutId(mActivity, "promotion_view_full"), this) as PromotionView
        showWebView(url)
        // This runs after showWebView, and it assigns closeBtn and saves the margin that later
        // inset handling adds to.
        drawCloseButton(mWebViewInfo.typeWebView)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Push the close button below the display cutout
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val window = mActivity.window
            val rootWindowInsets = window.decorView.rootWindowInsets
            val displayCutout = rootWindowInsets?.displayCutout
            // With no cutout, or no insets available yet, the offset is 0 and the margin stays as
            // the layout gives it.
            val safeInsetTop = displayCutout?.safeInsetTop ?: 0
            // The saved layout margin is the base, so repeated attaches do not stack the inset:
            // with 24 px from the layout and an inset of 80, the margin is 104 every time, never
            // 184.
            val layoutParams = closeBtn.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topMargin = closeBtnTopMargin + safeInsetTop
        }
    }

    override fun onCreateWebView(): HiveWebView {
        val webView = findViewById<HiveWebView>(Resource.getViewId(mActivity, "promotion_view_full_webview"))
        // The spinner and the loading bar are stored in fields that this class does not declare.
        promotion_view_spinner = findViewById<ProgressBar>(Resource.getViewId(mActivity, "promotion_view_spinner"))
        val progressBar = findViewById<ProgressBar>(Resource.getViewId(mActivity, "promotion_view_full_loadingbar"))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // These ARGB literals exceed Int.MAX_VALUE, so Kotlin types them as Long, and toInt
            // keeps the same 32 bits as a negative Int.
            val blueColor = ColorStateList.valueOf(0xFF0085DF.toInt())
            val grayColor = ColorStateList.valueOf(0xFFDCDCDC.toInt())
            progressBar.progressTintList = blueColor
            progressBar.progressBackgroundTintList = grayColor
            // Only on API 21 and 22 is the bar stretched vertically fourfold.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
                progressBar.scaleY = 4f
            }
        }
        promotion_view_full_loadingbar = progressBar

        return webView
    }

    private fun drawCloseButton(typeWebView: String) {
        closeBtn = findViewById<AppCompatImageView>(Resource.getViewId(mActivity, "iv_promotion_view_full_close_button"))
        // The margin is read once, before any inset listener can change it, and both inset paths
        // add to this value.
        closeBtnTopMargin = (closeBtn.layoutParams as ConstraintLayout.LayoutParams).topMargin
        // If installing the inset listener fails, the stack trace is printed and the touch
        // listener is still set up.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Each time insets are dispatched, the button's top margin becomes its layout margin
                // plus the top safe inset.
                closeBtn.setOnApplyWindowInsetsListener(object : OnApplyWindowInsetsListener {
                    override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
                        val displayCutout = insets.displayCutout
                        val safeInsetTop = displayCutout?.safeInsetTop ?: 0

                        val layoutParams = closeBtn.layoutParams as ConstraintLayout.LayoutParams
                        layoutParams.topMargin = closeBtnTopMargin + safeInsetTop
                        return insets
                    }
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        closeBtn.setOnTouchListener(object : OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        if (!isOnClose) {
                            isOnClose = true
                            startCloseOnAnimation()
                        }
                    }

                    MotionEvent.ACTION_UP -> {
                        if (isOnClose) {
                            isOnClose = false
                            startCloseOffAnimation()

                            // Only a release inside the bounds schedules the close. A release
                            // outside only plays the release animation.
                            if (isViewInside(v, event)) {
                                val closeOffRunnable = CloseOffRunnable(this@PromotionViewFullscreen)
                                postDelayed(closeOffRunnable, 100)
                            }
                        }
                    }

                    // The pressed state follows the finger as it moves across the button's edges.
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

                    MotionEvent.ACTION_CANCEL -> if (isOnClose) {
                        isOnClose = false
                        startCloseOffAnimation()
                    }

                    else -> {
                        // Other actions are reported as unhandled. Returning true for the four
                        // handled ones consumes them, and because ACTION_DOWN is consumed, the
                        // view keeps receiving the rest of the gesture.
                        return false
                    }
                }
                return true
            }
        })
    }

    internal fun isViewInside(view: View?, event: MotionEvent): Boolean {
        var isViewInside = false
        if (view != null) {
            // The test uses the view's own coordinates and measured size, inclusive at both edges:
            // with a width of 48, x = 48 is inside, while x = -1 or 48.5 is outside.
            if ((event.x >= 0 && event.y >= 0 && (event.x <= view.measuredWidth) && (event.y <= view.measuredHeight))) {
                isViewInside = true
            }
        }
        return isViewInside
    }

    internal fun startCloseOnAnimation() {
        // Each call builds a new drawable and starts it from the beginning. If create returns
        // null, the current image is left unchanged.
        val drawableId = Resource.getDrawableId(mActivity, "promotion_news_fullscreen_close_from_down_to_up")
        val avd = AnimatedVectorDrawableCompat.create(mActivity, drawableId)
        if (avd != null) {
            closeBtn.setImageDrawable(avd)
            avd.start();
        }
    }

    internal fun startCloseOffAnimation() {
        val drawableId = Resource.getDrawableId(mActivity, "promotion_news_fullscreen_close_from_up_to_down")
        val avd = AnimatedVectorDrawableCompat.create(mActivity, drawableId)
        if (avd != null) {
            closeBtn.setImageDrawable(avd)
            avd.start()
        }
    }

}
