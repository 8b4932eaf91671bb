/*
 * Opens the permission notice that ActiveUser starts for a request and checks it as a built
 * Robolectric activity. openScreen makes the plugin call, takes the intent the host activity
 * started, and builds that activity through setup. The view helper looks ids up by name at run
 * time. The tests show that the notice appears only once and stores a shown flag on OK before
 * asking Android. With nothing to explain, the request goes straight to Android and still counts
 * as shown.
 */
package com.daldavel.module.activeuser.checkpermission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldavel.module.activeuser.ActiveUserProperties;

import example.ExampleHost.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckPermissionUILayoutV2Test {

    /**
     * Set by each test from Host.launch and used by openScreen.
     */
    private Host host;

    /** The screen ActiveUser opened for the request, as Android starts it. */
    private Activity openScreen(String names) throws Exception {
        host.call("ActiveUserPlugin getUnityRequestUserPermissions " + names + " AUObj OnPermReq");
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        // setup runs the activity through create, start and resume, so its layout exists before
        // the checks.
        return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
    }

    private View view(Activity screen, String id) {
        return screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
    }

    @Test
    public void noticeListsTheGroupsAndOkStoresItShownThenAsksAndroid() throws Exception {
        host = Host.launch(null);
        Activity screen = openScreen("Camera");

        assertEquals("PERMISSIONS THE GAME USES", ((TextView) view(screen, "permissionLayoutTopTitle")).getText().toString());
        LinearLayout rows = (LinearLayout) view(screen, "permissionLayoutContentView");
        assertEquals(3, rows.getChildCount()); // camera, storage, then the footnote
        // The footnote is the third child of the third row.
        TextView footnote = (TextView) ((LinearLayout) rows.getChildAt(2)).getChildAt(2);
        assertEquals(screen.getString(screen.getResources().getIdentifier("hive_permission_common_desc", "string", screen.getPackageName())), footnote.getText().toString());
        // Nothing is asked of Android until OK is tapped.
        assertNull(shadowOf(screen).getLastRequestedPermission());

        view(screen, "permissionLayoutButtonOK").performClick();
        assertEquals(CheckPermissionUILayoutV2.PERMISSION_CHECK_SHOWN, ActiveUserProperties.getProperty(CheckPermissionUILayoutV2.PERMISSION_CHECK));
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);

        // Shown once: the next request goes to Android at once.
        screen = openScreen("Storage");
        // With the flag stored, the second screen has no OK button and asks Android for the
        // storage group's two permissions directly.
        assertNull(view(screen, "permissionLayoutButtonOK"));
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestedPermissions.length);
    }

    @Test
    public void withNothingToExplainNoNoticeShowsAndItCountsAsShown() throws Exception {
        host = Host.launch(null);
        // Camera and both storage permissions are granted up front, so the notice's groups have
        // nothing left to ask.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = openScreen("Push"); // notifications are in none of the notice's groups

        assertNull(view(screen, "permissionLayoutButtonOK"));
        assertEquals(CheckPermissionUILayoutV2.PERMISSION_CHECK_SHOWN, ActiveUserProperties.getProperty(CheckPermissionUILayoutV2.PERMISSION_CHECK));
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
    }
}
