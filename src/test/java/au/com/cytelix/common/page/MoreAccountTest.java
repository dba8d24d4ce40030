/*
 * Checks the More tab's account rows by the intents they start and by what the server accepts. tap
 * empties Robolectric's queue of started activities, taps a row and returns the intent that row
 * started. sent unwraps a share chooser, and page opens a web view and checks that its page
 * answers. Password changes are checked in the local user row and by logging in to the server with
 * the old and the new password.
 */
package au.com.cytelix.common.page;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.MyWebView;
import au.com.cytelix.common.Salesforce;
import au.com.cytelix.common.component.U;
import au.com.privonix.AppDriver;

/** Share, rate, feedback, terms and privacy from the More tab; change password. */
@RunWith(RobolectricTestRunner.class)
public class MoreAccountTest {

	/**
	 * The package name that the store and web rating links end with.
	 */
	private static final String PKG = "au.com.privonix";

	@Test
	public void shareRateFeedbackTermsAndPrivacyOpenWhatTheUserExpects() throws Exception {
		Activity main = AppDriver.signUp(AppDriver.newEmail(), "secret99");

		// Share and feedback go through a chooser, so sent unwraps the send intent before its
		// extras are read.
		Intent share = sent(tap(main, "share_friend"));
		assertEquals(U.getString("share_email_title"), share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(U.getString("share_email_content")));

		Intent rate = tap(main, "rate_app");
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// When activities are not checked, the market link plus the package is started as a view
		// intent.
		assertEquals(U.getString("rate_market_url") + PKG, rate.getDataString());

		Intent mail = sent(tap(main, "feedback_support"));
		assertArrayEquals(new String[] { U.getString("support_email") }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(U.getString("feedback"), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The feedback body carries the user's region.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Region: " + CytelixApp.getRegion()));

		// Both pages load in the app's web view and must answer with HTTP 200.
		assertEquals(U.getString("terms_url"), page(tap(main, "terms")));
		assertEquals(U.getString("privacy_link"), page(tap(main, "privacy_policy")));
	}

	@Test
	public void withoutAStoreAppRateOpensTheWebLink() throws Exception {
		Activity main = AppDriver.signUp(AppDriver.newEmail(), "secret99");
		// With activity checking on, Robolectric refuses an intent no installed activity handles,
		// so the market intent fails and rate opens the web link in the app's own web view.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent web = tap(main, "rate_app");
		assertEquals(MyWebView.class.getName(), web.getComponent().getClassName());
		assertEquals(U.getString("rate_url") + PKG, web.getStringExtra("urls"));
	}

	@Test
	public void changePasswordChecksTheOldOneAndStoresTheNewOneHereAndOnTheServer() throws Exception {
		String email = AppDriver.newEmail();
		Activity main = AppDriver.signUp(email, "secret99");
		AppDriver.more(main, "change_password");
		Activity change = AppDriver.follow();
		// The confirmation always matches the new password, so only the old-password check and the
		// new-password check are exercised.
		changePassword(change, "secret99", "better77");
		AppDriver.waitUntil(change::isFinishing);
		assertEquals("better77", CytelixApp.dbHelper.getUser().getField("Password__c"));
		// login gives 0 for the new password and 1 for the old one, so the server has taken the
		// change.
		assertEquals(0, login(email, "better77"));
		assertEquals(1, login(email, "secret99"));
	}

	@Test
	public void aWrongOldPasswordOrAShortNewOneIsRefused() throws Exception {
		String email = AppDriver.newEmail();
		Activity main = AppDriver.signUp(email, "secret99");
		AppDriver.more(main, "change_password");
		Activity change = AppDriver.follow();
		changePassword(change, "wrong99", "better77");
		// A wrong old password is refused first; the screen stays open, so the same form is filled
		// again.
		assertEquals(U.getString("incorrect_password"), shadowOf(AppDriver.dialog()).getMessage().toString());

		changePassword(change, "secret99", "short");
		// A five-letter password is refused with the password rule message; the checks below show
		// that neither attempt changed the password locally or on the server.
		assertEquals(U.getString("password_must"), shadowOf(AppDriver.dialog()).getMessage().toString());
		assertFalse(change.isFinishing());
		assertEquals("secret99", CytelixApp.dbHelper.getUser().getField("Password__c"));
		assertEquals(0, login(email, "secret99"));
	}

	/** Fills the change-password form (new password confirmed) and saves it. */
	private static void changePassword(Activity change, String old, String next) {
		AppDriver.type(change, "old_password", old);
		AppDriver.type(change, "new_password", next);
		AppDriver.type(change, "confirm_password", next);
		AppDriver.click(change, "save");
	}

	/** Taps a More row and returns the intent the app started for it. */
	private static Intent tap(Activity main, String key) {
		// Drains activities started earlier, such as by sign-up, so the returned intent is the one
		// this tap started; the body is empty because each call removes one entry.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		AppDriver.more(main, key);
		return AppDriver.nextIntent();
	}

	/** The ACTION_SEND intent inside the chooser the app opened. */
	private static Intent sent(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the actual send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	/** Opens the web view the app started and returns the page it loads, checking the page is served. */
	private static String page(Intent intent) throws Exception {
		Activity web = AppDriver.open(intent);
		assertEquals(MyWebView.class, web.getClass());
		// The web view's last loaded URL is the page the app chose to show.
		String url = shadowOf((WebView) web.findViewById(U.getId("webview"))).getLastLoadedUrl();
		// A real HTTP request checks that the page is served; the connection is closed before the
		// URL is returned.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, conn.getResponseCode());
		conn.disconnect();
		return url;
	}

	private static int login(String email, String password) {
		// Logs in to the server with this device's id; in these tests 0 means accepted and 1 means
		// a wrong password.
		return new Salesforce().login(RuntimeEnvironment.getApplication(), email, password,
				CytelixApp.dbHelper.getAndroidId(), "0", "");
	}
}
