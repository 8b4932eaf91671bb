/*
 * Calls the ActiveUser plugin through the host and checks the text of the newest message sent to
 * Unity, as built by last. The tests cover the notice popup replies and the permission view data
 * before and after granting. They also cover request results for granted, denied and failed
 * requests. The last test checks that agree and active-user results reach Unity only after their
 * Unity callbacks are set.
 */
package com.daldavel.module.activeuser.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.unity3d.player.UnityPlayer;

import example.ExampleHost.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActiveUserPluginTest {

    /** The last message to Unity, as "method text". */
    private static String last() {
        // Null stands for nothing sent to Unity yet.
        if (UnityPlayer.messages.isEmpty()) return null;
        UnityPlayer.Message message = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        return message.method + " " + message.text;
    }

    @Test
    public void noticePopupAndItsInfoAnswerThatNoneIsDue() throws Exception {
        Host host = Host.launch(null);
        host.call("ActiveUserPlugin showUnityNoticePopup AUObj OnNoticePopup");
        assertEquals("OnNoticePopup 0", last());
        host.call("ActiveUserPlugin getUnityNoticePopupInfo AUObj OnNoticeInfo");
        // The info reply is 0 followed by a tab and nothing after it.
        assertEquals("OnNoticeInfo 0\t", last());
    }

    @Test
    public void permissionViewDataListsTheGroupsNotGrantedYetElseNull() throws Exception {
        Host host = Host.launch(null);
        host.call("ActiveUserPlugin getUnityPermissionViewData AUObj OnPermData");
        JSONObject data = new JSONObject(last().substring("OnPermData ".length()));
        assertEquals("PERMISSIONS THE GAME USES", data.getString("contents"));
        // With nothing granted, the data lists two permission groups and a commons entry whose
        // category is 99999.
        assertEquals(2, data.getJSONArray("permissions").length());
        assertEquals(99999, data.getJSONArray("commons").getJSONObject(0).getInt("permissionCategory"));

        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.call("ActiveUserPlugin getUnityPermissionViewData AUObj OnPermData");
        // Once camera and storage are granted, the reply text is the literal null.
        assertEquals("OnPermData null", last());
    }

    @Test
    public void requestedPermissionsAnswerGrantedDeniedOrFailed() throws Exception {
        Host host = Host.launch(null);
        host.call("ActiveUserPlugin getUnityRequestUserPermissions Camera AUObj OnPermReq");
        assertNull(last()); // the notice and Android's dialog are open
        // The reply only comes once the host answers the open dialog with a grant.
        host.call("permissions grant");
        // Replies read as code, tab, requested names, tab, then the comma-joined Android
        // permissions; the code is 0 for granted here.
        assertEquals("OnPermReq 0\tCamera\tandroid.permission.CAMERA", last());

        host.call("ActiveUserPlugin getUnityRequestUserPermissions Storage AUObj OnPermReq");
        host.call("permissions deny");
        // A denial answers 1, and Storage maps to both external storage permissions.
        assertEquals("OnPermReq 1\tStorage\tandroid.permission.READ_EXTERNAL_STORAGE,android.permission.WRITE_EXTERNAL_STORAGE", last());

        UnityPlayer.messages.clear();
        host.call("ActiveUserPlugin getUnityRequestUserPermissions Camera AUObj OnPermReq"); // granted already
        // After the list is cleared a reply appears at once, because the camera is already
        // granted.
        assertEquals("OnPermReq 0\tCamera\tandroid.permission.CAMERA", last());

        host.call("ActiveUserPlugin getUnityRequestUserPermissions Camera,Bogus AUObj OnPermReq");
        // With an unknown name in the list the reply is 2 and its permission part is empty.
        assertEquals("OnPermReq 2\tCamera,Bogus\t", last());
    }

    @Test
    public void notifierResultsReachUnityOnlyOnceTheirCallbacksAreSet() throws Exception {
        Host host = Host.launch(null);
        host.call("ActiveUserPlugin onUserAgreeResult 1");
        host.call("ActiveUserPlugin onActiveUserResult 1");
        // Results that arrive before their callbacks are set send nothing to Unity.
        assertNull(last());

        host.call("ActiveUserPlugin setUnityUserAgreeCallback AUObj OnAgree");
        host.call("ActiveUserPlugin onUserAgreeResult 1");
        assertEquals("OnAgree 1", last());
        host.call("ActiveUserPlugin setUnityActiveUserCallback AUObj OnActiveUser");
        host.call("ActiveUserPlugin onActiveUserResult 0");
        assertEquals("OnActiveUser 0", last());
    }
}
