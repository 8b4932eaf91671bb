/*
 * Sends three Mercury queries through host commands and checks, in order, the UnitySendMessage
 * calls they cause. The custom-view query answers through setMercuryCallbackWithData on the object
 * it names, while the other two use the method passed in.
 */
package com.daldavel.module.mercury.unityplugin;

import static org.junit.Assert.assertEquals;

import com.unity3d.player.UnityPlayer;

import example.ExampleHost.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Unity asks Mercury, whose service has nothing for this player, and gets "code\tdata" back. */
@RunWith(RobolectricTestRunner.class)
public class MercuryUnityPluginTest {

	@Test
	public void eachQueryAnswersItsUnityObjectWithCodeAndData() throws Exception {
		Host host = Host.launch(null);
		// The object registered here receives none of the three answers; each answer goes to the
		// object its query names.
		host.call("MercuryUnityPlugin setUnityCallBack MercuryObj");
		host.call("MercuryUnityPlugin mercuryGetCustomViewInfoUnity main 1 CustomObj");
		host.call("MercuryUnityPlugin mercuryRequestUAInfoUnity invite KR UAObj OnUA");
		host.call("MercuryUnityPlugin mercuryGetBannerInfoUnity main KR BannerObj OnBanner");

		assertEquals("[UnitySendMessage(CustomObj, setMercuryCallbackWithData, 0\t), "
				+ "UnitySendMessage(UAObj, OnUA, 0\t), UnitySendMessage(BannerObj, OnBanner, 0\t)]",
				UnityPlayer.messages.toString());
	}
}
