package com.galvivo.ui.promotion

/** Closes the full-screen promotion once its close button's release animation has started. */
class CloseOffRunnable(private val view: PromotionViewFullscreen) : Runnable {
    override fun run() {
        view.onClickClose()
    }
}
