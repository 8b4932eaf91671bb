package com.galvivo.ui.promotion.news

/** The news screen's close button: the screen finishes (and reports onClose). */
class CloseButtonRunnable(private val activity: NewsV2Activity) : Runnable {
    override fun run() {
        activity.finish()
    }
}

/** A frame view's back button: its host removes the frame. */
class FrameBackButtonRunnable(private val frameView: NewsV2FrameView) : Runnable {
    override fun run() {
        frameView.onBack()
    }
}

/** A full-screen view's back button: back in the page's history, or, at its start, the view is removed. */
class FullScreenBackButtonRunnable(private val fullScreenView: NewsV2FullScreenView) : Runnable {
    override fun run() {
        if (fullScreenView.webView.canGoBack()) fullScreenView.webView.goBack()
        else fullScreenView.onBack()
    }
}

/** A full-screen view's close button: its host removes the view. */
class FullScreenCloseButtonRunnable(private val fullScreenView: NewsV2FullScreenView) : Runnable {
    override fun run() {
        fullScreenView.onBack()
    }
}
