/*
 * Tests the sync that runs when the main screen resumes after more than a minute away. Each test
 * takes a signed-up user from OfferCardTest.newUser and makes a change only the device knows,
 * starring card CARD. It then calls awayAMinuteThenResume, which waits for any running sync,
 * resets CytelixApp.lastTime, and pauses and resumes the main activity. Success is read from the
 * server through OfferCardTest.serverField, from the local database, or from the dialogs and
 * intents the app shows.
 */
package au.com.cytelix.common.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import com.sforce.android.soap.partner.sobject.SObject;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.Password;
import au.com.cytelix.common.Salesforce;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.offer.OfferCardTest;
import au.com.privonix.AppDriver;

/** Background sync on resume, the re-login it may ask for, and the new-version dialog. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	static final String CARD = OfferCardTest.CARD;

	@Test
	public void resumingAfterAMinuteSyncsWithTheServer() {
		Activity main = OfferCardTest.newUser();
		Activity card = starTheCard();
		// Finishing the card screen leaves the star only in the local database, for the resume's
		// sync to upload.
		card.finish();

		awayAMinuteThenResume(main);
		// Favourite__c "true" on the server proves the star was uploaded; the checks below show
		// what the same sync brought down.
		AppDriver.waitUntil(() -> "true".equals(OfferCardTest.serverField(CARD, "Favourite__c")));
		assertEquals(CARD, CytelixApp.dbHelper.getApp("PrivoNix_Offer1"));
		assertFalse(CytelixApp.getQRcode("a05000000000001AAA").isEmpty());
		assertTrue(CytelixApp.dbHelper.getMessages(null, true).stream().anyMatch(m -> "Welcome to PrivoNix".equals(m.getField("Title__c"))));
	}

	@Test
	public void aRefusedPasswordIsAskedForAgainAndTheSyncGoesOn() {
		Activity main = OfferCardTest.newUser();
		Activity card = starTheCard();
		// the password is changed on another device
		SObject customer = new SObject();
		customer.setType("Customer__c");
		customer.setId(CytelixApp.dbHelper.getUser().getId());
		customer.setField("Password__c", "changed7");
		assertTrue(new Salesforce().uploadObject(RuntimeEnvironment.getApplication(), "updateObject", customer));

		card.finish();
		CytelixApp.lastLoginTime = 0; // the last login check was more than 10 s ago
		CytelixApp.lastChangePwdTime = 0;
		// the resume checks the user and syncs at once: neither may upload the refused password
		awayAMinuteThenResume(main);
		// The resume must open the Password screen because the server refuses the stored password.
		Activity password = AppDriver.follow();
		assertEquals(Password.class, password.getClass());

		AppDriver.type(password, "password", "secret99");
		AppDriver.click(password, "save");
		// The old password is refused against the server's new one, and the screen stays open for
		// another try.
		OfferCardTest.seeAlert(U.getString("incorrect_password"));
		AppDriver.type(password, "password", "changed7");
		AppDriver.click(password, "save");
		// The test builds activities itself, so Password's result is handed to main by hand,
		// letting main carry on with the sync.
		AppDriver.returnResult(password, main);
		assertEquals("changed7", CytelixApp.dbHelper.getUser().getField("Password__c"));
		// The starred card still reaches the server, so the sync went on after the new password
		// was accepted.
		AppDriver.waitUntil(() -> "true".equals(OfferCardTest.serverField(CARD, "Favourite__c")));
	}

	@Test
	public void aNewerVersionOnTheServerOffersTheUpdate() {
		Application app = RuntimeEnvironment.getApplication();
		// this device runs 0.9; the server's config names 1.0
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
		Activity main = OfferCardTest.newUser();
		awayAMinuteThenResume(main);

		// A one-element array lets the lambda hand the found dialog out.
		AlertDialog[] update = new AlertDialog[1];
		AppDriver.waitUntil(() -> {
			// Searches every dialog shown so far rather than only the latest, since others may
			// open after the update dialog; the last showing match wins.
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.isShowing() && d instanceof AlertDialog && U.getString("new_version").equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
					update[0] = (AlertDialog) d;
				}
			}
			return update[0] != null;
		});
		update[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.waitUntil(() -> {
			Intent next = shadowOf(app).getNextStartedActivity();
			return next != null && ("market://details?id=" + app.getPackageName()).equals(next.getDataString());
		});
	}

	/** Opens the card and stars it: a change on this device that only a sync uploads. */
	private static Activity starTheCard() {
		Activity card = AppDriver.openOffer(CARD);
		// Waiting for the user Id and for both sync flags to clear before tapping keeps the star
		// from landing while the first sync still runs.
		AppDriver.waitUntil(() -> !U.isNull(CytelixApp.dbHelper.getUser().getId()) && !AppDriver.syncing() && !CytelixApp.isUpdateingDb());
		AppDriver.click(card, "title_right_btn");
		return card;
	}

	/** The user leaves the app for more than a minute, then comes back to the main screen. */
	private static void awayAMinuteThenResume(Activity main) {
		// Waiting first means the sync checked afterwards is the one this resume starts, not one
		// still running from before.
		AppDriver.waitUntil(() -> !AppDriver.syncing() && !CytelixApp.isUpdateingDb());
		// Zero puts the last recorded time far in the past, so the resume counts as a return after
		// more than a minute.
		CytelixApp.lastTime = 0;
		Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
		// Pause then resume through Instrumentation runs the activity's own onPause and onResume,
		// the path a real return takes.
		instrumentation.callActivityOnPause(main);
		instrumentation.callActivityOnResume(main);
	}
}
