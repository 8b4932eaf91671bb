package com.galvivo.ui

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout

/** A FrameLayout that clips its children to rounded corners. */
class RoundedCornerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private var side = 0
    private var length = 0f
    private var radius = 0f

    init {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, getCornerRadius())
            }
        }
        clipToOutline = true
    }

    /**
     * The corners get [radius] when the view's side [side] (0 its width, 1 its height, as a
     * LinearLayout's orientation) measures [length], and grow or shrink with that side.
     */
    fun setScaledCornerSize(side: Int, length: Float, radius: Float) {
        this.side = side
        this.length = length
        this.radius = radius
        invalidateOutline()
    }

    /** The corner radius in pixels for the view's current size. */
    fun getCornerRadius(): Float = if (length <= 0f) 0f else radius * (if (side == 0) width else height) / length

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        invalidateOutline()
    }
}
