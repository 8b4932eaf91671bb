/*
 * Holds the same web view fields as the banner data, with no appearance setting, and the Chrome
 * client may be null.
 */
package com.galvivo.ui.common.model

import android.webkit.WebChromeClient
import com.galvivo.core.webview.SchemeHandler

data class HiveFullscreenViewData (override val url: String, override val postData: String,
    override val schemeHandler: SchemeHandler, override val chromeClient: WebChromeClient?): HiveViewData()
