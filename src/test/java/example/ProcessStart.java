/*
 * Before each test's application is built, this resets static state held in the SDK classes and
 * libraries the app uses, so one test's purchases, listeners, tokens, caches and settings never
 * carry into the next. Singletons are cleared to null, collections are emptied and flags go back
 * to false.
 */
package example;

import androidx.startup.AppInitializer;

import com.galvivo.IAPV4;
import com.galvivo.core.HiveCoreInitializer;
import com.galvivo.standalone.HiveLifecycle;
import com.galvivo.module.HiveModuleManager;
import com.galvivo.push.PushImpl;
import com.galvivo.push.PushServer;
import com.galvivo.promotion.PromotionImpl;
import com.daldavel.soccerspirits.normal2.freefull.google.global.android.common.GooglePlayServicePlugin;
import com.google.android.gms.games.quest.Quests;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Makes each Robolectric test a fresh process start: androidx.startup forgets the initializers
 * it ran for an earlier test, so the manifest's initializers run again for the new application,
 * and the SDK keeps no context of an earlier test's application; Unity has no message yet.
 */
public class ProcessStart implements TestEnvironmentLifecyclePlugin {

    /**
     * Robolectric calls this as it sets up each test's application state, so the resets are in
     * place before the new application's code runs.
     */
    @Override
    public void onSetupApplicationState() {
        // With no instance kept, the next AppInitializer.getInstance call makes a new one bound to
        // the new application.
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(HiveCoreInitializer.class, "ctx", null);
        // Lists are cleared in place rather than replaced, so any code still holding the same list
        // object sees it empty too.
        ReflectionHelpers.<List<?>>getStaticField(HiveLifecycle.class, "listeners").clear();
        // Purchases end unpaid again until a test sets this flag by reflection.
        ReflectionHelpers.setStaticField(IAPV4.class, "paid", false);
        ReflectionHelpers.<List<?>>getStaticField(IAPV4.class, "owned").clear();
        // getAccountUuid fails until setUid runs again, and the market stays unselected until
        // marketConnect.
        ReflectionHelpers.setStaticField(IAPV4.class, "selectedMarket", null);
        ReflectionHelpers.setStaticField(IAPV4.class, "accountUid", null);
        HiveModuleManager.INSTANCE.getModules().clear();
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(PushImpl.class, "remotePushInstances").clear();
        PushServer.tokens.clear();
        com.unity3d.player.UnityPlayer.messages.clear();
        PromotionImpl.INSTANCE.setAdditionalInfo("");
        ReflectionHelpers.setStaticField(GooglePlayServicePlugin.class, "mGooglePlayServicePlugin", null);
        // A fresh empty map is set in place of the old one.
        ReflectionHelpers.setStaticField(Quests.class, "listeners", new java.util.HashMap<>());
        com.prilerex.hivecore.Configuration.INSTANCE.setMirrorUrl(null);
        com.galvivo.configuration.ConfigurationImpl.INSTANCE.setGameLanguage(null);
        ReflectionHelpers.setStaticField(com.nostra13.universalimageloader.core.ImageLoader.class, "instance", null);
        com.galvivo.ui.promotion.news.NewsV2Activity.setNavigation(null);
        com.galvivo.ui.promotion.news.NewsV2Activity.getBannerLists().clear();
        com.galvivo.ui.promotion.news.NewsV2Activity.setBasePostData(null);
        com.galvivo.ui.promotion.news.NewsV2Activity.setForceListener(null);
        com.galvivo.ui.promotion.news.NewsV2Activity.setButtonClickedListener(null);
        // getMercuryActivity answers null until a new Mercury is made.
        ReflectionHelpers.setStaticField(com.daldavel.module.mercury.Mercury.class, "mercuryActivity", null);
        com.galvivo.analytics.AnalyticsImpl.INSTANCE.getFunnels().clear();
        ReflectionHelpers.<java.util.List<?>>getStaticField(com.galvivo.social.SocialHiveImpl.class, "guestUids").clear();
        ReflectionHelpers.setStaticField(com.galvivo.social.SocialHiveImpl.class, "appId", null);
        ReflectionHelpers.setStaticField(com.daldavel.peppermint.util.PeppermintUtilManager.class, "instance", null);
        // Both flags return to false.
        ReflectionHelpers.setStaticField(com.daldavel.peppermint.Peppermint.class, "usePGS", false);
        ReflectionHelpers.setStaticField(com.daldavel.peppermint.Peppermint.class, "callEngagementReady", false);
    }
}
