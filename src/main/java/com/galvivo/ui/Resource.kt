package com.galvivo.ui

import android.content.Context
import androidx.core.content.ContextCompat
import com.galvivo.core.HiveCoreInitializer

/** Looks up the SDK's resources by name in the app's package. */
object Resource {

    /** The string [name] in the kept application context; "" before the SDK has a context. */
    fun getString(name: String): String {
        if (!HiveCoreInitializer.isInitContextInitialized()) return ""
        val context = HiveCoreInitializer.getInitContext()
        return context.getString(id(context, name, "string"))
    }

    fun getLayoutId(context: Context, name: String): Int = id(context, name, "layout")

    fun getViewId(context: Context, name: String): Int = id(context, name, "id")

    fun getDrawableId(context: Context, name: String): Int = id(context, name, "drawable")

    /** The colour value of the colour resource [name]. */
    fun getColor(context: Context, name: String): Int = ContextCompat.getColor(context, id(context, name, "color"))

    private fun id(context: Context, name: String, type: String): Int =
        context.resources.getIdentifier(name, type, context.packageName)
}
