/*
 * Drives the Play Games plugin the way Unity does, through text commands sent via the test host,
 * and checks connection status, the signed flag, listener callbacks and the screens it starts for
 * a result. Each test begins with init, which launches the activity, fetches the plugin singleton
 * and gives it a listener that appends to heard, so the order of callbacks can be compared.
 * Answers to started screens are played back with the host's result command. The private client
 * field is read by reflection to see what reached the service. In these tests the status reads 0
 * before connecting or after a failure, 1 while the sign-in screen is up and 2 once signed in.
 */
package com.daldavel.soccerspirits.normal2.freefull.google.global.android.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.common.api.GoogleApiClient;
import com.unity3d.player.UnityPlayer;

import example.ExampleHost.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayServicePluginTest {

    /**
     * Callbacks from the plugin's listener in arrival order, one entry per onSuccess or onFailed
     * call.
     */
    private final List<String> heard = new ArrayList<>();
    private Host host;
    private GooglePlayServicePlugin plugin;

    /** Unity's first calls: the plugin singleton, set up with the activity and a listener. */
    private void init() throws Exception {
        // Null launches the activity without an opening link.
        host = Host.launch(null);
        plugin = (GooglePlayServicePlugin) host.call("GooglePlayServicePlugin getInstance");
        plugin.InitGooglePlayServiceActivity(host.activity, new GooglePlayServicePlugin.ConnectListener() {
            public void onSuccess() { heard.add("success"); }
            public void onFailed() { heard.add("failed"); }
        });
    }

    /**
     * Gives a signed-in plugin: connect opens the sign-in screen, and result -1, the value of
     * Activity.RESULT_OK, answers it as accepted.
     */
    private void signIn() throws Exception {
        init();
        host.call("GooglePlayServicePlugin setGooglePlayServiceConnect");
        host.call("result -1");
    }

    private ShadowActivity.IntentForResult started() {
        // Robolectric's peek returns the most recent request started for a result without
        // consuming it, so each check sees the latest screen, or null when none was started.
        return shadowOf(host.activity).peekNextStartedActivityForResult();
    }

    private GoogleApiClient client() {
        // The tests then inspect what this client recorded, such as scores, unlocked achievements,
        // events and whether it is connected.
        return ReflectionHelpers.getField(plugin, "mGoogleApiClient");
    }

    @Test
    public void signInScreenAnswerReachesTheListener() throws Exception {
        init();
        // Right after init the plugin reports inited, status 0 and not signed, and no callback has
        // fired yet.
        assertEquals(Arrays.asList(true, 0, false), Arrays.asList(host.call("GooglePlayServicePlugin getGooglePlayServiceInited"),
                host.call("GooglePlayServicePlugin getGooglePlayServiceStatus"), host.call("GooglePlayServicePlugin getGooglePlayServiceSigned")));
        assertEquals(List.of(), heard);

        // Connecting moves the status to 1 and starts the sign-in screen with request code 5001; a
        // cancelled answer (0) then reports onFailed.
        host.call("GooglePlayServicePlugin setGooglePlayServiceConnect");
        assertEquals(1, host.call("GooglePlayServicePlugin getGooglePlayServiceStatus"));
        assertEquals("5001 play-games.SIGN_IN", describe(started()));
        host.call("result 0");
        assertEquals(List.of("failed"), heard);

        // A second attempt on the same plugin succeeds, so a failure leaves it able to connect
        // again; success is heard after the earlier failure and the status becomes 2.
        host.call("GooglePlayServicePlugin setGooglePlayServiceConnect");
        host.call("result -1");
        assertEquals(List.of("failed", "success"), heard);
        assertEquals(true, host.call("GooglePlayServicePlugin getGooglePlayServiceSigned"));
        assertEquals(2, host.call("GooglePlayServicePlugin getGooglePlayServiceStatus"));
    }

    @Test
    public void failedSignInScreenCanBeTriedAgain() throws Exception {
        init();
        shadowOf(host.activity.getApplication()).checkActivities(true);    // no sign-in screen installed
        // With activity checking on, Robolectric throws when nothing resolves the sign-in intent;
        // the plugin is expected to report onFailed at once and go back to status 0.
        host.call("GooglePlayServicePlugin setGooglePlayServiceConnect");
        assertEquals(List.of("failed"), heard);
        assertEquals(0, host.call("GooglePlayServicePlugin getGooglePlayServiceStatus"));

        shadowOf(host.activity.getApplication()).checkActivities(false);
        // With the check off, the same connect call now starts the sign-in screen.
        host.call("GooglePlayServicePlugin setGooglePlayServiceConnect");
        assertEquals("5001 play-games.SIGN_IN", describe(started()));

        ReflectionHelpers.setField(client(), "signInShown", false);    // the connect after the screen fails too
        // Accepting the screen makes the plugin connect again; because that connect also fails,
        // the sign-in screen is started a second time, and cancelling it gives the second
        // onFailed.
        host.call("result -1");
        assertEquals("5001 play-games.SIGN_IN", describe(started()));
        host.call("result 0");
        assertEquals(List.of("failed", "failed"), heard);
    }

    @Test
    public void disconnectAndSignOut() throws Exception {
        signIn();
        // Disconnect clears both the status and the signed flag and leaves the client not
        // connected.
        host.call("GooglePlayServicePlugin setGooglePlayServiceDisconnect");
        assertEquals(Arrays.asList(0, false, false), Arrays.asList(host.call("GooglePlayServicePlugin getGooglePlayServiceStatus"),
                host.call("GooglePlayServicePlugin getGooglePlayServiceSigned"), client().isConnected()));

        host.call("GooglePlayServicePlugin setGooglePlayServiceConnect");    // still signed in to Play Games
        // No result command is sent here: the signed flag is expected to be true right after
        // connecting. Sign-out then clears the status and the signed flag.
        assertEquals(true, host.call("GooglePlayServicePlugin getGooglePlayServiceSigned"));
        host.call("GooglePlayServicePlugin setGooglePlayServiceSignOut");
        assertEquals(Arrays.asList(0, false), Arrays.asList(host.call("GooglePlayServicePlugin getGooglePlayServiceStatus"),
                host.call("GooglePlayServicePlugin getGooglePlayServiceSigned")));
    }

    @Test
    public void boardsOpenOnlyWhenSignedInAndSignOutThereDisconnects() throws Exception {
        init();
        // Before sign-in, a board request starts nothing.
        host.call("GooglePlayServicePlugin showGooglePlayServiceBoard 1 null");
        assertNull(started());

        host.call("GooglePlayServicePlugin setGooglePlayServiceConnect");
        host.call("result -1");
        // Type 1 opens leaderboards with request code 5002 and passes a non-null id as
        // leaderboard_id. Type 2 opens achievements with request code 5003. Type 3 opens quests
        // and passes an id as quest_id.
        host.call("GooglePlayServicePlugin showGooglePlayServiceBoard 1 null");
        assertEquals("5002 play-games.LEADERBOARDS", describe(started()));
        host.call("GooglePlayServicePlugin showGooglePlayServiceBoard 1 lb_id");
        assertEquals("lb_id", started().intent.getStringExtra("leaderboard_id"));
        host.call("GooglePlayServicePlugin showGooglePlayServiceBoard 2 ach");
        assertEquals("5003 play-games.ACHIEVEMENTS", describe(started()));
        host.call("GooglePlayServicePlugin showGooglePlayServiceBoard 3 q1");
        assertEquals("q1", started().intent.getStringExtra("quest_id"));
        host.call("GooglePlayServicePlugin showGooglePlayServiceBoard 3 null");
        // Without a quest id, the intent carries quest_selectors, pinned here in this exact order.
        assertArrayEquals(new int[] {2, 1, 4, 3, 6, 5}, started().intent.getIntArrayExtra("quest_selectors"));

        host.call("result 10001");    // signed out inside the quest screen
        // Answering the quest screen with 10001 is expected to clear the signed flag.
        assertEquals(false, host.call("GooglePlayServicePlugin getGooglePlayServiceSigned"));
    }

    @Test
    public void submitsReachTheServiceOnlyWhenSignedIn() throws Exception {
        init();
        // A score sent before sign-in is dropped, not held for later.
        host.call("GooglePlayServicePlugin setGooglePlayServiceSubmit 1 lb_id 900");
        assertEquals(0, client().scores.size());

        host.call("GooglePlayServicePlugin setGooglePlayServiceConnect");
        host.call("result -1");
        // Type 1 posts a leaderboard score, type 2 unlocks an achievement even with value 0, and
        // type 3 increments an event by the given amount.
        host.call("GooglePlayServicePlugin setGooglePlayServiceSubmit 1 lb_id 1500");
        host.call("GooglePlayServicePlugin setGooglePlayServiceSubmit 2 ach_id 0");
        host.call("GooglePlayServicePlugin setGooglePlayServiceSubmit 3 ev_id 5");
        assertEquals(Long.valueOf(1500), client().scores.get("lb_id"));
        assertEquals(List.of("ach_id"), new ArrayList<>(client().unlockedAchievements));
        assertEquals(Integer.valueOf(5), client().events.get("ev_id"));
    }

    @Test
    public void completedQuestIsClaimedAndRewardedInUnity() throws Exception {
        signIn();
        host.call("GooglePlayServicePlugin SetMainActivity");
        // UnityPlayer.messages is shared and may already hold earlier messages, so only what
        // arrives after this count is checked.
        int before = UnityPlayer.messages.size();
        // Completing quest q1 must send exactly one message asking the GooglePlayManager object to
        // claim the reward, with the quest id as its text.
        host.call("Quests complete q1 'First win' m1");
        assertEquals(before + 1, UnityPlayer.messages.size());
        UnityPlayer.Message last = UnityPlayer.messages.get(before);
        assertEquals("GooglePlayManager/ClaimQuestReward/q1", last.object + "/" + last.method + "/" + last.text);
    }

    private static String describe(ShadowActivity.IntentForResult started) {
        // Request code and intent action, for example 5001 play-games.SIGN_IN.
        return started.requestCode + " " + started.intent.getAction();
    }
}
