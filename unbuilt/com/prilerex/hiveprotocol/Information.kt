/*
 * Holds the protocol version string that ProtocolRequest puts into its agent header.
 */
package com.prilerex.hiveprotocol

object Information {
    const val Version = "15.0.4"
}
