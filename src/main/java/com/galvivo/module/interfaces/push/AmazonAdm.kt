package com.galvivo.module.interfaces.push

/** The Amazon Device Messaging push module, as the SDK finds it among its modules. */
interface AmazonAdm {
    /** The module's version, by module name. */
    fun getVersionInfo(): Map<String, String>
}
