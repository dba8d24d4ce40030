/*
 * Tests the profile screen end to end: each test signs a new user up (by e-mail or through the
 * Facebook button), opens the profile from the More tab, edits it and saves. A save that succeeds
 * shows as the screen finishing. After that, the same field is read both from the local database
 * through CytelixApp.dbHelper and from the server record that server finds by device Id and
 * e-mail. The refused case checks the opposite: a dialog, a screen that stays open, and both
 * copies unchanged.
 */
package au.com.cytelix.common.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.ProfileFacebook;
import au.com.cytelix.common.Salesforce;
import au.com.cytelix.common.Splash;
import au.com.cytelix.common.bauer.ProfileRR;
import au.com.cytelix.common.component.U;
import au.com.privonix.AppDriver;

import com.sforce.android.soap.partner.sobject.SObject;

/** Profile: ProfileRR (ProfileFacebook for a Facebook user) saved through saveProfile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Test
	public void theProfileIsSavedHereAndOnTheServer() throws Exception {
		Activity profile = openProfile(AppDriver.signUp(AppDriver.newEmail(), "secret99"));
		// An e-mail sign-up opens ProfileRR; the Facebook test below expects ProfileFacebook
		// instead.
		assertEquals(ProfileRR.class, profile.getClass());
		String email = AppDriver.newEmail();
		AppDriver.type(profile, "email", email);
		AppDriver.type(profile, "firstname", "Ann");
		AppDriver.type(profile, "lastname", "Lee");
		AppDriver.click(profile, "save");
		// The screen finishes only once the save has gone through, so the checks below wait for
		// that rather than reading the database straight after the click.
		AppDriver.waitUntil(profile::isFinishing);
		assertEquals(email, CytelixApp.dbHelper.getUser().getField("Email__c"));
		assertEquals("Ann", CytelixApp.dbHelper.getUser().getField("FirstName__c"));
		// LastName__c is read from the server record, so the save must have uploaded and not only
		// stored locally; server looks the record up by the new e-mail, so a record still under
		// the old e-mail fails here.
		assertEquals("Lee", server(email).getField("LastName__c"));
	}

	@Test
	public void anEmailAnotherCustomerHoldsIsRefused() throws Exception {
		String email = AppDriver.newEmail();
		Activity profile = openProfile(AppDriver.signUp(email, "secret99"));
		// For the refusal to appear, the server must already hold this e-mail for a different
		// customer.
		AppDriver.type(profile, "email", "demo@privonix.test");
		AppDriver.click(profile, "save");
		assertEquals(U.getString("email_exist_other"), shadowOf(AppDriver.dialog()).getMessage().toString());
		assertFalse(profile.isFinishing());
		// The refused save leaves both the local user and the server record on the sign-up e-mail.
		assertEquals(email, CytelixApp.dbHelper.getUser().getField("Email__c"));
		assertEquals(email, server(email).getField("Email__c"));
	}

	@Test
	public void aFacebookUserSavesTheMessageChoiceOnTheFacebookProfile() throws Exception {
		String email = AppDriver.newEmail();
		// This system property holds the Facebook user the login button receives as JSON; the
		// nanoTime-based id makes each run a new Facebook user, and the e-mail is what ties the
		// server record to server(email).
		System.setProperty("privonix.facebook.user", "{\"id\":\"fb" + System.nanoTime() + "\",\"first_name\":\"Fay\","
				+ "\"last_name\":\"Book\",\"email\":\"" + email + "\",\"gender\":\"female\",\"birthday\":\"01/02/1990\"}");
		try {
			AppDriver.start(Splash.class);
			Activity init = AppDriver.follow();
			AppDriver.click(init, "fb_login_button");
			Activity profile = openProfile(AppDriver.follow());
			assertEquals(ProfileFacebook.class, profile.getClass());
			ToggleButton accept = (ToggleButton) profile.findViewById(U.getId("acceptMsg"));
			// For this user the message toggle starts checked, so unchecking it is a change the
			// save must carry.
			assertEquals(true, accept.isChecked());
			accept.setChecked(false);
			AppDriver.click(profile, "save");
			AppDriver.waitUntil(profile::isFinishing);
			// The choice is stored as the string "false", both locally and on the server.
			assertEquals("false", CytelixApp.dbHelper.getUser().getField("ReceiveComms__c"));
			assertEquals("false", server(email).getField("ReceiveComms__c"));
		} finally {
			// Cleared even when an assertion fails, so later tests in the same JVM do not log in
			// as this Facebook user.
			System.clearProperty("privonix.facebook.user");
		}
	}

	/** Once the app has its customer Id from the server, taps More > profile and returns the screen it opens. */
	private static Activity openProfile(Activity main) {
		AppDriver.waitUntil(() -> !U.isNull(CytelixApp.dbHelper.getUser().getId()));
		AppDriver.more(main, "profile");
		return AppDriver.follow();
	}

	/** The server's customer record with this e-mail. */
	private static SObject server(String email) {
		// Lists every customer record the server holds for this device's Android Id and returns
		// the first whose Email__c matches, in the order the server returns them.
		for (SObject c : new Salesforce().queryCustomer(RuntimeEnvironment.getApplication(), "getCustomer",
				CytelixApp.dbHelper.getAndroidId()).getRecords()) {
			if (email.equals(c.getField("Email__c"))) {
				return c;
			}
		}
		// No match fails the test instead of returning null, so callers can read fields straight
		// away.
		throw new AssertionError("no customer " + email + " on the server");
	}
}
