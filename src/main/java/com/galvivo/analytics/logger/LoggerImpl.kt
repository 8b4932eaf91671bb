package com.galvivo.analytics.logger

/** The same logger under the name the analytics-era files import. */
typealias LoggerImpl = com.galvivo.logger.LoggerImpl
