package au.com.cytelix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import au.com.cytelix.common.component.U;
import au.com.cytelix.common.page.MainActivity;
import au.com.privonix.AppDriver;

/** Issue 8: a returning user with no stored e-mail or password sets one and reaches the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ReturnUserTest {

	@Test
	public void returningUserSetsEmailAndPasswordAndReachesTheMainScreen() throws Exception {
		// What an install from before e-mail sign-up left: a customer known by its device only,
		// its Id stored locally, the splash seen.
		AppDriver.onDevice("t8-return-" + System.nanoTime());
		CytelixApp.dbHelper.getUser();
		assertTrue(CytelixApp.uploadCustomer() && CytelixApp.queryCustomer(true));
		assertFalse(U.isNull(CytelixApp.dbHelper.getUser().getId()));
		CytelixApp.dbHelper.saveApp("splash", "1");

		AppDriver.start(Splash.class);
		Activity returning = AppDriver.follow();
		assertEquals(ReturnUser.class, returning.getClass());
		String email = AppDriver.newEmail();
		AppDriver.type(returning, "email", email);
		AppDriver.type(returning, "password", "secret99");
		AppDriver.type(returning, "confirm_password", "secret99");
		AppDriver.click(returning, "save");

		assertEquals(MainActivity.class, AppDriver.follow().getClass());
		assertEquals(0, new Salesforce().login(CytelixApp.getContext(), email, "secret99",
				CytelixApp.dbHelper.getAndroidId(), "0", ""));
	}
}
