package com.galvivo.ui

/** The UI module's names for the web-view classes that every web view of the SDK shares. */
typealias HiveWebView = com.galvivo.ui.webview.HiveWebView
typealias HiveWebViewClient = com.galvivo.ui.webview.HiveWebViewClient
typealias Scheme = com.prilerex.hivecore.Scheme
