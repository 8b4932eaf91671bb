package com.galvivo.ui.promotion

import android.app.Activity

/** The custom (framed) banner promotion: retry steps back through its history like the full-screen view. */
abstract class PromotionCustomViewBanner(activity: Activity, url: String) : PromotionView(activity, url)
