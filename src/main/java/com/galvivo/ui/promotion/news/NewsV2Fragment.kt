package com.galvivo.ui.promotion.news

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment

/**
 * A page of the news screen. Each page registers [backPressedCallback] with the activity; the
 * activity enables only the showing page's callback, and only while [canOnBackPressed].
 */
open class NewsV2Fragment : Fragment() {

    lateinit var backPressedCallback: OnBackPressedCallback

    /** Whether this page takes the back press itself. */
    open fun canOnBackPressed(): Boolean = false

    override fun onDestroy() {
        super.onDestroy()
        // Registered with the activity, which may live on: a page that goes takes it off.
        backPressedCallback.remove()
    }
}
