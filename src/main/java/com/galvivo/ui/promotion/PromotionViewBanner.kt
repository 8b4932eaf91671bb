/*
 * Builds a promotion banner on top of PromotionView. It inflates the banner layout into itself,
 * loads the URL into a web view scaled to the screen, wires press-state touch handling for a force
 * control and a close button, and sizes the force label once layout is measured. onCreateView must
 * run drawOutline before the pre-draw listener from setAutoTextSize fires, because that listener
 * reads forceBtn and forceTextView. isOnForce and isOnClose carry the pressed state between the
 * touch listeners and the animation methods. A release inside a control schedules onClickForce or
 * onClickClose 300 ms later.
 */
package com.galvivo.ui.promotion

import android.annotation.SuppressLint
import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import com.galvivo.ui.HiveWebView

class PromotionViewBanner(activity: Activity, webViewInfo: PromotionView.WebViewInfo, showAlways: String)
    : PromotionView(activity, webViewInfo, showAlways) {
    /**
     * True while the force control is drawn pressed; checking it first means each on or off
     * animation starts only when the state actually changes.
     */
    internal var isOnForce = false
    internal var isOnClose = false
    private lateinit var forceBtn: AppCompatImageView
    private lateinit var forceTextView: TextView
    private lateinit var closeBtn : AppCompatImageView

    override fun onCreateView(url: String) {
        // View.inflate with this as root attaches the layout and returns the root, so mRoot is
        // this view.
        mRoot = inflate(mActivity, com.galvivo.ui.Resource.getLayoutId(mActivity, "promotion_view_banner"), this) as PromotionView
        mUrl = url
        showWebView(mUrl ?: "")
        drawOutline(mWebViewInfo)
        setAutoTextSize()
    }

    /**
     * Rebuilds from the stored URL, which registers fresh touch and pre-draw listeners, but leaves
     * isOnForce and isOnClose as they were.
     */
    fun reCreateView(){
        removeAllViewsInLayout()
        onCreateView(mUrl ?: "")
        reload()
    }

    override fun showWebView(url: String) {
        super.showWebView(url)
        // The tablet flag is looked up by name in the host app's bool resources at runtime.
        val tablet = resources.getBoolean(mActivity.resources.getIdentifier("com_galvivo_sdk_is_tablet", "bool", mActivity.packageName))
        val screenSize = com.galvivo.ui.Util.getScreenSize(mActivity)
        val initialScale: Int
        if (tablet)
            // Worked values: a tablet 1952 px tall gives 1952*30/976 = 60, and a phone 1080 px
            // wide gives 102600/480 = 213 after integer division; setInitialScale treats the value
            // as a percentage.
            initialScale = screenSize.y * 30 / 976
        else
            initialScale = screenSize.x * 95 / 480
        mWebView.setInitialScale(initialScale)
    }

    override fun onCreateWebView(): HiveWebView {
        // Looks the web view up in the inflated layout, so this relies on mRoot having been set in
        // onCreateView before showWebView runs.
        val webView: HiveWebView = mRoot.findViewById(com.galvivo.ui.Resource.getViewId(mActivity, "promotion_view_custom_webview"))
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        // Swallows drag gestures so the banner content cannot be scrolled
        webView.setOnTouchListener { _, event -> event.action == MotionEvent.ACTION_MOVE }

        // Binds the spinner here as a side effect of creating the web view.
        promotion_view_spinner = findViewById(com.galvivo.ui.Resource.getViewId(mActivity, "promotion_view_spinner"))

        return webView
    }

    private fun setAutoTextSize() {
        val vto = viewTreeObserver

        if (vto.isAlive) {
            getViewTreeObserver().addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Before the button is measured, returning true lets the draw continue and
                    // keeps the listener for a later pass.
                    if (forceBtn.measuredHeight == 0) {
                        return true
                    }

                    val vto = viewTreeObserver

                    if (vto.isAlive) {
                        // Removing the listener makes the sizing happen only once per listener.
                        viewTreeObserver.removeOnPreDrawListener(this)
                    }
                    val tablet = resources.getBoolean(mActivity.resources.getIdentifier("com_galvivo_sdk_is_tablet", "bool", mActivity.packageName))
                    // For example, a 100 px phone button gives 46 px, and with scaledDensity 3
                    // that becomes about 15.3 sp, the unit TextView.setTextSize(float) expects.
                    val textHeight = (forceBtn.measuredHeight * if (tablet) 0.45f else 0.46f)
                    val textSize = textHeight / resources.displayMetrics.scaledDensity
                    forceTextView.textSize = textSize
                    // Returning false cancels this draw pass, so the next pass uses the new text
                    // size.
                    return false
                }
            })
        }
    }


    private fun drawOutline(webViewInfo: WebViewInfo) {
        val forceLayout: ConstraintLayout = findViewById(com.galvivo.ui.Resource.getViewId(mActivity, "promotion_view_banner_force_layout"))
        forceBtn = findViewById(com.galvivo.ui.Resource.getViewId(mActivity, "promotion_view_banner_force_btn"))
        forceTextView = findViewById(com.galvivo.ui.Resource.getViewId(mActivity, "promotion_view_banner_force_textview"))

        // A small state machine keeps the pressed look in step with where the finger is.
        forceLayout.setOnTouchListener(object: View.OnTouchListener{
            override fun onTouch(view: View?, event: MotionEvent): Boolean {
                when(event.action){
                    // A press always enters the pressed state.
                    MotionEvent.ACTION_DOWN -> {
                        if (!isOnForce) {
                            isOnForce = true
                            startForceOnAnimation()
                        }
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Dragging out of the layout shows it released, and dragging back in shows
                        // it pressed again.
                        if (isViewInside(view, event)){
                            if (!isOnForce){
                                isOnForce = true
                                startForceOnAnimation()
                            }
                        }else{
                            if (isOnForce) {
                                isOnForce = false
                                startForceOffAnimation()
                            }
                        }

                    }
                    MotionEvent.ACTION_UP -> {
                        // A click counts only if the control is still pressed and the finger lifts
                        // inside; onClickForce runs 300 ms after the off animation starts.
                        if (isOnForce){
                            isOnForce = false
                            startForceOffAnimation()
                            if (isViewInside(view, event)){
                                postDelayed({ onClickForce(webViewInfo) }, 300)
                            }
                        }
                    }
                    // A cancelled gesture resets the look without triggering a click.
                    MotionEvent.ACTION_CANCEL -> if (isOnForce) {
                        isOnForce = false
                        startForceOffAnimation()
                    }
                    else -> return false
                }
                return true
            }
        })


        closeBtn = findViewById(com.galvivo.ui.Resource.getViewId(mActivity, "promotion_view_banner_close_btn"))
        // Uses the same press logic as the force control, but the listener sits on the button
        // itself, and the close animations leave any text alone.
        closeBtn.setOnTouchListener(object: View.OnTouchListener{
            override fun onTouch(view: View?, event: MotionEvent): Boolean{
                when(event.action){
                    MotionEvent.ACTION_DOWN -> {
                        if (!isOnClose) {
                            isOnClose = true
                            startCloseOnAnimation()
                        }
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (isViewInside(view, event)){
                            if (!isOnClose){
                                isOnClose = true
                                startCloseOnAnimation()
                            }
                        }else{
                            if (isOnClose) {
                                isOnClose = false
                                startCloseOffAnimation()
                            }
                        }

                    }
                    MotionEvent.ACTION_UP -> {
                        if (isOnClose){
                            isOnClose = false
                            startCloseOffAnimation()
                            if (isViewInside(view, event)){
                                postDelayed({ onClickClose() }, 300)
                            }
                        }
                    }
                    MotionEvent.ACTION_CANCEL -> if (isOnClose) {
                        isOnClose = false
                        startCloseOffAnimation()
                    }
                    else -> return false
                }
                return true
            }
        })
    }

    /**
     * Coordinates are relative to the view, and the edges count as inside: with a width of 200, x
     * = 200 is inside while x = -1 or 201 is outside.
     */
    internal fun isViewInside(v: View?, e: MotionEvent): Boolean{
        if (v == null)
            return false
        else if (e.x < 0 || e.y < 0 || e.x > v.measuredWidth || e.y > v.measuredHeight)
            return false
        else
            return true
    }


    /**
     * Each call builds a new drawable so the animation plays from its first frame; if create
     * returns null the image stays as it was, but the text color still changes.
     */
    @SuppressLint("RestrictedApi")
    internal fun startForceOnAnimation(){
        val id = com.galvivo.ui.Resource.getDrawableId(mActivity, "promotion_banner_force_from_off_to_on")
        val d : AnimatedVectorDrawableCompat? = AnimatedVectorDrawableCompat.create(mActivity, id)
        d?.let{ drawable ->
            forceBtn.setImageDrawable(drawable)
            drawable.start()
        }
        forceTextView.setTextColor(com.galvivo.ui.Resource.getColor(mActivity, "com_galvivo_sdk_promotion_banner_force_text_on_color"))
    }

    /**
     * Mirrors startForceOnAnimation with the reverse drawable and the off text color.
     */
    @SuppressLint("RestrictedApi")
    internal fun startForceOffAnimation(){
        val id = com.galvivo.ui.Resource.getDrawableId(mActivity, "promotion_banner_force_from_on_to_off")
        val d : AnimatedVectorDrawableCompat? = AnimatedVectorDrawableCompat.create(mActivity, id)
        d?.let{ drawable ->
            forceBtn.setImageDrawable(drawable)
            drawable.start()
        }
        forceTextView.setTextColor(com.galvivo.ui.Resource.getColor(mActivity, "com_galvivo_sdk_promotion_banner_force_text_off_color"))
    }

    /**
     * Only the close button image changes here; there is no label to recolor.
     */
    @SuppressLint("RestrictedApi")
    internal fun startCloseOnAnimation() {
        val id = com.galvivo.ui.Resource.getDrawableId(mActivity, "promotion_banner_close_from_down_to_up")
        val d: AnimatedVectorDrawableCompat? = AnimatedVectorDrawableCompat.create(mActivity, id)
        d?.let { drawable ->
            closeBtn.setImageDrawable(drawable)
            drawable.start()
        }
    }

    @SuppressLint("RestrictedApi")
    internal fun startCloseOffAnimation() {
        val id = com.galvivo.ui.Resource.getDrawableId(mActivity, "promotion_banner_close_from_up_to_down")
        val d: AnimatedVectorDrawableCompat? = AnimatedVectorDrawableCompat.create(mActivity, id)
        d?.let { drawable ->
            closeBtn.setImageDrawable(drawable)
            drawable.start()
        }
    }
}
