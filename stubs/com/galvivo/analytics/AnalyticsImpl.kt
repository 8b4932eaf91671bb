/*
 * Plain stand-in for the SDK's analytics module (com.galvivo.analytics.AnalyticsImpl), which sends
 * the steps of the user entry funnel that the player reaches to the analytics server. Neither is
 * here: each step it is handed is kept in order and printed as one line.
 */
package com.galvivo.analytics

object AnalyticsImpl {

    /** The funnel steps sent so far, oldest first. */
    val funnels = mutableListOf<String>()

    fun sendUserEntryFunnelsLogs(funnel: String) {
        synchronized(funnels) { funnels.add(funnel) }
        println("Analytics: user entry funnel $funnel")
    }
}
