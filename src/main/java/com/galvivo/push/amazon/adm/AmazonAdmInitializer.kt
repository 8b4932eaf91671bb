/*
 * A Jetpack App Startup initializer for the ADM push module. It registers itself with
 * HiveModuleManager and adds an ADM remote push instance, built on the application context, to
 * PushImpl. It reports its version under the module's check name.
 */
package com.galvivo.push.amazon.adm

import android.content.Context

import androidx.startup.Initializer

import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.push.AmazonAdm
import com.galvivo.push.PushImpl

class AmazonAdmInitializer : Initializer<AmazonAdmInitializer>, AmazonAdm {

    override fun create(context: Context): AmazonAdmInitializer {
        HiveModuleManager.discover(this)
        // The application context is passed, not the startup context handed to create.
        PushImpl.addRemotePushInstance(ADM(context.applicationContext, PushImpl.RemotePushType.ADM))
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        // App Startup runs these initializers before create, so the core context and base setup
        // exist first.
        val dependency_list = mutableListOf<Class<out Initializer<*>>>()
        dependency_list.add(HiveCoreInitializer::class.java)
        dependency_list.add(HiveInitializer::class.java)

        return dependency_list
    }

    override fun getVersionInfo(): Map<String, String> {
        val module_map = HashMap<String, String>()
        module_map[ModuleCheckName.Hive_Push_Amazon_Adm] = "24.5.2"
        return module_map
    }
}
