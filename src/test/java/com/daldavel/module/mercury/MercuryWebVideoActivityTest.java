/*
 * Checks MercuryWebVideoActivity. It applies the system UI flags passed in its intent, plays to
 * the end with result 0, cancels with result 1 through a close button that the showAfter and
 * hideAfter extras time, and fails with result 2 for a bad or missing video. A Mercury instance is
 * made over the host activity before each test, and results are read with the shared result()
 * helper.
 */
package com.daldavel.module.mercury;

import static com.daldavel.module.mercury.MercuryVideoActivityTest.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import example.ExampleHost.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The web video screen, started for a result as a Mercury promotion starts it; each stand-in video lasts 10 s. */
@RunWith(RobolectricTestRunner.class)
public class MercuryWebVideoActivityTest {

	private Host host;

	@Before
	public void start() {
		host = Host.launch(null);
		// The instance is not kept; it is built so that a Mercury exists over the host activity
		// before any screen starts.
		new Mercury(host.activity);
	}

	private View closeButton() {
		// The id is looked up by name at runtime from the screen's own resources.
		return host.screen.findViewById(host.screen.getResources().getIdentifier("iv_close_button", "id", host.screen.getPackageName()));
	}

	@Test
	public void playsTheVideoToItsEndWithTheCallersSystemUiFlags() throws Exception {
		Intent intent = new Intent(host.activity, MercuryWebVideoActivity.class).putExtra("videoId", "M7lc1UVf-VE")
				.putExtra("autoplay", "1").putExtra("uiFlags", View.SYSTEM_UI_FLAG_FULLSCREEN);
		// Built directly so that the intent can carry uiFlags as an int, while the wait commands
		// still move the clock for it.
		Activity screen = Robolectric.buildActivity(MercuryWebVideoActivity.class, intent).setup().get();
		// The decor view takes exactly the flags the caller passed.
		assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, screen.getWindow().getDecorView().getSystemUiVisibility());
		host.call("wait 9");
		assertEquals("false -1 -1 null", result(screen));    // what the caller gets if it ends the screen itself
		host.call("wait 1");
		assertEquals("true -1 0 null", result(screen));
		assertEquals("M7lc1UVf-VE", shadowOf(screen).getResultIntent().getStringExtra("videoId"));
	}

	@Test
	public void theCloseButtonShowsAfterTheDelayAndCancels() throws Exception {
		host.call("start MercuryWebVideoActivity null videoId=M7lc1UVf-VE autoplay=1 showAfter=2");
		// Back during the delay does not close the screen, as isFinishing stays false below.
		host.call("back");
		host.call("wait 1");
		// After 1 of the 2 seconds the button is still hidden; at 2 seconds it can be tapped.
		assertFalse(closeButton().isShown());
		host.call("wait 1");
		assertEquals(false, host.screen.isFinishing());
		assertEquals(true, host.call("tap iv_close_button"));
		assertEquals("true -1 1 null", result(host.screen));
	}

	@Test
	public void aVideoThatCannotBePlayedOrNoVideoIsUnableToPlay() throws Exception {
		host.call("start MercuryWebVideoActivity null videoId=no-such-id autoplay=1");
		// An unknown id fails with invalid_parameter_in_request, and no videoId at all fails with
		// invalid_parameter.
		assertEquals("true -1 2 invalid_parameter_in_request", result(host.screen));
		host.call("start MercuryWebVideoActivity null autoplay=1");
		assertEquals("true -1 2 invalid_parameter", result(host.screen));
	}

	@Test
	public void aCuedVideoShowsTheButtonAtOnceUntilItHides() throws Exception {
		// Without autoplay the video is only cued, so the close button shows at once; hideAfter=1
		// hides it a second later.
		host.call("start MercuryWebVideoActivity null videoId=M7lc1UVf-VE hideAfter=1");
		assertTrue(closeButton().isShown());
		host.call("wait 1");
		assertFalse(closeButton().isShown());
	}
}
