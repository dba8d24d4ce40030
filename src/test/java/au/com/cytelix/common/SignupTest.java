/*
 * Drives e-mail sign-up and Facebook sign-in from Splash. Each Facebook test puts the profile it
 * wants into the privonix.facebook.user system property as JSON before the app starts.
 * noFacebookUser clears that property after every test, so no profile carries into the next one.
 * Results are checked on the local user record and by asking the server directly through
 * Salesforce.
 */
package au.com.cytelix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.sforce.android.soap.partner.sobject.SObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import au.com.cytelix.common.component.U;
import au.com.cytelix.common.page.MainActivity;
import au.com.privonix.AppDriver;

/** Sign up with an e-mail already known, and sign in with Facebook. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {

	@After
	public void noFacebookUser() {
		System.clearProperty("privonix.facebook.user");
	}

	@Test
	public void knownEmailIsOfferedTheLogin() throws Exception {
		AppDriver.start(Splash.class);
		Activity init = AppDriver.follow();
		AppDriver.click(init, "signupBtn");
		Activity signup = AppDriver.follow();
		// An e-mail the server already holds, so saving raises the email_exist prompt.
		AppDriver.type(signup, "email", "demo@privonix.test");
		AppDriver.type(signup, "password", "secret99");
		AppDriver.type(signup, "confirm_password", "secret99");
		AppDriver.click(signup, "save");
		assertEquals(U.getString("email_exist"), LoginTest.answer(DialogInterface.BUTTON_POSITIVE));

		Activity login = AppDriver.follow();
		assertEquals(Login.class, login.getClass());
		// The login screen arrives with that e-mail already filled in.
		assertEquals("demo@privonix.test", ((EditText) login.findViewById(U.getId("email"))).getText().toString());
	}

	@Test
	public void newFacebookUserIsSignedUpAndReachesTheMainScreen() throws Exception {
		// A fresh device id per test keeps this account apart from ones that earlier tests made.
		AppDriver.onDevice("t8-fb-" + System.nanoTime());
		String email = AppDriver.newEmail();
		assertEquals(MainActivity.class, facebookSignIn(email).getClass());

		SObject user = CytelixApp.dbHelper.getUser();
		// FacebookLogin__c holds the profile id, which facebookSignIn builds from "fb" and the
		// e-mail.
		assertEquals("fb" + email, user.getField("FacebookLogin__c"));
		assertEquals(1, new Salesforce().queryeEmail(CytelixApp.getContext(), email));
	}

	@Test
	public void knownFacebookUserGetsItsAccountOnThisDevice() throws Exception {
		AppDriver.onDevice("t8-fb-" + System.nanoTime());
		String email = AppDriver.newEmail();
		// The account is made on the server first, under another device id, so the sign-in meets
		// an account it did not create.
		new Salesforce().signup2(CytelixApp.getContext(), email, "secret99", "t8-other-" + System.nanoTime() + "-PrivoNix", "AU");

		assertEquals(MainActivity.class, facebookSignIn(email).getClass());
		assertFalse(U.isNull(CytelixApp.dbHelper.getUser().getId()));
	}

	@Test
	public void aFacebookAccountsPasswordIsNotMadeFromItsEmail() throws Exception {
		AppDriver.onDevice("t8-fb-" + System.nanoTime());
		String email = AppDriver.newEmail();
		assertEquals(MainActivity.class, facebookSignIn(email).getClass());
		// The stored password must not begin with the e-mail, whatever else it is built from.
		assertFalse(CytelixApp.dbHelper.getUser().getField("Password__c").startsWith(email));
	}

	@Test
	public void aFacebookUserWhoSharesNoEmailIsAskedForOne() throws Exception {
		// This profile has no email field, so sign-in stops to ask for one and the intro screen
		// stays open.
		System.setProperty("privonix.facebook.user", "{\"id\":\"fb" + System.nanoTime() + "\",\"first_name\":\"Fay\",\"last_name\":\"Book\"}");
		AppDriver.start(Splash.class);
		Activity init = AppDriver.follow();
		AppDriver.click(init, "fb_login_button");
		assertEquals(U.getString("please_input") + " '" + U.getString("email") + "'", LoginTest.answer(DialogInterface.BUTTON_POSITIVE));
		assertFalse(init.isFinishing());
	}

	/** The stand-in Facebook user with this e-mail signs in from the intro pages. */
	private static Activity facebookSignIn(String email) {
		// The id and e-mail come from the argument, so each test's profile is unique and its
		// fields can be checked afterwards.
		System.setProperty("privonix.facebook.user", "{\"id\":\"fb" + email + "\",\"first_name\":\"Fay\",\"last_name\":\"Book\","
				+ "\"email\":\"" + email + "\",\"gender\":\"female\",\"birthday\":\"05/17/1990\"}");
		AppDriver.start(Splash.class);
		Activity init = AppDriver.follow();
		AppDriver.click(init, "fb_login_button");
		return AppDriver.follow();
	}
}
