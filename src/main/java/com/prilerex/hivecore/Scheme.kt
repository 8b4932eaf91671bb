package com.prilerex.hivecore

import android.net.Uri

/** A link that a web page navigates to, split into the parts the web views route on. */
class Scheme(uri: Uri) {
    val scheme: String? = uri.scheme
    val host: String? = uri.host

    /** The whole link as the page gave it, query included. */
    val url: String = uri.toString()

    /** Scheme and host only: the query may carry session values that logs must not show. */
    override fun toString(): String = "$scheme://$host"
}
