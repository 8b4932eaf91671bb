/*
 * Tracks a press on the bar as an on/off state shared with whichever owner it was built for, a
 * NewsV2Activity or a NewsV2FrameView. Each change is mirrored with that owner's animation. Each
 * constructor sets exactly one owner, which the private delegating members rely on.
 */
package com.galvivo.ui.promotion.news

import android.annotation.SuppressLint
import android.app.Activity
import android.view.MotionEvent
import android.view.View

/**
 * The "not today" bar of the news screen or of a frame view. It presses and releases like the
 * close buttons; a release inside tells [NewsV2Activity.forceListener] the member's choice (the
 * member id comes in the screen's extra "memberId") and the screen finishes.
 */
class ForceLayoutTouchListener private constructor(
    private val newsActivity: NewsV2Activity?,
    private val frameView: NewsV2FrameView?
) : View.OnTouchListener {

    constructor(activity: NewsV2Activity) : this(activity, null)
    constructor(frameView: NewsV2FrameView) : this(null, frameView)

    private val activity: Activity get() = newsActivity ?: frameView!!.activity

    private var isOnForce: Boolean
        get() = newsActivity?.isOnForce ?: frameView!!.isOnForce
        set(value) {
            newsActivity?.isOnForce = value
            frameView?.isOnForce = value
        }

    private fun isViewInside(view: View, event: MotionEvent): Boolean =
        newsActivity?.isViewInside(view, event) ?: frameView!!.isViewInside(view, event)

    private fun startForceAnimation(on: Boolean) {
        if (newsActivity != null) {
            if (on) newsActivity.startForceOnAnimation() else newsActivity.startForceOffAnimation()
        } else {
            if (on) frameView!!.startForceOnAnimation() else frameView!!.startForceOffAnimation()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> if (!isOnForce) {
                isOnForce = true
                startForceAnimation(true)
            }
            // Dragging out of the bar turns it off and dragging back in turns it on again, so a
            // press can be abandoned by moving away before release.
            MotionEvent.ACTION_MOVE -> if (isViewInside(view, event) != isOnForce) {
                isOnForce = !isOnForce
                startForceAnimation(isOnForce)
            }
            MotionEvent.ACTION_UP -> if (isOnForce) {
                isOnForce = false
                startForceAnimation(false)
                // The choice is reported only when the finger lifts inside. The callback and
                // finish run 100 ms later, after the release animation has been started.
                if (isViewInside(view, event)) view.postDelayed({
                    NewsV2Activity.forceListener?.onClickedForceButton(activity.intent.getStringExtra("memberId") ?: "")
                    activity.finish()
                }, 100)
            }
            else -> return false
        }
        // Down, move and up are consumed. Any other action, ACTION_CANCEL included, returns false
        // and leaves the state unchanged.
        return true
    }
}
