/*
 * Exercises the offer card screens (stamp cards, points cards, the offer menu and the keypad) as a
 * new user on a device of its own. A scan is simulated by AppDriver.cameraSees, after which the
 * scanner's result goes back to the screen that opened it. Alerts are awaited and dismissed by
 * seeAlert. Local effects are read from the app's participation rows, and serverField asks the
 * server for the same fields so a test can wait until a change has been uploaded. newUser, scan,
 * seeAlert and serverField are also called from other test classes.
 */
package au.com.cytelix.common.offer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.sforce.android.soap.partner.sobject.SObject;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.MyWebView;
import au.com.cytelix.common.Salesforce;
import au.com.cytelix.common.component.KeyboardView;
import au.com.cytelix.common.component.U;
import au.com.privonix.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class OfferCardTest {

	/**
	 * Offer id of the stamp card, which SettingTest also opens.
	 */
	public static final String CARD = "a01000000000002AAA";
	/**
	 * Offer id of a points offer the user has not joined, so it first opens as a preview.
	 */
	static final String POINTS = "a01000000000006AAA";
	/**
	 * The code text the stamp card accepts for both stamping and redeeming.
	 */
	static final String CARD_CODE = "http://getpointpal.com/verify/media-a05000000000001AAA";

	/** The phone is on vibrate, so a scan does not beep (the host has no media player for it). */
	@Before
	public void vibrateOnly() {
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
	}

	@Test
	public void stampsAFullCardWithTheScannerAndRedeemsIt() throws Exception {
		newUser();
		Activity card = AppDriver.openOffer(CARD);
		assertEquals(OfferCardDetail.class, card.getClass());
		AdapterView<?> grid = (AdapterView<?>) card.findViewById(U.getId("offerIconGrid"));
		// The grid gets its click listener only after the offer has loaded; a click before that
		// would do nothing.
		AppDriver.waitUntil(() -> grid.getOnItemClickListener() != null);

		// a code of another offer is refused by the server
		grid.performItemClick(null, 0, 0);
		// One cell is chosen and stamp is pressed, but the scanned code belongs to another offer,
		// so nothing is stamped.
		AppDriver.click(card, "offerStampBtn");
		scan(card, "http://getpointpal.com/verify/media-a05000000000006AAA");
		seeAlert(U.getString("invalid_qrcode_11"));

		// Choosing six cells fills the card: after the survey, the stamp count is back to 0 and
		// one redemption is due.
		for (int i = 0; i < 6; i++) {
			grid.performItemClick(null, i, 0);
		}
		AppDriver.click(card, "offerStampBtn");
		scan(card, CARD_CODE);
		// A full card opens a survey, and the participation is checked only after its first item
		// is chosen.
		AlertDialog survey = AppDriver.dialog();
		assertEquals("Where did you buy this magazine?", shadowOf(survey).getTitle().toString());
		shadowOf(survey).clickOnItem(0);
		SObject part = CytelixApp.getParticipatingUser(CARD);
		assertEquals("0", part.getField("NumStamped__c"));
		assertEquals("1", part.getField("NumToBeRedeemed__c"));
		assertEquals(View.VISIBLE, card.findViewById(U.getId("offerRedeemBtn")).getVisibility());
		// the stamps reach the server, and the card row gets its server Id, before the redeem
		AppDriver.waitUntil(() -> "1".equals(serverField(CARD, "NumToBeRedeemed__c")) && !U.isNull(CytelixApp.getParticipatingUser(CARD).getId()));

		// Redeem takes the same code; success clears the due redemption and counts one redeemed,
		// first locally and then on the server.
		AppDriver.click(card, "offerRedeemBtn");
		scan(card, CARD_CODE);
		seeAlert("Enjoy your free magazine!");
		part = CytelixApp.getParticipatingUser(CARD);
		assertEquals("0", part.getField("NumToBeRedeemed__c"));
		assertEquals("1", part.getField("NumRedeemedSoFar__c"));
		AppDriver.waitUntil(() -> "1".equals(serverField(CARD, "NumRedeemedSoFar__c")));
	}

	@Test
	public void previewAddsAnOfferToTheWalletAndTheKeypadTopsUpPoints() throws Exception {
		newUser();
		Activity preview = AppDriver.openOffer(POINTS);
		// A points offer the user has not joined opens as OfferReward, the preview, not the card
		// screen.
		assertEquals(OfferReward.class, preview.getClass());
		AdapterView<?> menu = (AdapterView<?>) preview.findViewById(U.getId("offer_menu"));
		AppDriver.waitUntil(() -> menu.getOnItemClickListener() != null);
		menu.performItemClick(null, 1, 0); // add_to_wallet, under the list header
		// Adding to the wallet finishes the preview; its result goes to the main tab, which opens
		// the card screen.
		AppDriver.returnResult(preview, CytelixApp.getMainTab());
		Activity card = AppDriver.follow();
		assertEquals(OfferCardDetail.class, card.getClass());
		TextView balance = (TextView) card.findViewById(U.getId("offer_point"));
		// A new points card starts with a balance of 0.
		AppDriver.waitUntil(() -> "0".equals(balance.getText().toString()));

		// The keypad amount is the purchase the scanned code confirms, so the balance goes from 0
		// to 5.
		keypad(card, "5");
		scan(card, "http://getpointpal.com/verify/media-a05000000000010AAA");
		seeAlert(U.getString("purchase_completed"));
		assertEquals("5", balance.getText().toString());
		AppDriver.waitUntil(() -> "5".equals(serverField(POINTS, "NumStamped__c")));

		// over the local stamp limit (15 a period) the limit dialog asks to sync first; its OK syncs
		// behind a progress dialog, off the UI thread, and then opens the scanner
		keypad(card, "16");
		AlertDialog limit = AppDriver.dialog();
		assertEquals(U.getString("validate_limition"), shadowOf(limit).getMessage().toString());
		limit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "OK"
		// Running one task at a time, and stopping once the dialog is gone, leaves the progress
		// dialog still showing for the check that follows.
		while (limit.isShowing()) {
			shadowOf(Looper.getMainLooper()).runOneTask(); // the click, then the dialog's dismissal
		}
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
		// The scanner opens after the sync, so its intent is the next one started.
		assertEquals(Stamp.class.getName(), AppDriver.nextIntent().getComponent().getClassName());
	}

	@Test
	public void aStampedCellCannotBeSelectedAgain() throws Exception {
		newUser();
		Activity card = AppDriver.openOffer(CARD);
		AdapterView<?> grid = (AdapterView<?>) card.findViewById(U.getId("offerIconGrid"));
		AppDriver.waitUntil(() -> grid.getOnItemClickListener() != null);
		grid.performItemClick(null, 0, 0);
		AppDriver.click(card, "offerStampBtn");
		scan(card, CARD_CODE);
		shadowOf(AppDriver.dialog()).clickOnItem(0); // the survey
		assertEquals("1", CytelixApp.getParticipatingUser(CARD).getField("NumStamped__c"));

		grid.performItemClick(null, 0, 0); // the stamped cell
		AppDriver.click(card, "offerStampBtn");
		// Pressing stamp with only the stamped cell chosen counts as no selection, so the
		// select-purchase alert shows.
		seeAlert(U.getString("select_purchase"));
	}

	@Test
	public void anOfferThatFailsToLoadClosesItsScreenWithoutACrash() throws Exception {
		newUser();
		// watchServer records what the app's threads throw until release hands the list back;
		// release is in finally so the watch ends even when a step fails.
		AppDriver.Server server = AppDriver.watchServer(false); // notes what the app's threads throw
		List<Throwable> crashes;
		try {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), OfferCardDetail.class);
			intent.putExtra("offerId", "a01000000000999AAA"); // no such offer on the server
			Activity card = AppDriver.open(intent);
			// A failed load shows the no-connection alert and then closes the screen.
			seeAlert(U.getString("no_connection"));
			AppDriver.waitUntil(card::isFinishing);
			Thread.sleep(500); // the load's thread has ended
		} finally {
			crashes = server.release();
		}
		// Comparing against "[]" as a string puts any recorded crash into the failure message.
		assertEquals("[]", crashes.toString());
	}

	@Test
	public void cardMenuOpensTheWebsiteTogglesTheStarAndRemovesTheCard() throws Exception {
		newUser();
		Activity card = AppDriver.openOffer(CARD);
		AdapterView<?> menu = (AdapterView<?>) card.findViewById(U.getId("offer_menu"));
		AppDriver.waitUntil(() -> menu.getOnItemClickListener() != null);

		menu.performItemClick(null, 1, 0); // website
		Intent web = shadowOf(card).getNextStartedActivity();
		assertEquals(MyWebView.class.getName(), web.getComponent().getClassName());
		assertEquals("http://localhost:8765/offer/privonix", web.getStringExtra("urls"));

		// Each tap on the star flips Favourite__c in the local participation row.
		AppDriver.click(card, "title_right_btn");
		assertEquals("true", CytelixApp.getParticipatingUser(CARD).getField("Favourite__c"));
		AppDriver.click(card, "title_right_btn");
		assertEquals("false", CytelixApp.getParticipatingUser(CARD).getField("Favourite__c"));

		menu.performItemClick(null, 2, 0); // remove
		AlertDialog confirm = AppDriver.dialog();
		assertEquals(U.getString("delete_confirm"), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.waitUntil(card::isFinishing);
		// Removing finishes the card with RESULT_CANCELED and marks the row Deleted__c; the row
		// stays in the local store, where getParticipatingUsersAll still finds it.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(card).getResultCode());
		assertEquals("true", CytelixApp.dbHelper.getParticipatingUsersAll(CARD, null).get(0).getField("Deleted__c"));
	}

	/** A Prepaid2 card opens the keypad in decimal mode; an amount comes back in hundredths. */
	@Test
	public void decimalKeypadGivesTheAmountInHundredths() {
		// The type extra selects decimal mode, and the keypad is started on its own without a
		// card; "0.29" comes back as 0.29 × 100 = "29".
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), KeyboardView.class).putExtra("type", "decimal");
		Activity keys = AppDriver.start(KeyboardView.class, intent);
		AppDriver.type(keys, "edit_text", "0.29");
		AppDriver.click(keys, "doneButton");
		assertEquals("29", shadowOf(keys).getResultIntent().getStringExtra("input"));
	}

	/** A new user signs up with e-mail on a device of its own and lands on the main screen. */
	public static Activity newUser() {
		// The clock makes the device id different on each call, so the new user shares its device
		// with no earlier test.
		AppDriver.onDevice("t11-" + System.nanoTime());
		return AppDriver.signUp(AppDriver.newEmail(), "secret99");
	}

	/** Types an amount on the keypad the stamp button opens and hands it back to the card. */
	private static void keypad(Activity card, String amount) {
		// Stamp on a points card opens the keypad; the typed amount goes back to the card, which
		// then opens the scanner or the limit dialog.
		AppDriver.click(card, "offerStampBtn");
		Activity keys = AppDriver.follow();
		assertEquals(KeyboardView.class, keys.getClass());
		AppDriver.type(keys, "edit_text", amount);
		AppDriver.click(keys, "doneButton");
		AppDriver.returnResult(keys, card);
	}

	/** The stand-in camera sees a QR code of text; the scanner the screen opened reads it and returns. */
	static void scan(Activity screen, String text) throws Exception {
		// The scanner is the next activity started after the camera is set; its result, the code
		// it read, goes back to the screen that opened it.
		AppDriver.cameraSees(text);
		Activity scanner = AppDriver.follow();
		assertEquals(Stamp.class, scanner.getClass());
		AppDriver.returnResult(scanner, screen);
	}

	/** Waits until an alert with this message shows. */
	public static void seeAlert(String message) {
		// Polls the shown dialogs and dismisses the first matching alert so it does not stay on
		// top for later steps; String.valueOf lets a dialog with no message be compared without a
		// null check.
		AppDriver.waitUntil(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
					d.dismiss();
					return true;
				}
			}
			return false;
		});
	}

	/** A field of this user's participation in the offer as the server holds it (null when there is none). */
	public static String serverField(String offerId, String field) {
		String userId = CytelixApp.dbHelper.getUser().getId();
		// Without a server id the user has no rows on the server yet.
		if (U.isNull(userId)) {
			return null;
		}
		// The query returns all of the user's participation rows, and the first row for this offer
		// is the one read.
		for (SObject row : new Salesforce().queryObject(RuntimeEnvironment.getApplication(), "getParticipatingUser", userId).getRecords()) {
			if (offerId.equals(row.getField("Offer__c"))) {
				return row.getField(field);
			}
		}
		return null;
	}
}
