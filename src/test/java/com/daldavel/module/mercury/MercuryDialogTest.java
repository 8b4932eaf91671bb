/*
 * Builds a MercuryDialog over the host activity, feeds it the JSON that show() takes, and checks
 * the views it stacks, the pages they load and the listener events in order. The show helper
 * counts the entries to fill in 'count' and idles the host so that posted work runs. top() reads
 * the last child of the dialog's main layout, which is the view on screen, while queueMercuryView
 * holds the entries still waiting.
 */
package com.daldavel.module.mercury;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.galvivo.analytics.AnalyticsImpl;
import com.galvivo.ui.R;
import com.sun.net.httpserver.HttpServer;

import example.ExampleHost.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The Mercury dialog, opened as its owner opens it: made with the service, then shown with the server's data. */
@RunWith(RobolectricTestRunner.class)
public class MercuryDialogTest {

	/**
	 * One full-screen entry and one custom-board main entry; the single quotes are accepted by the
	 * lenient org.json parser.
	 */
	private static final String FULL = "{'webview_type':'fullbanner','board':'full','url':'https://example.com/a','pid':'101'}";
	private static final String BANNER = "{'webview_type':'main','board':'custom','url':'https://example.com/b','pid':'102'}";

	/**
	 * Listener callbacks are recorded in order, so each test can compare the whole sequence at
	 * once.
	 */
	private final List<String> events = new ArrayList<>();
	private final MercuryDialog.MercuryDialogListener listener = new MercuryDialog.MercuryDialogListener() {
		public void needDialogClosed() { events.add("closed"); }
		public void onDialogShow() { events.add("show"); }
		public void onPlaybackStart() { events.add("playback start"); }
		public void onPlaybackFinish() { events.add("playback finish"); }
	};
	private Host host;
	private MercuryDialog dialog;

	@Before
	public void open() {
		host = Host.launch(null);
		dialog = new MercuryDialog(new Mercury(host.activity), host.activity, android.R.style.Theme_NoTitleBar_Fullscreen);
	}

	private void show(String entries, String more, boolean isAmazon) throws Exception {
		// Splitting on '},{' counts the entries: FULL + "," + BANNER splits once and gives 2.
		int count = entries.split("\\},\\{").length;
		// 'more' is spliced in after count, so extra top-level keys such as 'show' and 'type'
		// reach the dialog.
		dialog.show(new JSONObject("{'count':" + count + more + ",'webview':[" + entries + "]}"), isAmazon, listener);
		// Idling runs the work that show() posts to the main thread, so the views exist before the
		// test looks at them.
		host.idle();
	}

	private MercuryView top() {
		return (MercuryView) dialog.mMainLayout.getChildAt(dialog.mMainLayout.getChildCount() - 1);
	}

	private static String loaded(MercuryView view) {
		// Reads the URL the shadow web view last received, so a page counts as loaded without any
		// network.
		return shadowOf(view.getWebView()).getLastLoadedUrl();
	}

	/** A press released on the view, then the time its release animation takes. */
	private void tap(int id) {
		View view = top().findViewById(id);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	@Test
	public void showsTheEntriesInTurnAndBackAndCloseAdvanceToTheEnd() throws Exception {
		show(FULL + "," + BANNER, "", false);

		assertEquals(List.of("show"), events);
		assertTrue(dialog.isShowing());
		assertTrue(top() instanceof MercuryViewFullscreen);
		assertEquals("https://example.com/a", loaded(top()));
		// Showing the first entry logs a single PROMOTION_BANNER funnel event.
		assertEquals(List.of("PROMOTION_BANNER"), AnalyticsImpl.INSTANCE.getFunnels());
		// the banner waits, its page loaded ahead
		assertTrue(dialog.queueMercuryView.peek() instanceof MercuryViewBanner);
		assertEquals("https://example.com/b", loaded(dialog.queueMercuryView.peek()));

		// Back closes the top view and brings up the queued banner, with no second show event.
		dialog.onBackPressed();
		assertTrue(top() instanceof MercuryViewBanner);
		assertEquals(List.of("show"), events);
		// Closing the last view reports closed once and leaves the layout empty.
		tap(R.id.promotion_view_banner_close_btn);
		assertEquals(List.of("show", "closed"), events);
		assertEquals(0, dialog.mMainLayout.getChildCount());
	}

	@Test
	public void closeAllEmptiesTheQueueSoAShowAgainShowsOnlyTheNewEntries() throws Exception {
		show(FULL + "," + BANNER, "", false);
		// closeAllDialog reports closed once for both views and drops the waiting banner, so the
		// next show starts with an empty queue.
		dialog.closeAllDialog();
		assertEquals(List.of("show", "closed"), events);

		show(FULL, "", false);
		// With only FULL shown, one back press ends the dialog, so no leftover banner came back.
		dialog.onBackPressed();
		assertEquals(List.of("show", "closed", "show", "closed"), events);
	}

	@Test
	public void notTodayHidesAMainPromotionForTheDayButAmazonShowsItAnyway() throws Exception {
		show(BANNER, "", false);
		// The force-layout control hides this main promotion for the day and closes the dialog.
		tap(R.id.promotion_view_banner_force_layout);
		assertEquals(List.of("show", "closed"), events);

		// With 'show':1 and 'type':0 the hidden main promotion is skipped: the dialog reports
		// closed with no show event and stays empty.
		show(BANNER, ",'show':1,'type':0", false);
		assertEquals(List.of("show", "closed", "closed"), events);
		assertEquals(0, dialog.mMainLayout.getChildCount());

		// The isAmazon flag overrides the day's hiding and shows the same entry.
		show(BANNER, ",'show':1,'type':0", true);
		assertEquals(List.of("show", "closed", "closed", "show"), events);
	}

	@Test
	public void entriesMissingTheirUrlAreSkippedAnEmptyUrlClosesAndEveryOtherViewLoads() throws Exception {
		// An entry whose url is empty leaves nothing to show, so the dialog closes straight away.
		show("{'webview_type':'cpi','board':'full','url':'','pid':'1'}", "", false);
		assertEquals(List.of("closed"), events);

		// an appearance type builds every entry's view; banner_detail on a full-screen view
		show("{'appearance':{'type':'classic'},'webview_type':'cpi','board':'full','url':'https://example.com/c','pid':'2',"
				+ "'banner_detail':{'image':'https://example.com/i.png'}},{'webview_type':'cpi','pid':'3'}", "", false);
		// The second entry has no url key and is skipped, so only the first shows and nothing
		// waits in the queue.
		assertEquals(List.of("closed", "show"), events);
		assertEquals("https://example.com/c", loaded(top()));
		assertEquals(0, dialog.queueMercuryView.size());
	}

	@Test
	public void anImageBannerFetchesItsImageAndATapOpensItsLinkInTheDialog() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		// Port 0 lets the system choose a free port, which the banner URL reads back from the
		// server address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Serves the 4 by 2 PNG made above, so the banner has a real image to decode.
		server.createContext("/i.png", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		server.start();
		try {
			show("{'webview_type':'fullbanner','board':'custom','url':'https://example.com/e','pid':'4','banner_detail':{'image':'http://127.0.0.1:"
					+ server.getAddress().getPort() + "/i.png','link':'https://example.com/event','type_link':'webview'}}", "", false);
			// The fetch runs on real time, so the loop sleeps and idles up to 500 times, about 5
			// seconds, until the banner's first child turns visible.
			for (int i = 0; i < 500 && top().getChildAt(0).getVisibility() != View.VISIBLE; i++) {
				Thread.sleep(10);
				host.idle();
			}
		} finally {
			// Stopped in finally so the port is freed even if the wait throws.
			server.stop(0);
		}
		assertEquals(View.VISIBLE, dialog.mMainLayout.getVisibility());
		assertTrue(((ImageView) top().findViewById(R.id.promotion_view_custom_imageview)).getDrawable() instanceof BitmapDrawable);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		tap(R.id.promotion_view_custom_imageview);
		// type_link 'webview' opens the link as a full-screen view in the same dialog in place of
		// the banner, so the layout still has one child.
		assertTrue(top() instanceof MercuryViewFullscreen);
		assertEquals("https://example.com/event", loaded(top()));
		assertEquals(1, dialog.mMainLayout.getChildCount());
	}
}
