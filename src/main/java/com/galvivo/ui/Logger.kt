package com.galvivo.ui

/** The core logger under the name the UI module imports. */
typealias Logger = com.galvivo.core.Logger
