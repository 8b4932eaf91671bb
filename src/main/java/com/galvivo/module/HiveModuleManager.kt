package com.galvivo.module

/** The SDK's optional modules, each discovered when its initializer runs at start-up. */
object HiveModuleManager {

    /** The modules discovered so far. */
    val modules = ArrayList<Any>()

    fun discover(module: Any) {
        if (module !in modules) modules.add(module)
    }
}
