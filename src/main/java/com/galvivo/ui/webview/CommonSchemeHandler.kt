package com.galvivo.ui.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Scheme

/**
 * Hands the links that every web view leaves to other apps (store, phone, mail) to them. A web
 * view cannot load these; every other link stays with the view's own scheme handling.
 */
class CommonSchemeHandler(private val scheme: Scheme, private val context: Context) {

    /** True when the link was handed to another app (or none could take it). */
    fun execute(): Boolean {
        if (scheme.scheme?.lowercase() !in EXTERNAL_SCHEMES) return false
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(scheme.url))
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            Logger.w("[CommonSchemeHandler] $scheme not opened: $e")
        }
        return true
    }

    private companion object {
        val EXTERNAL_SCHEMES = setOf("market", "tel", "mailto")
    }
}
