/*
 * Calls the ADM message handler job directly with the application context and checks what it
 * broadcasts and stores. launchWithAPushReceiver launches the app through the host and sets the
 * broadcast action property. The last test skips the launch to see registration without the app's
 * initializer. Results are read from the application's shadowed broadcasts, the shared Property
 * store and the tokens PushServer recorded.
 */
package com.galvivo.push.amazon.adm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.galvivo.base.Property;
import com.galvivo.push.PushKeys;
import com.galvivo.push.PushServer;

import example.ExampleHost.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ADMMessageHandlerJobTest {

    private static final String ID = "amzn1.adm-registration.v3.ABC";

    private Application launchWithAPushReceiver() throws Exception {
        Host host = Host.launch(null);
        // Messages handled after this are broadcast under this action.
        host.call("ModuleUtilManager setProperty " + PushKeys.BROADCAST_ACTION + " com.example.PUSH");
        return host.activity.getApplication();
    }

    @Test
    public void messageIsBroadcastOnlyToTheApp() throws Exception {
        Application app = launchWithAPushReceiver();
        new ADMMessageHandlerJob().onMessage(app, new Intent().putExtra("msg", "Hello"));

        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.example.PUSH", broadcast.getAction());
        // The broadcast is limited to the app's own package and carries the message extras plus
        // isRemotePush.
        assertEquals(app.getPackageName(), broadcast.getPackage());
        assertEquals("Hello", broadcast.getStringExtra("msg"));
        assertTrue(broadcast.getBooleanExtra("isRemotePush", false));
    }

    @Test
    public void nullIntentCountsAsEmptyAndTheSwitchHoldsPushesBack() throws Exception {
        Application app = launchWithAPushReceiver();
        // A null intent is treated like one with no extras and still gives exactly one broadcast.
        new ADMMessageHandlerJob().onMessage(app, null);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).getBooleanExtra("isRemotePush", false));

        // Setting the remote push switch to false in Property stops later messages from being
        // broadcast, so the count stays at one.
        Property.Companion.getINSTANCE().setValue(PushKeys.REMOTE_PUSH_OPERATION, "false", null);
        new ADMMessageHandlerJob().onMessage(app, new Intent().putExtra("msg", "Hello"));
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void registrationIdIsStoredAndSentToThePushServer() throws Exception {
        Application app = launchWithAPushReceiver();
        new ADMMessageHandlerJob().onRegistered(app, ID);

        assertEquals(ID, Property.Companion.getINSTANCE().getValue(PushKeys.REGID_AMAZON));
        assertEquals(ID, PushServer.tokens.get("amazon"));
    }

    @Test
    public void withoutTheInitializerTheIdIsStoredAndNotSent() {
        // Without Host.launch the app's initializer has not run, so the id is stored locally but
        // does not reach the push server.
        new ADMMessageHandlerJob().onRegistered(RuntimeEnvironment.getApplication(), ID);

        assertEquals(ID, Property.Companion.getINSTANCE().getValue(PushKeys.REGID_AMAZON));
        assertNull(PushServer.tokens.get("amazon"));
    }
}
