/*
 * Feeds data messages to the FCM messaging service and checks the broadcasts it sends to the app.
 * Before each test the app is launched and a broadcast action is set. deliver builds a message of
 * strings only from key and value pairs and runs it through a newly set-up service. It returns
 * every broadcast so far, so counts include earlier deliveries in the same test.
 */
package com.galvivo.push.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.galvivo.push.PushKeys;
import com.google.firebase.messaging.RemoteMessage;

import example.ExampleHost.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    private Application app;

    @Before
    public void startTheAppWithAPushReceiver() throws Exception {
        Host host = Host.launch(null);
        host.call("ModuleUtilManager setProperty " + PushKeys.BROADCAST_ACTION + " com.example.PUSH");
        app = host.activity.getApplication();
    }

    private List<Intent> deliver(String... pairs) {
        Bundle data = new Bundle();
        // Pairs are key then value; an odd count would read past the end of the array.
        for (int i = 0; i < pairs.length; i += 2) data.putString(pairs[i], pairs[i + 1]);
        Robolectric.setupService(MessagingService.class).onMessageReceived(new RemoteMessage(data));
        return shadowOf(app).getBroadcastIntents();
    }

    @Test
    public void dataMessageIsBroadcastToTheAppWithNumericFieldsAndItsNoticeId() {
        List<Intent> sent = deliver("msg", "Hello", "noticeID", "7", "buckettype", "2", "bucketsize", "5");

        assertEquals(1, sent.size());
        Intent broadcast = sent.get(0);
        assertEquals("com.example.PUSH", broadcast.getAction());
        assertEquals(app.getPackageName(), broadcast.getPackage());
        assertEquals("Hello", broadcast.getStringExtra("msg"));
        // Numeric fields arrive as strings and are broadcast as ints; notice id 7 comes out as
        // 1000007, and pushType is set to remote.
        assertEquals(2, broadcast.getExtras().get("buckettype"));
        assertEquals(5, broadcast.getExtras().get("bucketsize"));
        assertTrue(broadcast.getBooleanExtra("isRemotePush", false));
        assertEquals(1000007, broadcast.getExtras().get("noticeID"));
        assertEquals("remote", broadcast.getStringExtra("pushType"));
    }

    @Test
    public void uninstallTrackingIsDroppedAndBadNumbersStillBroadcast() {
        // An uninstall-tracking message gives no broadcast.
        assertEquals(0, deliver("af-uinstall-tracking", "1").size());

        // get(0) is this delivery's broadcast because the first delivery gave none. Unparsable
        // numbers are kept as strings, and here bucketsize also stays the string 5; an unparsable
        // notice id becomes 1100001.
        Intent broadcast = deliver("msg", "Hello", "noticeID", "x", "buckettype", "x", "bucketsize", "5").get(0);
        assertEquals("x", broadcast.getExtras().get("buckettype"));
        assertEquals("5", broadcast.getExtras().get("bucketsize"));
        assertEquals(1100001, broadcast.getExtras().get("noticeID"));
    }
}
