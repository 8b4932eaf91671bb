/*
 * Exercises the legacy Promotion facade in a launched host, along with its conversions from the
 * newer com.galvivo.Promotion types, which are reached through ReflectionHelpers. views records
 * each view callback as "code type" in answers, which the first tests compare against. With no
 * contents served, every show call answers once with PromotionNoContents and CLOSED. The
 * conversion tests check how badges, banners and invitation data map into the legacy classes, null
 * and empty input included.
 */
package com.daldavel.module.hivepromotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldavel.module.view.util.PromotionUAShareDialog;
import com.galvivo.ResultAPI;

import example.ExampleHost.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

    private final List<String> answers = new ArrayList<>();

    private Promotion.PromotionViewListener views() {
        // One string per callback, for example PromotionNoContents CLOSED.
        return (result, type) -> answers.add(result.getCode() + " " + type);
    }

    @Test
    public void everyCallReachesTheServiceAndAnswersInLegacyTypes() throws Exception {
        Host.launch(null);
        Promotion.showPromotion(Promotion.PromotionViewType.NEWS, false, null, views());
        Promotion.showNews("opt", views());
        Promotion.showCustomContents(Promotion.PromotionCustomType.BOARD, "key1", null, views());
        Promotion.showCustomContentsOnGameWindow(Promotion.PromotionCustomType.SPOT, "key2", null, views());
        Promotion.showOfferwall(null, views());
        Promotion.showReview(null, views());
        Promotion.showNativeReview(null, views());
        Promotion.showExit(null, views());
        // Eight calls above give eight answers, so each call answers exactly once.
        assertEquals(8, answers.size());
        assertTrue(answers.stream().allMatch("PromotionNoContents CLOSED"::equals));
        assertEquals(Promotion.OfferwallState.DISABLED, Promotion.getOfferwallState());
        assertEquals("disabled", Promotion.getOfferwallStateValue());

        Promotion.getViewInfo(Promotion.PromotionCustomType.VIEW, "k", null, (result, list) -> answers.add("views " + list));
        Promotion.getBadgeInfo(null, (result, list) -> answers.add("badges " + list));
        Promotion.getBannerInfo(null, "main", null, (result, json) -> answers.add("banners " + json));
        // The client id here is JSON holding uatoken and k; after the call the additional info is
        // the remaining {"k":1}.
        Promotion.getAppInvitationData(null, "{\"uatoken\":\"t\",\"k\":1}", (result, data) -> answers.add("invitation " + data.inviteCommonLink.isEmpty()));
        // The casts pick between the two showUAShare overloads, one per listener type.
        Promotion.showUAShare("t", "m", (Promotion.PromotionShareListener) result -> answers.add("share " + result.getCode()));
        Promotion.showUAShare("t", "m", (PromotionUAShareDialog.PromotionShareListener) result -> answers.add("dialog share " + result.getCode()));
        // The info calls answer with empty lists, a null banner JSON and an empty common link, and
        // both share calls answer with PromotionNoContents.
        assertEquals(Arrays.asList("views []", "badges []", "banners null", "invitation true",
                "share PromotionNoContents", "dialog share PromotionNoContents"), answers.subList(8, answers.size()));
        assertEquals("{\"k\":1}", Promotion.getAdditionalInfo());
    }

    @Test
    public void nullTypesAreDroppedAndAClientIdThatIsNoJsonKeepsTheAdditionalInfo() {
        Host.launch(null);
        Promotion.showPromotion(null, false, null, views());
        Promotion.showCustomContents(null, "key1", null, views());
        Promotion.getViewInfo(null, "k", null, (result, list) -> answers.add("views"));
        // A null type makes these calls answer nothing.
        assertTrue(answers.isEmpty());

        Promotion.setAdditionalInfo("kept");
        Promotion.getAppInvitationData(null, "{\"uatoken\":\"t\"}", (result, data) -> answers.add("invitation"));
        // A client id holding only uatoken replaces the kept additional info with an empty string.
        assertEquals("", Promotion.getAdditionalInfo());
        Promotion.setAdditionalInfo("kept");
        Promotion.getAppInvitationData(null, "abc", (result, data) -> answers.add("invitation"));
        // A client id that is not JSON leaves the additional info as it was, yet both invitation
        // calls still answer.
        assertEquals("kept", Promotion.getAdditionalInfo());
        assertEquals(2, answers.size());
    }

    @Test
    public void badgesKeepKnownTargetsAndNeverHoldNull() {
        ArrayList<com.galvivo.Promotion.PromotionBadge> badges = new ArrayList<>();
        badges.add(new com.galvivo.Promotion.PromotionBadge(com.galvivo.Promotion.PromotionBadgeTarget.NOTICE, "n1", "new"));
        badges.add(new com.galvivo.Promotion.PromotionBadge(null, null, ""));
        // The conversion is called by reflection, with its parameter type given as ArrayList.
        ArrayList<Promotion.PromotionBadge> legacy = ReflectionHelpers.callStaticMethod(Promotion.class,
                "getPromotionBadgeInfoList", ClassParameter.from(ArrayList.class, badges));

        assertEquals(Promotion.PromotionBadgeTarget.NOTICE, legacy.get(0).target);
        assertEquals("n1", legacy.get(0).contentsKey);
        assertEquals("new", legacy.get(0).badgeType);
        // A badge with no target maps to CUSTOMBOARD, and its null key becomes an empty string.
        assertEquals(Promotion.PromotionBadgeTarget.CUSTOMBOARD, legacy.get(1).target);
        assertEquals("", legacy.get(1).contentsKey);
        assertEquals("", legacy.get(1).badgeType);
        // A null list converts to null rather than to an empty list.
        assertNull(ReflectionHelpers.callStaticMethod(Promotion.class,
                "getPromotionBadgeInfoList", ClassParameter.from(ArrayList.class, null)));
    }

    @Test
    public void bannersBecomeAJsonArrayOfTheirServerObjects() throws Exception {
        ArrayList<com.galvivo.Promotion.PromotionBanner> banners = new ArrayList<>();
        banners.add(new com.galvivo.Promotion.PromotionBanner(new JSONObject("{\"pid\":\"12\",\"image\":\"a.png\",\"start_unixtimstamp\":1700000000}")));
        banners.add(new com.galvivo.Promotion.PromotionBanner(new JSONObject("{\"pid\":\"x1\",\"image\":\"b.png\"}")));
        String json = ReflectionHelpers.callStaticMethod(Promotion.class, "getBannerData", ClassParameter.from(ArrayList.class, banners));
        JSONArray array = new JSONArray(json);

        Promotion.BannerInfoData first = new Promotion.BannerInfoData(array.getJSONObject(0));
        // The string pid 12 becomes the int 12, image becomes imageUrl, and start_unixtimstamp
        // becomes utcStartDate.
        assertEquals(12, first.pid);
        assertEquals("a.png", first.imageUrl);
        assertEquals(1700000000, first.utcStartDate);
        // The second banner, whose pid x1 is not numeric, yields a null imageUrl although its
        // object has an image.
        assertNull(new Promotion.BannerInfoData(array.getJSONObject(1)).imageUrl);
        // An empty banner list gives null, not an empty array.
        assertNull(ReflectionHelpers.callStaticMethod(Promotion.class, "getBannerData", ClassParameter.from(ArrayList.class, new ArrayList<>())));
    }

    @Test
    public void invitationDataCopiesLinksAndCampaignsButNoGoals() throws Exception {
        com.galvivo.Promotion.AppInvitationCampaign campaign = new com.galvivo.Promotion.AppInvitationCampaign(
                "T", "D", "u", new JSONObject("{\"gold\":5}"), 2, 5, "c1");
        com.galvivo.Promotion.AppInvitationData data = new com.galvivo.Promotion.AppInvitationData(new byte[] {0x0a, (byte) 0xbc},
                "common", "hivemsg", "facebook", "msg", List.of(campaign), List.of());
        Promotion.AppInvitationData legacy = ReflectionHelpers.callStaticMethod(Promotion.class, "getAppInvitationData",
                ClassParameter.from(com.galvivo.Promotion.AppInvitationData.class, data));

        assertEquals("common", legacy.inviteCommonLink);
        assertEquals("msg", legacy.inviteMessage);
        // The empty stage campaign list comes out as null, while the each campaign is copied.
        assertNull(legacy.stageCampaigns);
        Promotion.AppInvitationCampaign each = legacy.eachCampaigns[0];
        // The copied campaign is not flagged as an each campaign, though it comes from the each
        // list.
        assertFalse(each.isEachCampaign);
        // Its JSON keeps every field of the source campaign, in this key order.
        assertEquals("{\"title\":\"T\",\"description\":\"D\",\"imageUrl\":\"u\",\"item\":{\"gold\":5},\"count\":2,\"limit\":5,\"campaignId\":\"c1\"}",
                each.toJson().toString());
        // The two QR code bytes 0x0a and 0xbc come out as lowercase hex 0abc.
        assertEquals("0abc", legacy.toJson().getString("qrcode"));
        // Null invitation data converts to null.
        assertNull(ReflectionHelpers.callStaticMethod(Promotion.class, "getAppInvitationData",
                ClassParameter.from(com.galvivo.Promotion.AppInvitationData.class, null)));
    }
}
