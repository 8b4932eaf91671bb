package com.galvivo.v1.impl

/** The v1 analytics names that the SDK's older modules report with. */
object AnalyticsImpl {

    /** The steps of the user entry funnel that those modules report. */
    enum class FunnelsTrack {
        PROMOTION_BANNER,
    }
}
