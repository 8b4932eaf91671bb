package com.galvivo.base

import android.content.Context
import androidx.startup.Initializer

import com.galvivo.core.HiveCoreInitializer

/** The SDK's start-up step after the core one; the modules' initializers run after it. */
class HiveInitializer : Initializer<HiveInitializer> {

    override fun create(context: Context): HiveInitializer = this

    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(HiveCoreInitializer::class.java)
}
