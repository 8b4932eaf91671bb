package com.prilerex.hivecore

/** The one start-up initializer under the name the protocol-era files import. */
typealias HiveCoreInitializer = com.galvivo.core.HiveCoreInitializer
