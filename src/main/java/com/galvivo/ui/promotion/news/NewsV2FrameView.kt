/*
 * Builds a framed news page on top of NewsV2View. onCreateView inflates the layout and looks up
 * the rounded container, the bottom bar, the back button, the web view and the force toggle. It
 * then wires the back button and the force area and scales the corners by orientation. The back
 * button tracks its state in isOnBack, plays a press or release animation only when that state
 * changes, and posts FrameBackButtonRunnable after a release inside the button. The force area's
 * touches go to ForceLayoutTouchListener, which receives this view. Every lateinit view is
 * assigned in onCreateView and must not be read before it runs.
 */
package com.galvivo.ui.promotion.news

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.galvivo.ui.R
import com.galvivo.ui.Resource
import com.galvivo.ui.RoundedCornerView
import com.galvivo.ui.Util
import org.json.JSONObject

/**
 * isForced hides the bottom bar and skips the content padding, while showBackButton decides both
 * the back button's visibility and whether it gets a touch listener.
 */
class NewsV2FrameView (
    activity: Activity,
    val isForced: Boolean,
    url: String,
    basePostData: JSONObject?,
    val showBackButton: Boolean) : NewsV2View(activity, url, basePostData) {
    private lateinit var roundedCornerView: RoundedCornerView

    private lateinit var bottomLayout: ConstraintLayout

    private lateinit var backBtn: AppCompatImageView
    private lateinit var forceTextView: AppCompatTextView
    private lateinit var forceBtn: AppCompatImageView

    /**
     * True while the back button is drawn pressed, so each animation plays once per state change
     * rather than on every MOVE event.
     */
    var isOnBack = false
    var isOnForce = false

    init { initialize() }

    override fun onCreateView() {
        // Because a root is passed, inflate attaches the layout to this view and returns this, so
        // the later findViewById calls on viewGroup and on this search the same tree.
        val viewGroup = View.inflate(activity, R.layout.news_frame_view, this) as ViewGroup

        roundedCornerView = viewGroup.findViewById(R.id.rounded_corner)
        bottomLayout = viewGroup.findViewById(R.id.contentLayout_bottom)

        backBtn = viewGroup.findViewById(R.id.back_imageView) // frame back

        webView = viewGroup.findViewById(R.id.webView)
        forceTextView = findViewById(R.id.forceTextView)
        forceBtn = findViewById(R.id.forceBtn)

        // Both init helpers read the lateinit fields assigned above, so they must run after every
        // lookup.
        initBackButton()
        initForceLayout()

        // Portrait and landscape pass a different orientation and base size to the corner scaling,
        // and the values are used exactly as given.
        if(Util.isPortrait(activity)) {
            roundedCornerView.setScaledCornerSize(
                LinearLayout.VERTICAL,
                439f,
                8.5f
            )
        } else {
            roundedCornerView.setScaledCornerSize(
                LinearLayout.HORIZONTAL,
                456f,
                8.5f
            )
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initBackButton() {
        if(showBackButton) {
            backBtn.visibility = View.VISIBLE

            // DOWN, MOVE and UP all reach the final true, so the button keeps receiving the rest
            // of the gesture; any other action returns false and leaves isOnBack as it was.
            backBtn.setOnTouchListener { v, event ->
                when(event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        if(!isOnBack) {
                            isOnBack = true
                            startBackBtnOnAnimation()
                        }
                    }

                    MotionEvent.ACTION_MOVE -> {
                        // Sliding off the button drops the pressed look and sliding back presses
                        // it again, so a gesture can be abandoned by moving away.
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
                    }

                    // If the finger had already slid off, isOnBack is false here and the release
                    // does nothing more.
                    MotionEvent.ACTION_UP -> {
                        if(isOnBack) {
                            isOnBack = false
                            startBackBtnOffAnimation()

                            // Only a release inside the bounds triggers the action, which is
                            // posted 100 ms after the release animation starts.
                            if(isViewInside(v, event)) {
                                postDelayed(FrameBackButtonRunnable(this), 100)
                            }
                        }
                    }

                    else -> return@setOnTouchListener false
                }
                true
            }
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            backBtn.visibility = View.INVISIBLE
        }
    }

    private fun initForceLayout() {
        // In forced mode the bar is INVISIBLE, not GONE, so it still takes part in layout.
        bottomLayout.visibility = if(isForced) View.INVISIBLE else View.VISIBLE

        val viewTreeObserver = bottomLayout.viewTreeObserver

        if(viewTreeObserver.isAlive) {
            // The listener removes itself on its first call, so the padding is set once, after a
            // layout pass has given the bar a measured height.
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if(viewTreeObserver.isAlive) {
                        // API 16 renamed the removal method, and the older name is used below it.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) viewTreeObserver.removeOnGlobalLayoutListener(this)
                        else viewTreeObserver.removeGlobalOnLayoutListener(this)
                    }

                    // keep the content clear of the bottom layout once it is measured
                    if(!isForced) {
                        roundedCornerView.setPadding(0, 0, 0, bottomLayout.measuredHeight)
                    }
                }
            })
        }

        val screenSize= Util.getScreenSize(activity)
        val percent = Util.getFloat(activity, "promotion_news_force_textView_height_percent")
        // Converts a share of the screen height to sp. For a height of 1920 px, a value of 0.02
        // and a scaledDensity of 3, this gives 38.4 / 3 = 12.8. The sp-based textSize setter
        // scales that back to 38.4 px, so the font scale cancels out.
        val textSize = (screenSize.y * percent) / resources.displayMetrics.scaledDensity

        forceTextView.textSize = textSize
        forceTextView.text = Resource.getString("hive_promotion_style_banner")

        val touchView : ConstraintLayout = findViewById(R.id.forceLayout)
        touchView.setOnTouchListener(ForceLayoutTouchListener(this))
    }

    /**
     * Hit test in the view's own coordinates with inclusive edges: for a 100 px wide view, x = 100
     * is inside and x = 100.5 is not. A null view is never inside.
     */
    internal fun isViewInside(v: View?, e: MotionEvent): Boolean {
        return if(v==null) false
        else !(e.x < 0 || e.y < 0 || e.x > v.measuredWidth || e.y > v.measuredHeight)
    }

    /**
     * Creates a new animated drawable on each call and starts it; if creation returns null the
     * icon stays as is, but the text colour still changes.
     */
    internal fun startForceOnAnimation() {
        val drawableId = Resource.getDrawableId(activity, "promotion_news_force_from_off_to_on")
        val animatedVectorDrawableCompat = AnimatedVectorDrawableCompat.create(activity, drawableId)

        if(null != animatedVectorDrawableCompat) {
            forceBtn.setImageDrawable(animatedVectorDrawableCompat)
            animatedVectorDrawableCompat.start()
        }

        forceTextView.setTextColor(Resource.getColor(activity, "com_galvivo_sdk_promotion_news_tab_item_on_color"))
    }

    internal fun startForceOffAnimation() {
        val drawableId = Resource.getDrawableId(activity, "promotion_news_force_from_on_to_off")
        val animatedVectorDrawableCompat = AnimatedVectorDrawableCompat.create(activity, drawableId)

        if(null != animatedVectorDrawableCompat) {
            forceBtn.setImageDrawable(animatedVectorDrawableCompat)
            animatedVectorDrawableCompat.start()
        }

        forceTextView.setTextColor(Resource.getColor(activity, "com_galvivo_sdk_promotion_news_tab_item_off_color"))
    }

    /**
     * Same pattern for the back icon, with no colour change.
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
