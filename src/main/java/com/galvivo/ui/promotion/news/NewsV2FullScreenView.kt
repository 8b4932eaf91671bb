/*
 * Builds a full-screen news page on top of NewsV2View, with a web view, an optional back button
 * and a close button that is always wired. Each button has its own pressed flag and touch handler.
 * The handler plays a press animation on entering the pressed state and a release animation on
 * leaving it, and posts a runnable 100 ms after a release inside the button. onCreateView must run
 * before the view is attached, since the handlers and the cutout setup read the lateinit views it
 * assigns.
 */
package com.galvivo.ui.promotion.news

import android.annotation.SuppressLint
import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.galvivo.ui.R
import com.galvivo.ui.Resource
import com.galvivo.ui.Util
import org.json.JSONObject

/**
 * showBackButton decides whether the back button is shown and given a listener, while the close
 * button gets one in every case.
 */
class NewsV2FullScreenView (
    activity: Activity,
    url: String,
    basePostData: JSONObject?,
    private val showBackButton: Boolean)
    : NewsV2View (activity, url, basePostData) {
    private lateinit var rootView: ViewGroup

    private lateinit var backBtn: AppCompatImageView
    private lateinit var closeBtn: AppCompatImageView

    /**
     * Pressed flags for the two buttons; each handler animates only when its flag changes, so
     * repeated MOVE events do not restart an animation.
     */
    var isOnBack = false
    var isOnClose = false

    init { initialize() }

    override fun onCreateView() {
        // With a root given, inflate returns this view itself, so rootView refers to this frame
        // with the layout attached.
        rootView = View.inflate(activity, R.layout.news_v2_fullscreen_view, this) as ViewGroup

        webView = rootView.findViewById(R.id.webView)
        backBtn = rootView.findViewById(R.id.back_imageView)
        closeBtn = rootView.findViewById(R.id.close_imageView)

        initBackButton()
        initCloseButton()
    }

    /**
     * The cutout calls run only once the view is attached and after super, using the rootView set
     * in onCreateView.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Util.setDisplayCutoutNever(rootView)
        Util.setOnDisplayCutoutNever(rootView)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initBackButton() {
        if(showBackButton) {
            backBtn.visibility = View.VISIBLE

            // DOWN, MOVE and UP each return true so the later events of the gesture keep arriving;
            // other actions fall through to false and leave isOnBack unchanged.
            backBtn.setOnTouchListener { v, event ->
                when(event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        if(!isOnBack) {
                            isOnBack = true
                            startBackBtnOnAnimation()
                        }

                        return@setOnTouchListener true
                    }

                    MotionEvent.ACTION_MOVE -> {
                        if(isViewInside(v, event)) {
                            if(!isOnBack) {
                                isOnBack = true
                                startBackBtnOnAnimation()
                            }
                        } else {
                            if(isOnBack) {
                                isOnBack = false
                                startBackBtnOffAnimation()
                            }
                        }

                        return@setOnTouchListener true
                    }

                    MotionEvent.ACTION_UP -> {
                        if(isOnBack) {
                            isOnBack = false
                            startBackBtnOffAnimation()

                            // A release outside the bounds only resets the look, while a release
                            // inside posts FullScreenBackButtonRunnable after 100 ms.
                            if(isViewInside(v, event)) {
                                postDelayed(FullScreenBackButtonRunnable(this), 100)
                            }
                        }

                        return@setOnTouchListener true
                    }
                }

                return@setOnTouchListener false
            }
        } else {
            // INVISIBLE keeps the button's space, so the layout is the same with or without it.
            backBtn.visibility = View.INVISIBLE
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initCloseButton() {
        // Same state machine as the back button, driven by isOnClose and posting
        // FullScreenCloseButtonRunnable.
        closeBtn.setOnTouchListener { v, event ->
            when(event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if(!isOnClose) {
                        isOnClose = true
                        startCloseOnAnimation()
                    }

                    return@setOnTouchListener true
                }

                MotionEvent.ACTION_MOVE -> {
                    if(isViewInside(v, event)) {
                        if(!isOnClose) {
                            isOnClose = true
                            startCloseOnAnimation()
                        }
                    } else {
                        if(isOnClose) {
                            isOnClose = false
                            startCloseOffAnimation()
                        }
                    }

                    return@setOnTouchListener true
                }

                // The release clears the pressed state first, so the next gesture starts from
                // unpressed whether or not the action fires.
                MotionEvent.ACTION_UP -> {
                    if(isOnClose) {
                        isOnClose = false
                        startCloseOffAnimation()

                        if(isViewInside(v, event)) {
                            postDelayed(FullScreenCloseButtonRunnable(this), 100)
                        }
                    }

                    return@setOnTouchListener true
                }
            }

            return@setOnTouchListener false
        }
    }

    /**
     * Inclusive bounds check in the view's coordinates: for a 48 px tall view, y = 48 is inside
     * and y = -0.5 is outside. A null view is never inside.
     */
    internal fun isViewInside(v: View?, e: MotionEvent): Boolean {
        return if(v==null) false
            else !(e.x < 0 || e.y < 0 || e.x > v.measuredWidth || e.y > v.measuredHeight)
    }

    /**
     * Creates and starts a new animated drawable on each call; if creation returns null the
     * current image stays.
     */
    internal fun startCloseOnAnimation() {
        val drawableId = Resource.getDrawableId(activity, "promotion_news_fullscreen_close_from_down_to_up")
        val animatedVectorDrawableCompat = AnimatedVectorDrawableCompat.create(activity, drawableId)

        if(null != animatedVectorDrawableCompat) {
            closeBtn.setImageDrawable(animatedVectorDrawableCompat)
            animatedVectorDrawableCompat.start()
        }
    }

    internal fun startCloseOffAnimation() {
        val drawableId = Resource.getDrawableId(activity, "promotion_news_fullscreen_close_from_up_to_down")
        val animatedVectorDrawableCompat = AnimatedVectorDrawableCompat.create(activity, drawableId)

        if(null != animatedVectorDrawableCompat) {
            closeBtn.setImageDrawable(animatedVectorDrawableCompat)
            animatedVectorDrawableCompat.start()
        }
    }

    /**
     * The back icon uses the same drawable names as the frame view's back button.
     */
    internal fun startBackBtnOnAnimation() {
        val drawableId = Resource.getDrawableId(activity, "promotion_news_fullscreen_back_btn_from_down_to_up")
        val animatedVectorDrawableCompat = AnimatedVectorDrawableCompat.create(activity, drawableId)

        if(null != animatedVectorDrawableCompat) {
            backBtn.setImageDrawable(animatedVectorDrawableCompat)
            animatedVectorDrawableCompat.start()
        }
    }

    internal fun startBackBtnOffAnimation() {
        val drawableId = Resource.getDrawableId(activity, "promotion_news_fullscreen_back_btn_from_up_to_down")
        val animatedVectorDrawableCompat = AnimatedVectorDrawableCompat.create(activity, drawableId)

        if(null != animatedVectorDrawableCompat) {
            backBtn.setImageDrawable(animatedVectorDrawableCompat)
            animatedVectorDrawableCompat.start()
        }
    }
}
