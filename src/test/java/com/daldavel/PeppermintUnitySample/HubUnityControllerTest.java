/*
 * Drives the Unity bridge through host commands and reads the replies from the messages recorded
 * on UnityPlayer. Most tests start a host through initialised, which runs InitializeEx. The
 * helpers last and reply check that the newest message went to the HubManager object with the
 * expected callback, and parse its text as JSON. The tests cover calls before and after
 * initialisation, sign-in and logout replies, guest uid binding, dialog results, request
 * forwarding and the PGS login reply.
 */
package com.daldavel.PeppermintUnitySample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import example.ExampleHost.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HubUnityControllerTest {

    @Test
    public void commandsAnswerMinus16AndSendNothingOutsideInitialisation() throws Exception {
        Host host = Host.launch(null);
        // Before any initialisation Auth returns -16, while GetIsPGS and Uninitialize still return
        // 0.
        assertEquals(-16, host.call("HubUnityController Auth HubManager OnAuth"));
        assertEquals(0, host.call("HubUnityController GetIsPGS"));
        assertEquals(0, host.call("HubUnityController Uninitialize"));

        assertEquals(0, host.call("HubUnityController InitializeEx SOCCER 0"));
        assertEquals(0, host.call("HubUnityController Initialize OTHER key true"));
        assertEquals(0, host.call("HubUnityController Uninitialize"));
        // Uninitialize undoes the two initialisations above, so the guest call is refused again.
        assertEquals(-16, host.call("HubUnityController GuestAcquireUid HubManager OnGuest"));
        // The list of messages to Unity is still empty, so none of the calls above sent anything.
        assertEquals(0, UnityPlayer.messages.size());

        assertEquals(0, host.call("HubUnityController Initialize OTHER key true"));
        host.call("HubUnityController GuestAcquireUid HubManager OnGuest");
        // The guest uid is prefixed with the game name given to Initialize, here OTHER.
        assertTrue(reply("OnGuest").getString("uid").startsWith("OTHER-"));
    }

    @Test
    public void authAndLogoutAnswerUnityThatNobodyIsSignedIn() throws Exception {
        Host host = initialised();
        assertEquals(-5001, host.call("HubUnityController Auth HubManager OnAuth"));
        // The call's own return value and the error_code in the Unity reply differ here: -5001
        // against -16.
        assertEquals(-16, reply("OnAuth").getInt("error_code"));

        assertEquals(-5002, host.call("HubUnityController Logout HubManager OnLogout"));
        assertEquals("logout", reply("OnLogout").getString("type"));
        assertEquals(-5002, reply("OnLogout").getInt("error_code"));
    }

    @Test
    public void anAcquiredGuestUidCanBeBoundAndNoOtherOne() throws Exception {
        Host host = initialised();
        host.call("HubUnityController GuestAcquireUid HubManager OnGuest");
        String uid = reply("OnGuest").getString("uid");

        assertEquals(0, host.call("HubUnityController GuestBind " + uid + " pw HubManager OnBind"));
        assertEquals(uid, reply("OnBind").getString("uid"));
        // Only the uid acquired above binds; an unknown uid fails both in the return value and in
        // the reply.
        assertEquals(-5002, host.call("HubUnityController GuestBind nobody pw HubManager OnBind"));
        assertEquals(-5002, reply("OnBind").getInt("error_code"));
    }

    @Test
    public void closedDialogsReachUnityAsPeppermintErrors() throws Exception {
        Host host = initialised();
        host.call("HubUnityController ShowDialog inquiry HubManager OnDialog");
        // The plain dialog's reply is compared as exact text, so its key order matters.
        assertEquals("{\"type\":\"dialog\",\"error_code\":1801,\"error_msg\":\"Hive User Exit\"}", last("OnDialog").text);

        assertEquals(0, host.call("HubUnityController ShowDialogForChatbot bot1 HubManager OnBot"));
        JSONObject bot = reply("OnBot");
        assertEquals(2001, bot.getInt("error_code"));
        assertTrue(bot.getString("error_msg").contains("SocialHIVESocialDialogClosed"));
    }

    @Test
    public void requestsReachUnityAndBadJsonAnswers1201WithoutSending() throws Exception {
        Host host = initialised();
        // An empty body ('') is accepted, and the reply's type echoes the request path.
        host.call("HubUnityController AsyncRequest user/me '' HubManager OnApi");
        assertEquals("user/me", reply("OnApi").getString("type"));
        host.call("HubUnityController SocialRequest facebook friends {} HubManager OnSocial");
        assertEquals(-5002, reply("OnSocial").getInt("error_code"));

        int sent = UnityPlayer.messages.size();
        // Bodies that are not JSON are rejected at the call with 1201, and the unchanged message
        // count shows that no reply is sent.
        assertEquals(1201, host.call("HubUnityController AsyncRequest user/me {bad HubManager OnApi"));
        assertEquals(1201, host.call("HubUnityController SocialRequest facebook friends {bad HubManager OnSocial"));
        assertEquals(sent, UnityPlayer.messages.size());
    }

    @Test
    public void pgsLoginProcRepliesToUnity() throws Exception {
        Host host = initialised();
        assertEquals(0, host.call("HubUnityController PgsLoginProc HubManager OnPgs"));
        assertEquals("device/use_gps", reply("OnPgs").getString("type"));
    }

    private static Host initialised() throws Exception {
        Host host = Host.launch(null);
        host.call("HubUnityController InitializeEx SOCCER 0");
        return host;
    }

    private static UnityPlayer.Message last(String callback) {
        // Only the newest message is checked; earlier ones are ignored.
        UnityPlayer.Message message = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        assertEquals("HubManager", message.object);
        assertEquals(callback, message.method);
        return message;
    }

    private static JSONObject reply(String callback) throws Exception {
        return new JSONObject(last(callback).text);
    }
}
