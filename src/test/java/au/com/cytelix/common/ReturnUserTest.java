/*
 * Recreates a returning customer and drives the ReturnUser screen. returningUser registers a
 * customer with the server by device id alone, stores its Id and the seen splash flag, and then
 * starts Splash. One test completes the account with new credentials and confirms them by a server
 * login. The other enters an e-mail that an account made on another device already holds, then
 * follows the prompts into that account.
 */
package au.com.cytelix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import au.com.cytelix.common.component.U;
import au.com.cytelix.common.page.MainActivity;
import au.com.privonix.AppDriver;

/**
 * A returning user with no stored e-mail or password sets one and reaches the main screen,
 * or logs in to the account that already holds the e-mail.
 */
@RunWith(RobolectricTestRunner.class)
public class ReturnUserTest {

	@Test
	public void returningUserSetsEmailAndPasswordAndReachesTheMainScreen() throws Exception {
		Activity returning = returningUser();
		String email = AppDriver.newEmail();
		AppDriver.type(returning, "email", email);
		AppDriver.type(returning, "password", "secret99");
		AppDriver.type(returning, "confirm_password", "secret99");
		AppDriver.click(returning, "save");

		assertEquals(MainActivity.class, AppDriver.follow().getClass());
		// The server must accept the new e-mail and password for this device's id; login is
		// expected to return 0.
		assertEquals(0, new Salesforce().login(CytelixApp.getContext(), email, "secret99",
				CytelixApp.dbHelper.getAndroidId(), "0", ""));
	}

	@Test
	public void anEmailThatAnotherAccountHoldsLogsInToThatAccountHere() throws Exception {
		String email = AppDriver.newEmail();
		// This account is signed up under a different device id, which the udid_no_match prompt
		// below depends on.
		LoginTest.signUpOn(email, "t8-other-" + System.nanoTime() + "-PrivoNix");
		Activity returning = returningUser();
		AppDriver.type(returning, "email", email);
		AppDriver.click(returning, "save");
		assertEquals(U.getString("email_exist"), LoginTest.answer(DialogInterface.BUTTON_POSITIVE));

		Activity login = AppDriver.follow();
		assertEquals(Login.class, login.getClass());
		AppDriver.type(login, "password", "secret99");
		AppDriver.click(login, "save");
		// Accepting the device-mismatch prompt lets the login finish on the main screen, and the
		// local user becomes the existing account.
		assertEquals(U.getString("udid_no_match"), LoginTest.answer(DialogInterface.BUTTON_POSITIVE));
		assertEquals(MainActivity.class, AppDriver.follow().getClass());
		assertEquals(email, CytelixApp.dbHelper.getUser().getField("Email__c"));
	}

	/**
	 * What an install from before e-mail sign-up left: a customer known by its device only, its Id
	 * stored locally, the splash seen. Returns the screen that the start opens for it.
	 */
	private static Activity returningUser() {
		AppDriver.onDevice("t8-return-" + System.nanoTime());
		CytelixApp.dbHelper.getUser();
		// Both calls must return true before going on, since the screen under test needs a
		// customer Id stored here.
		assertTrue(CytelixApp.uploadCustomer() && CytelixApp.queryCustomer(true));
		assertFalse(U.isNull(CytelixApp.dbHelper.getUser().getId()));
		// With the splash marked seen, Splash sends this customer to ReturnUser instead of the
		// intro pages.
		CytelixApp.dbHelper.saveApp("splash", "1");

		AppDriver.start(Splash.class);
		Activity returning = AppDriver.follow();
		assertEquals(ReturnUser.class, returning.getClass());
		return returning;
	}
}
