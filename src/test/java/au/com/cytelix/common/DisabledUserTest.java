/*
 * A Robolectric test that drives the app's screens through AppDriver. It logs in with an account
 * the server has disabled, then starts Splash again, which must show the disabled-account alert.
 * Pressing the alert's negative button must start an intent that wraps a send-mail intent, with
 * its address and subject taken from the app's strings.
 */
package au.com.cytelix.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import au.com.cytelix.common.component.U;
import au.com.cytelix.common.page.MainActivity;
import au.com.privonix.AppDriver;

/** A user disabled on the server (seed disabled@privonix.test) is stopped at Splash. */
@RunWith(RobolectricTestRunner.class)
public class DisabledUserTest {

	@Test
	public void disabledUserGetsTheAlertAtSplashAndCanContactUs() throws Exception {
		AppDriver.onDevice("disabled-device");
		Activity login = LoginTest.openLogin();
		AppDriver.type(login, "email", "disabled@privonix.test");
		AppDriver.type(login, "password", "secret1");
		AppDriver.click(login, "save");
		// The login itself succeeds and reaches MainActivity; the disabled state is acted on only
		// at the next start of Splash.
		assertEquals(MainActivity.class.getName(), AppDriver.nextIntent().getComponent().getClassName());

		// the next start of the app
		AppDriver.start(Splash.class);
		assertEquals(U.getString("cust_disabled"), LoginTest.answer(DialogInterface.BUTTON_NEGATIVE));
		// The started intent carries the mail intent in EXTRA_INTENT, which is how a chooser wraps
		// its target.
		Intent mail = AppDriver.nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { U.getString("hawk_email") }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(U.getString("hawk_subject"), mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

}
