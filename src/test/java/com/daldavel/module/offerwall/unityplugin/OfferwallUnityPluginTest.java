package com.daldavel.module.offerwall.unityplugin;

import static org.junit.Assert.assertEquals;

import com.unity3d.player.UnityPlayer;

import example.ExampleHost.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Unity starts the offerwall for a player who has none: style 0 and no rewards reach the named object. */
@RunWith(RobolectricTestRunner.class)
public class OfferwallUnityPluginTest {

	@Test
	public void bothStartsAnswerTheStyleToTheLatestObject() throws Exception {
		Host host = Host.launch(null);
		host.call("OfferwallUnityPlugin initializeBridge user1 true OWObj");
		host.call("OfferwallUnityPlugin initializeBridgeEx user1 false OWObjEx");

		assertEquals("[UnitySendMessage(OWObj, offerwallCallbackBridge, 0), "
				+ "UnitySendMessage(OWObjEx, offerwallCallbackBridge, 0)]", UnityPlayer.messages.toString());
	}
}
