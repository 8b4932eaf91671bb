package com.galvivo.base

import android.os.Handler
import android.os.Looper

/** Thread helpers for the SDK's Android code. */
object Android {

    /** Runs [block] at once on the main thread, or posts it there from any other thread. */
    fun runOnMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
    }
}
