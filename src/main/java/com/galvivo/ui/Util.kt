package com.galvivo.ui

import android.view.View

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
}
