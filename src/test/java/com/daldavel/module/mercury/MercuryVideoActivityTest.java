/*
 * Starts MercuryVideoActivity through host commands and reads the result it hands back. result()
 * joins the finishing flag, the result code and the 'result' and 'errorMessage' extras into one
 * string, and the web video test reuses it. Result 0 marks a video played to its end, 1 a cancel
 * through the close button and 2 a video that cannot play, each returned with RESULT_OK (-1).
 */
package com.daldavel.module.mercury;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import example.ExampleHost.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The YouTube app's video screen, started for a result as a Mercury promotion starts it; each stand-in video lasts 10 s. */
@RunWith(RobolectricTestRunner.class)
public class MercuryVideoActivityTest {

	/**
	 * The key=value pairs after the class name become the screen's extras; developerId is the key
	 * that the last test leaves out.
	 */
	private static final String START = "start MercuryVideoActivity null videoId=M7lc1UVf-VE developerId=KEY";

	private Host host;

	@Before
	public void start() {
		host = Host.launch(null);
	}

	/** Whether the screen finished, its result code, then the "result" and "errorMessage" extras. */
	static String result(Activity screen) {
		Intent data = shadowOf(screen).getResultIntent();
		// 9 is the default for a missing 'result' extra, so a 9 in the string means the extra was
		// never set.
		return screen.isFinishing() + " " + shadowOf(screen).getResultCode() + " " + data.getIntExtra("result", 9) + " " + data.getStringExtra("errorMessage");
	}

	@Test
	public void playsTheVideoToItsEnd() throws Exception {
		host.call(START);
		host.call("wait 9");
		assertEquals("false -1 -1 null", result(host.screen));    // what the caller gets if it ends the screen itself
		host.call("wait 1");
		assertEquals("true -1 0 null", result(host.screen));
		assertEquals("M7lc1UVf-VE", shadowOf(host.screen).getResultIntent().getStringExtra("videoId"));
	}

	@Test
	public void pausingShowsTheCloseButtonWhichCancels() throws Exception {
		host.call(START);
		// Back does not close the playing screen, and the command answers false.
		assertEquals(false, host.call("back"));
		// Each tap on the player toggles pause: the first tap shows the close dialog, the second
		// hides it, and the third pauses again so the close button can be tapped.
		host.call("tap player");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		host.call("tap player");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		host.call("tap player");
		assertEquals(true, host.call("tap iv_close_button"));
		assertEquals("true -1 1 null", result(host.screen));
	}

	@Test
	public void aVideoThatCannotBePlayedOrNoKeyIsUnableToPlay() throws Exception {
		host.call("start MercuryVideoActivity null videoId=no-such-id developerId=KEY");
		// An unknown video id fails with not_playable, while a missing developerId fails with
		// invalid_parameter.
		assertEquals("true -1 2 not_playable", result(host.screen));
		host.call("start MercuryVideoActivity null videoId=M7lc1UVf-VE");
		assertEquals("true -1 2 invalid_parameter", result(host.screen));
	}
}
