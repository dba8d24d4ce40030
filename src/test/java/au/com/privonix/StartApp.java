/*
 * Walks a new user from the launcher through sign-up to the main screen, saving a screenshot of
 * each step with AppDriver.shot. It asserts nothing, so it fails only when a screen does not open
 * or a click finds no handler. Native graphics mode makes draw produce real pixels for the PNGs.
 */
package au.com.privonix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): Robolectric launches the manifest's launcher as the user's tap on the icon
 * does, then walks a new user through the first run, saving a PNG of each screen under target/screens.
 * Run it with the back-end stand-in up: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The launcher activity's intent comes from the package manager, as when the icon is
		// tapped, and AppDriver.open builds the activity from it.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity splash = AppDriver.open(launch);
		AppDriver.shot(splash, "1-splash");
		Activity init = AppDriver.follow();
		AppDriver.shot(init, "2-intro");
		AppDriver.click(init, "signupBtn");
		Activity signup = AppDriver.follow();
		AppDriver.shot(signup, "3-signup");
		String password = "secret99";
		AppDriver.type(signup, "email", AppDriver.newEmail());
		AppDriver.type(signup, "password", password);
		AppDriver.type(signup, "confirm_password", password);
		AppDriver.click(signup, "save");
		Activity main = AppDriver.follow();
		// Each ActionBar tab is selected in turn and shot after the looper has run one second of
		// clock time, so work posted with a delay is drawn; file names carry the tab index from 0.
		for (int tab = 0; tab < main.getActionBar().getTabCount(); tab++) {
			main.getActionBar().selectTab(main.getActionBar().getTabAt(tab));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			AppDriver.shot(main, "4-main-tab" + tab);
		}
	}
}
