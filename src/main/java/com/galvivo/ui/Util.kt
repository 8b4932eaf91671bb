package com.galvivo.ui

import android.content.Context
import android.graphics.Point
import android.view.View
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
}
