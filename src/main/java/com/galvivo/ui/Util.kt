package com.galvivo.ui

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Point
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager

/** Small view helpers that the SDK's screens share. */
@Suppress("DEPRECATION")
object Util {

    private const val IMMERSIVE_FLAGS =
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

    /** Puts the immersive flags back on [view] whenever the system clears them (the bars show). */
    fun setOnSystemUiVisibilityChangeListener(view: View?) {
        view?.setOnSystemUiVisibilityChangeListener { visibility ->
            if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                view.systemUiVisibility = IMMERSIVE_FLAGS
            }
        }
    }

    /** The screen's whole size in pixels, system bars included. */
    fun getScreenSize(context: Context): Point {
        val size = Point()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealSize(size)
        return size
    }

    /** Hides the system bars of [view]'s window (immersive sticky). */
    fun setSystemUiVisibility(view: View) {
        view.systemUiVisibility = IMMERSIVE_FLAGS
    }

    fun isPortrait(context: Context): Boolean =
        context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    /** The float resource [name] (`<item type="dimen" format="float">`). */
    fun getFloat(context: Context, name: String): Float {
        val value = TypedValue()
        context.resources.getValue(context.resources.getIdentifier(name, "dimen", context.packageName), value, true)
        return value.float
    }

    fun setDisplayCutoutNever(rootView: View) {
        //View가 화면전체로 되어있는 경우 상태바 아래 좌/우 까지 침범하므로 셋팅해줘야함.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Opaque black (0xFF000000) fills the padded cutout area.
            rootView.setBackgroundColor(Color.BLACK)
            try {
                val insets = rootView.rootWindowInsets
                val cutout = insets?.displayCutout
                if (cutout != null) {
                    // The padding equals the safe insets, so content stays clear of the cutout on
                    // each side.
                    rootView.setPadding(
                        cutout.safeInsetLeft, cutout.safeInsetTop,
                        cutout.safeInsetRight, cutout.safeInsetBottom
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun setOnDisplayCutoutNever(rootView: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            rootView.setOnApplyWindowInsetsListener(object : View.OnApplyWindowInsetsListener {
                override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
                    setDisplayCutoutNever(view)
                    return insets
                }
            })
        }
    }
}
