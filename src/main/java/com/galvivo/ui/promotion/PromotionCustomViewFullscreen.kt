package com.galvivo.ui.promotion

import android.app.Activity

/** The custom full-screen promotion: retry steps back through its history like the full-screen view. */
abstract class PromotionCustomViewFullscreen(activity: Activity, url: String) : PromotionView(activity, url)
