/*
 * Checks the two ways out of the start: a new user's Splash leads to the intro pages, and an
 * e-mail sign-up lands on the main screen.
 */
package au.com.cytelix.common;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import au.com.cytelix.common.page.MainActivity;
import au.com.privonix.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void newUserGoesFromSplashToTheIntroPages() throws Exception {
		AppDriver.start(Splash.class);
		Activity next = AppDriver.follow();
		assertEquals(Init2.class, next.getClass());
	}

	@Test
	public void signUpWithEmailReachesTheMainScreen() throws Exception {
		Activity main = AppDriver.signUp(AppDriver.newEmail(), "secret99");
		assertEquals(MainActivity.class, main.getClass());
		// These four action bar tabs are the ones StampCardTest reaches by index.
		assertEquals(4, main.getActionBar().getTabCount());
	}
}
