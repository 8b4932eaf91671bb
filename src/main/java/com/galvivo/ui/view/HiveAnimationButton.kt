/*
 * Swaps in an animated drawable and starts it on each touch phase. A press plays the off
 * animation, and a release or cancel plays the on animation. A release whose point lies inside the
 * view's bounds goes through performClick to the listener set with setOnClickedListener.
 */
package com.galvivo.ui.view

import android.content.Context
import android.graphics.drawable.Animatable
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView

/**
 * An image button that plays one drawable when pressed ([offAnimationResourcesId], up to down)
 * and another when released ([onAnimationResourcesId], down to up). A release inside it is a click.
 */
class HiveAnimationButton(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {

    interface OnClickedListener {
        fun onClicked()
    }

    var onAnimationResourcesId: Int = 0
    var offAnimationResourcesId: Int = 0
    private var onClickedListener: OnClickedListener? = null

    fun setOnClickedListener(listener: OnClickedListener) {
        onClickedListener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> play(offAnimationResourcesId)
            MotionEvent.ACTION_CANCEL -> play(onAnimationResourcesId)
            MotionEvent.ACTION_UP -> {
                play(onAnimationResourcesId)
                // Bounds are in the view's own coordinates: with a width of 100, a release at x =
                // 120 plays the animation but is not a click.
                if (event.x in 0f..width.toFloat() && event.y in 0f..height.toFloat()) performClick()
            }
        }
        // Every event is consumed, ACTION_DOWN included, so the view keeps receiving the rest of
        // the gesture.
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        onClickedListener?.onClicked()
        return true
    }

    private fun play(resourceId: Int) {
        // Zero means no animation was assigned, so nothing is swapped in.
        if (resourceId == 0) return
        setImageResource(resourceId)
        (drawable as? Animatable)?.start()
    }
}
