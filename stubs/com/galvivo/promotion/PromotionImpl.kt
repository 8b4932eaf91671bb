/*
 * Plain stand-in for the SDK's promotion (ad) service, com.galvivo.promotion.PromotionImpl, which
 * shows the promotion server's news, notices, banners, offerwall, review and exit views. There is
 * no promotion server here: each call answers as the service does for a player with no ads to
 * see. Views answer PromotionNoContents and CLOSED, info queries answer empty lists, the
 * offerwall is disabled, and the invitation data has no links or campaigns.
 */
package com.galvivo.promotion

import com.galvivo.Promotion
import com.galvivo.ResultAPI

object PromotionImpl {

    /** Extra data the game sends with its invitation requests. */
    var additionalInfo: String? = ""

    private fun success(what: String) = ResultAPI(0, ResultAPI.Code.Success, "$what: nothing for this player.")

    /** The server's failing answer (-8) when it has nothing to show. */
    private fun closed(what: String, listener: Promotion.PromotionViewListener) =
        listener.onPromotionView(
            ResultAPI(-8, ResultAPI.Code.PromotionNoContents, "$what: nothing to show."),
            Promotion.PromotionViewResultType.CLOSED
        )

    fun showPromotion(type: Promotion.PromotionViewType, showNews: Boolean, option: String?, listener: Promotion.PromotionViewListener) =
        closed("${type.name.lowercase()} view", listener)

    fun showCustomContents(type: Promotion.PromotionCustomType, contentsKey: String?, isFullScreen: Boolean, listener: Promotion.PromotionViewListener) =
        closed("custom ${type.name.lowercase()} '$contentsKey'", listener)

    fun getOfferwallState() = Promotion.OfferwallState.DISABLED

    fun showOfferwall(listener: Promotion.PromotionViewListener) = closed("offerwall", listener)

    fun showReview(listener: Promotion.PromotionViewListener) = closed("review", listener)

    fun showNativeReview(listener: Promotion.PromotionViewListener) = closed("native review", listener)

    fun showExit(listener: Promotion.PromotionViewListener) = closed("exit view", listener)

    fun getViewInfo(type: Promotion.PromotionCustomType, contentsKey: String?, listener: Promotion.PromotionViewInfoListener) =
        listener.onReceiveInfo(success("custom ${type.name.lowercase()} '$contentsKey' info"), ArrayList())

    fun getBadgeInfo(listener: Promotion.PromotionBadgeInfoListener) =
        listener.onReceiveInfo(success("badges"), ArrayList())

    fun getAppInvitationData(serverClientId: String, listener: Promotion.AppInvitationDataListener) =
        listener.onAppInvitationData(
            success("invitation"),
            Promotion.AppInvitationData(null, "", "", "", "", emptyList(), emptyList())
        )

    fun showUAShare(title: String?, message: String?, showDialog: Boolean, listener: Promotion.PromotionShareListener) =
        listener.onPromotionShare(ResultAPI(-8, ResultAPI.Code.PromotionNoContents, "share '$title': no invitation to share."))

    fun getBannerInfoString(option: String?, type: String?, listener: Promotion.PromotionBannerInfoListener) =
        listener.onReceiveInfo(success("$type banners"), ArrayList())

    /** Fetches the promotion data again: there is none to fetch. */
    fun updatePromotionData() {}
}
