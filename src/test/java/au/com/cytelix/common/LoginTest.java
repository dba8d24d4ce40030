/*
 * Robolectric tests that run the login screens against the server through AppDriver, each using
 * its own account with a fresh email. Every test starts at Splash and reaches Login through the
 * intro screen's login button. Alert texts are checked by reading the message, then pressing a
 * button and idling the main looper, so the click's effects have happened before the next step.
 */
package au.com.cytelix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.com.cytelix.common.component.U;
import au.com.cytelix.common.page.MainActivity;
import au.com.privonix.AppDriver;

/** Log in from the intro pages, the device check, and the forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void wrongPasswordIsRefusedAndTheRightOneReachesTheMainScreen() throws Exception {
		// Adding nanoTime makes every run a new device.
		AppDriver.onDevice("t8-login-" + System.nanoTime());
		String email = AppDriver.newEmail();
		// The account is signed up with this device's own Android ID, so only the password can
		// cause a refusal.
		signUpOn(email, CytelixApp.dbHelper.getAndroidId());

		Activity login = openLogin();
		AppDriver.type(login, "email", email);
		AppDriver.type(login, "password", "wrong99");
		AppDriver.click(login, "save");
		// The positive button closes the alert and leaves the same Login screen in use for the
		// next attempt.
		assertEquals(U.getString("email_no_match"), answer(DialogInterface.BUTTON_POSITIVE));

		AppDriver.type(login, "password", "secret99");
		AppDriver.click(login, "save");
		assertEquals(MainActivity.class, AppDriver.follow().getClass());
		assertEquals(email, CytelixApp.dbHelper.getUser().getField("Email__c"));
	}

	@Test
	public void accountOnAnotherDeviceMovesHereOnOk() throws Exception {
		AppDriver.onDevice("t8-login-" + System.nanoTime());
		String email = AppDriver.newEmail();
		// The account is tied to a different device ID, so logging in here must raise the
		// device-mismatch alert.
		String otherDevice = "t8-other-" + System.nanoTime() + "-PrivoNix";
		signUpOn(email, otherDevice);

		Activity login = openLogin();
		AppDriver.type(login, "email", email);
		AppDriver.type(login, "password", "secret99");
		AppDriver.click(login, "save");
		assertEquals(U.getString("udid_no_match"), answer(DialogInterface.BUTTON_POSITIVE));

		assertEquals(MainActivity.class, AppDriver.follow().getClass());
		// the account now belongs to this device: the old one is the other device now
		assertEquals(2, new Salesforce().login(CytelixApp.getContext(), email, "secret99", otherDevice, "0", ""));
	}

	@Test
	public void forgottenPasswordSendsAResetOnlyForAKnownEmail() throws Exception {
		Activity login = openLogin();
		AppDriver.click(login, "forget_password");
		Activity forget = AppDriver.follow();
		assertEquals(ForgetPassword.class, forget.getClass());

		// A newly generated email is unknown to the server, so the reset must be refused and the
		// screen must stay open.
		AppDriver.type(forget, "email", AppDriver.newEmail());
		AppDriver.click(forget, "save");
		assertEquals(U.getString("email_no_exist"), answer(DialogInterface.BUTTON_POSITIVE));
		assertFalse(forget.isFinishing());

		AppDriver.type(forget, "email", "demo@privonix.test");
		AppDriver.click(forget, "save");
		assertEquals(U.getString("reset_email_sent"), answer(DialogInterface.BUTTON_POSITIVE));
		assertTrue(forget.isFinishing());
	}

	/** The account as another install of the app signs it up (signup3) on the given device. */
	static void signUpOn(String email, String udid) {
		// signup2 returns JSON, and a check_email of "0" counts as success. A missing key fails
		// the check, because optString then returns an empty string.
		assertEquals("0", new Salesforce().signup2(RuntimeEnvironment.getApplication(), email, "secret99", udid, "AU")
				.optString("check_email"));
	}

	static Activity openLogin() {
		// Splash forwards to the intro screen, whose login button opens Login.
		AppDriver.start(Splash.class);
		Activity init = AppDriver.follow();
		AppDriver.click(init, "loginBtn");
		Activity login = AppDriver.follow();
		assertEquals(Login.class, login.getClass());
		return login;
	}

	/** The alert's text, after pressing the given button. */
	static String answer(int button) {
		AlertDialog alert = AppDriver.dialog();
		// The message is read before the click, because the click may dismiss the dialog.
		String text = shadowOf(alert).getMessage().toString();
		alert.getButton(button).performClick();
		// Idling the main looper runs the work the click posted, such as starting the next
		// activity, before the caller checks the result.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return text;
	}
}
