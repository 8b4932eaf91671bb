/*
 * Checks the main Unity activity through the test host. On launch it registers itself as
 * HiveActivity's recent activity and keeps the screen on, and on destroy it clears that entry. It
 * stores the phone signal strength and reads a coupon from the opening link and later links. It
 * also answers Unity commands for installed apps, app removal, version info, running-process
 * checks and messages to Unity. The helpers at the end build platform SignalStrength and
 * process-list objects, so the shadows can feed readings into the activity.
 */
package com.daldavel.soccerspirits.normal2.freefull.google.global.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.galvivo.HiveActivity;
import com.unity3d.player.UnityPlayer;

import example.ExampleHost.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchHandsTheLifecycleToHiveActivityAndKeepsTheScreenOn() {
        Host host = Host.launch(null);
        assertSame(host.activity, HiveActivity.INSTANCE.getRecentActivity());
        int flags = host.activity.getWindow().getAttributes().flags;
        // Only the keep-screen-on bit is compared, so other window flags may also be set.
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Running the rest of the lifecycle must remove the activity from HiveActivity.
        host.controller.pause().stop().destroy();
        assertNull(HiveActivity.INSTANCE.getRecentActivity());
    }

    @Test
    public void signalStrengthIsKeptInDbm() {
        Host host = Host.launch(null);
        TelephonyManager telephony = (TelephonyManager) host.activity.getSystemService(Context.TELEPHONY_SERVICE);

        // The field is read right after each update with no looper step, so the activity must
        // update it during the shadow's notification.
        shadowOf(telephony).setSignalStrength(gsm(-93));    // GSM level 10
        assertEquals(-93, host.activity.signalStrengthValue);
        shadowOf(telephony).setSignalStrength(gsm(Integer.MAX_VALUE));    // GSM level 99, no reading
        assertEquals(99, host.activity.signalStrengthValue);
        // With GSM left at its defaults, the stored value follows the CDMA dBm reading instead.
        shadowOf(telephony).setSignalStrength(cdma(-75));
        assertEquals(-75, host.activity.signalStrengthValue);
    }

    @Test
    public void couponComesFromTheLaunchingLinkAndLaterLinks() throws Exception {
        // The whole query of the opening link becomes the coupon.
        Host host = Host.launch("soccerspirits://coupon?ABC123");
        assertEquals("ABC123", host.call("MainActivity GetCouponNum"));

        host.call("link soccerspirits://coupon");    // no query: the coupon stays
        assertEquals("ABC123", host.call("MainActivity GetCouponNum"));
        // The raw query replaces the coupon as it is, without being split into parameters.
        host.call("link soccerspirits://coupon?code=AB12&x=1");
        assertEquals("code=AB12&x=1", host.call("MainActivity GetCouponNum"));

        host.call("MainActivity ClearCouponNum");
        // After clearing, the getter is expected to answer the text null.
        assertEquals("null", host.call("MainActivity GetCouponNum"));
    }

    @Test
    public void appChecks() throws Exception {
        Host host = Host.launch(null);
        // A package the package manager does not know gives false; the app's own package is found.
        assertEquals(false, host.call("MainActivity IsAppInstalled com.example.none"));
        assertEquals(true, host.call("MainActivity IsAppInstalled " + host.activity.getPackageName()));

        // Removal does not uninstall directly: it starts the system delete screen with a package:
        // URI.
        host.call("MainActivity RemoveApp com.example.tool");
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, started.getAction());
        assertEquals("package:com.example.tool", started.getDataString());

        // Version name and code come back as strings, 1.0 and 1 for this app.
        assertEquals("1.0", host.call("MainActivity GetAppVersion"));
        assertEquals("1", host.call("MainActivity GetAppVersionCode"));
        // This wrapper reports an unknown package name so the package lookup fails, which the
        // methods turn into an empty name and code 0.
        Context unknown = new ContextWrapper(host.activity) {
            @Override
            public String getPackageName() {
                return "com.example.none";
            }
        };
        assertEquals("", host.activity.GetAppVersion(unknown));
        assertEquals("0", host.activity.GetAppVersionCode(unknown));
    }

    @Test
    public void findHackingAppMatchesRunningProcessNamesExactly() throws Exception {
        Host host = Host.launch(null);
        assertEquals(false, host.call("MainActivity FindHackingApp"));

        ActivityManager manager = (ActivityManager) host.activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Names must match exactly: a longer name, and one that differs only in case, are not
        // found.
        shadowOf(manager).setProcesses(processes("org.sbtools.gamehack2", "Org.sbtools.gamehack"));
        assertEquals(false, host.call("MainActivity FindHackingApp"));
        // Other processes may be listed alongside; one exact match is enough.
        shadowOf(manager).setProcesses(processes(host.activity.getPackageName(), "org.sbtools.gamehack"));
        assertEquals(true, host.call("MainActivity FindHackingApp"));
    }

    @Test
    public void messagesReachUnity() throws Exception {
        Host host = Host.launch(null);
        // The three arguments become the Unity object, method and text of the last queued message.
        host.call("MainActivity SendMessageToUnity GameManager OnCoupon ABC123");
        UnityPlayer.Message last = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        assertEquals("GameManager/OnCoupon/ABC123", last.object + "/" + last.method + "/" + last.text);
    }

    /**
     * Builds process entries that carry only a name.
     */
    private static List<ActivityManager.RunningAppProcessInfo> processes(String... names) {
        List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>();
        for (String name : names) {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            info.processName = name;
            list.add(info);
        }
        return list;
    }

    private static SignalStrength gsm(int rssi) {
        // The GSM constructor that takes rssi, bit error rate and timing advance is hidden, so it
        // is called by reflection; Integer.MAX_VALUE marks a field as unavailable.
        CellSignalStrengthGsm gsm = ReflectionHelpers.callConstructor(CellSignalStrengthGsm.class,
                ClassParameter.from(int.class, rssi), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, Integer.MAX_VALUE));
        return signal(new CellSignalStrengthCdma(), gsm);
    }

    private static SignalStrength cdma(int dbm) {
        // The hidden CDMA constructor takes CDMA dBm and Ec/Io, then EVDO dBm, Ec/Io and SNR; only
        // the CDMA dBm changes between tests.
        CellSignalStrengthCdma cdma = ReflectionHelpers.callConstructor(CellSignalStrengthCdma.class,
                ClassParameter.from(int.class, dbm), ClassParameter.from(int.class, -10), ClassParameter.from(int.class, Integer.MAX_VALUE),
                ClassParameter.from(int.class, Integer.MAX_VALUE), ClassParameter.from(int.class, Integer.MAX_VALUE));
        return signal(cdma, new CellSignalStrengthGsm());
    }

    private static SignalStrength signal(CellSignalStrengthCdma cdma, CellSignalStrengthGsm gsm) {
        // Builds a SignalStrength from one reading per radio type through its hidden constructor,
        // leaving the unused types at their defaults.
        return ReflectionHelpers.callConstructor(SignalStrength.class,
                ClassParameter.from(CellSignalStrengthCdma.class, cdma), ClassParameter.from(CellSignalStrengthGsm.class, gsm),
                ClassParameter.from(CellSignalStrengthWcdma.class, new CellSignalStrengthWcdma()),
                ClassParameter.from(CellSignalStrengthTdscdma.class, new CellSignalStrengthTdscdma()),
                ClassParameter.from(CellSignalStrengthLte.class, new CellSignalStrengthLte()),
                ClassParameter.from(CellSignalStrengthNr.class, new CellSignalStrengthNr()));
    }
}
