package com.prilerex.hivecore

/** The core's settings: which servers the SDK talks to. */
object Configuration {

    enum class ZoneType { REAL, SANDBOX, TEST, DEV }

    /** The server zone whose addresses UrlManager hands out. */
    var zone: ZoneType = ZoneType.REAL

    /** Mirror addresses as JSON text: host and path of an address to host and path of its mirror. */
    var mirrorUrl: String? = null
}
