package com.prilerex.hivecore

/** The core logger under the name the protocol-era files import. */
typealias Logger = com.galvivo.core.Logger
