/*
 * Plain stand-in for the types of the SDK's promotion (ad) service, com.galvivo.Promotion: only
 * the nested enums, models and listeners that its callers use. The service itself stands in as
 * com.galvivo.promotion.PromotionImpl.
 */
package com.galvivo

import org.json.JSONArray
import org.json.JSONObject

object Promotion {

    enum class PromotionViewType { BANNERLEGACY, BANNER, NEWS, NOTICE }

    enum class PromotionViewResultType { OPENED, CLOSED, START_PLAYBACK, FINISH_PLAYBACK, NEED_TO_EXIT, GOBACK }

    enum class PromotionCustomType { VIEW, BOARD, SPOT, DIRECT }

    enum class OfferwallState { ENABLED, DISABLED }

    enum class PromotionBadgeTarget { NEWS, NOTICE, CUSTOMVIEW }

    /** A page the game shows itself: its address and the POST data (JSON text) to send it. */
    class PromotionViewInfo(val url: String?, val postString: String?)

    /** A badge on a promotion the player has not seen yet. */
    class PromotionBadge(val target: PromotionBadgeTarget?, val contentsKey: String?, val badgeType: String?)

    /** A banner, as the server describes it. */
    class PromotionBanner(val originBannerJsonObj: JSONObject)

    /** One campaign of an invitation: what the inviter gets, and how often. */
    class AppInvitationCampaign(
        val title: String,
        val description: String,
        val imageUrl: String,
        val item: JSONObject?,
        val count: Int,
        val limit: Int,
        val campaignId: String
    ) {
        fun toJson(): JSONObject = JSONObject().put("title", title).put("description", description)
            .put("img", imageUrl).put("item", item).put("count", count).put("limit", limit)
            .put("campaign_id", campaignId)
    }

    /** The player's invitation links and campaigns. */
    class AppInvitationData(
        val qrcode: ByteArray?,
        val inviteCommonLink: String,
        val inviteHivemsgLink: String,
        val inviteFacebookLink: String,
        val inviteMessage: String,
        val eachCampaignList: List<AppInvitationCampaign>,
        val stageCampaignList: List<AppInvitationCampaign>
    ) {
        /** The server's form of this data. */
        fun toJson(): JSONObject = JSONObject().put("invite_message", inviteMessage)
            .put("invite_link", JSONObject().put("qrcode", qrcode?.joinToString("") { "%02x".format(it) })
                .put("common", inviteCommonLink).put("hivemsg", inviteHivemsgLink).put("facebook", inviteFacebookLink))
            .put("campaigns", JSONObject().put("each", JSONArray(eachCampaignList.map { it.toJson() }))
                .put("stage", JSONArray(stageCampaignList.map { it.toJson() })))
    }

    interface PromotionViewListener {
        fun onPromotionView(result: ResultAPI, viewResultType: PromotionViewResultType)
    }

    interface PromotionViewInfoListener {
        fun onReceiveInfo(result: ResultAPI, infoList: ArrayList<PromotionViewInfo>?)
    }

    interface PromotionBadgeInfoListener {
        fun onReceiveInfo(result: ResultAPI, badgeInfoList: ArrayList<PromotionBadge>?)
    }

    interface AppInvitationDataListener {
        fun onAppInvitationData(result: ResultAPI, data: AppInvitationData?)
    }

    interface PromotionShareListener {
        fun onPromotionShare(result: ResultAPI)
    }

    interface PromotionBannerInfoListener {
        fun onReceiveInfo(result: ResultAPI, bannerInfoList: ArrayList<PromotionBanner>?)
    }
}
