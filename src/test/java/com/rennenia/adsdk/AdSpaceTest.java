/*
 * Robolectric tests that drive AdSpace end to end against a local HTTP server started from
 * AdServer on port 8089. The main looper's clock is advanced by hand to step the ad rotation.
 * Syncs and report sends run on their own threads, so the helpers poll the database or the
 * server's list for up to ten seconds. Assertions check display counts, the intents started by
 * taps, and the saved or sent report actions in order.
 */
package com.rennenia.adsdk;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

import com.rennenia.adsdk.internal.AdManager;
import com.rennenia.adsdk.internal.AdSpaceListener;
import com.rennenia.adsdk.internal.Report;
import com.rennenia.adsdk.internal.anim.LeftSlideInAnim;
import com.rennenia.adsdk.internal.con.Reporter;
import com.rennenia.adsdk.internal.con.Updater;
import com.rennenia.adsdk.internal.db.DBConnector;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdSpaceTest {

	private Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/**
	 * Counts of listener calls, fresh for each test since JUnit creates a new instance per test.
	 */
	private int displayed, failed;

	private AdSpaceListener listener = new AdSpaceListener() {

		@Override
		public void onAdDisplayed() {
			displayed++;
		}

		@Override
		public void onAdFailedToLoad() {
			failed++;
		}
	};

	@Before
	public void startServer() throws Exception {
		// The received-report list is static, so it is emptied before each test to keep counts per
		// test.
		AdServer.reports.clear();
		server = AdServer.start(8089);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void idleFor(long millis) {
		// Runs the main looper's tasks that fall due within the given time; rotations posted with
		// postDelayed only run through this.
		shadowOf(getMainLooper()).idleFor(millis, MILLISECONDS);
	}

	private void nextTurn() {
		idleFor(AdManager.ROTATION_PERIOD);
	}

	private void waitForAds(String viewId, int count) throws InterruptedException {
		// Polls up to 200 times at 50 ms, about ten seconds, and returns quietly on timeout so the
		// following assertions report the failure.
		for(int i=0;i<200 && DBConnector.GetAds(app, viewId).length<count;i++)
			Thread.sleep(50);
	}

	private void saveReport(String action) {
		// Saved with id -1 so the table assigns the id. The report uses view home, ad 1 and time
		// 5, which the sent JSON is checked for.
		DBConnector.InsertReports(app, new Report[]{new Report(-1, "home", 1, action, 5)});
	}

	private String savedReports(int count) throws InterruptedException {
		// Waits for exactly count rows, then joins their actions in id order with spaces, for
		// example "DISPLAY NONE".
		for(int i=0;i<200 && DBConnector.GetReports(app).length!=count;i++)
			Thread.sleep(50);
		StringBuilder out = new StringBuilder();
		for(Report r : DBConnector.GetReports(app))
			out.append(r.getAction() + " ");
		return out.toString().trim();
	}

	private String sentReports(int count) throws InterruptedException {
		// Done once the server holds at least count bodies and the table is empty, meaning the
		// sender got a 200 and deleted what it sent.
		for(int i=0;i<200 && (AdServer.reports.size()<count || DBConnector.GetReports(app).length>0);i++)
			Thread.sleep(50);
		return AdServer.reports.toString();
	}

	private AdSpace showFirstAd(String viewId, int count) throws InterruptedException {
		// No active network is set. The first turn, run by idleFor(0) before any sync, must report
		// exactly one load failure.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AdSpace adSpace = new AdSpace(Robolectric.buildActivity(Activity.class).setup().get(), viewId);
		adSpace.setAdSpaceListener(listener);
		idleFor(0);
		assertEquals(1, failed);
		// The sync is started here by hand, and its first ad shows on the next turn.
		new Updater().sync(app, viewId);
		waitForAds(viewId, count);
		nextTurn();
		return adSpace;
	}

	private void press(String button) {
		ArrayList<View> found = new ArrayList<View>();
		// Matches by visible text, so the labels the tests use, such as Accept, must equal the
		// string resources.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		idleFor(0);
	}

	private String opened() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		// A missing sms_body shows as "null", so a plain view intent reads as, for example,
		// "tel:123 null". A null result means nothing was started.
		return intent==null ? null : intent.getDataString() + " " + intent.getStringExtra("sms_body");
	}

	/**
	 * The AdSpace from the layout shows its first ad sliding in from the left. A turn after pause
	 * displays nothing, and the DISPLAY of ad 2 reaches the server. Resume and showAd each display
	 * at once, and hideAd leaves the ad view gone.
	 */
	@Test
	public void layoutShowsSyncedAdsInTurn() throws Exception {
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		AdSpace adSpace = controller.get().findViewById(R.id.ad_space);
		adSpace.setAdSpaceListener(listener);
		waitForAds("home", 2);
		nextTurn();
		View adView = adSpace.getChildAt(0);
		assertTrue(shadowOf(adView).getAnimations().get(0) instanceof LeftSlideInAnim);
		nextTurn();
		controller.pause();
		nextTurn();
		// Two turns displayed two ads; the turn after controller.pause() added none.
		assertEquals(2, displayed);
		assertTrue(sentReports(1).contains("\"home\",\"adid\":2,\"action\":\"DISPLAY"));
		controller.resume();
		idleFor(0);
		assertEquals(3, displayed);
		adSpace.hideAd();
		nextTurn();
		assertEquals(View.GONE, adView.getVisibility());
		adSpace.showAd();
		idleFor(0);
		assertEquals(4, displayed);
		// Only checks that the attribute-set constructor completes.
		new AdSpace(app, Robolectric.buildAttributeSet().build());
	}

	@Test
	public void oneLinkAdOpensItsLinkThroughItsTerms() throws Exception {
		AdSpace adSpace = showFirstAd("home", 2);
		View adView = adSpace.getChildAt(0);
		// The first home ad has a single link with no terms, so a tap opens it at once as an SMS
		// compose intent.
		adView.performClick();
		assertEquals("smsto:123 Hi", opened());
		nextTurn();
		// Child 0 of the custom frame is the terms image. Tapping it opens the terms link, which
		// lacks "=", so it stays a plain view intent with no body.
		adView.performClick();
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0).performClick();
		assertEquals("sms:7?body null", opened());
		press("Accept");
		assertEquals("http://ad.test/a2 null", opened());
		adView.performClick();
		// Cancel opens nothing and is saved as TERMS_CANCELLED.
		press("Cancel");
		assertNull(opened());
		adSpace.onResumeAd();
		// All nine actions are expected in the order they were saved, with NONE right after the
		// first display.
		assertEquals("DISPLAY NONE SHORT_CLICK_SMS DISPLAY SHORT_CLICK_WEB TERMS_LINK_CLICKED TERMS_ACCEPTED_SHORT SHORT_CLICK_WEB TERMS_CANCELLED", savedReports(9));
	}

	/**
	 * The links view has one ad with several links, so a tap opens the chooser, and each link
	 * follows its own terms.
	 */
	@Test
	public void severalLinksChooserFollowsEachLinksTerms() throws Exception {
		AdSpace adSpace = showFirstAd("links", 1);
		View adView = adSpace.getChildAt(0);
		adView.performClick();
		// A turn while the chooser is open adds no display.
		nextTurn();
		assertEquals(1, displayed);
		press("Call");
		assertEquals("tel:123 null", opened());
		// Choosing a link closes the chooser, and one more display follows.
		assertEquals(2, displayed);
		adView.performClick();
		press("SMS");
		// The SMS link has terms; only after Accept is its ?body= link opened as smsto:555 with
		// body Go.
		press("Accept");
		assertEquals("smsto:555 Go", opened());
		adView.performClick();
		// The web link has a terms index but no usable terms image or link, so only
		// TERMS_NOT_FOUND is saved.
		press("Web");
		adView.performClick();
		press("Close");
		// Neither Web nor Close started an activity.
		assertNull(opened());
		assertEquals(5, displayed);
		adSpace.onResumeAd();
		assertEquals("DISPLAY SHORT_CLICK_CALL NONE DISPLAY SHORT_CLICK_SMS DISPLAY TERMS_ACCEPTED_SHORT SHORT_CLICK_WEB TERMS_NOT_FOUND DISPLAY DISPLAY", savedReports(11));
	}

	@Test
	public void connectivityBroadcastSendsSavedReportsOncePerMinute() throws Exception {
		// A connectivity broadcast sends the saved report. A second broadcast right after sends
		// nothing, so half a second later the server still holds one body and CLICK_WEB stays
		// saved.
		saveReport("DISPLAY");
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idleFor(0);
		assertTrue(sentReports(1).contains("\"adid\":1,\"action\":\"DISPLAY\",\"time\":5"));
		saveReport("CLICK_WEB");
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idleFor(0);
		Thread.sleep(500);
		assertEquals(1, AdServer.reports.size());
		assertEquals("CLICK_WEB", savedReports(1));
	}

	@Test
	public void reportsStaySavedWhileServerIsDown() throws Exception {
		// With the server stopped, the send fails and the report stays saved; join waits for the
		// sender thread to finish.
		server.stop(0);
		saveReport("DISPLAY");
		Reporter.sendReport(app).join();
		assertEquals("DISPLAY", savedReports(1));
	}
}
