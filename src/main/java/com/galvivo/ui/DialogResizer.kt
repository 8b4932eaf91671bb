package com.galvivo.ui

import android.app.Dialog
import android.graphics.Rect
import android.view.ViewTreeObserver
import android.widget.FrameLayout

/**
 * Keeps a full-screen dialog's content above the soft keyboard. A full-screen window does not
 * resize for the keyboard, so while started this fits the content to the window's visible part.
 */
class DialogResizer(private val dialog: Dialog) {

    private val listener = ViewTreeObserver.OnGlobalLayoutListener { resize() }

    fun start() {
        dialog.window?.decorView?.viewTreeObserver?.addOnGlobalLayoutListener(listener)
    }

    fun stop() {
        dialog.window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(listener)
    }

    private fun resize() {
        val window = dialog.window ?: return
        val content = window.findViewById<FrameLayout>(android.R.id.content)?.getChildAt(0) ?: return
        val visible = Rect()
        window.decorView.getWindowVisibleDisplayFrame(visible)
        if (content.layoutParams.height != visible.height()) {
            content.layoutParams.height = visible.height()
            content.requestLayout()
        }
    }
}
