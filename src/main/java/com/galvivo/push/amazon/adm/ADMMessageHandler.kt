package com.galvivo.push.amazon.adm

/** The log tag of the ADM message handling. */
object ADMMessageHandler {
    const val TAG = "ADMMessageHandler"
}
