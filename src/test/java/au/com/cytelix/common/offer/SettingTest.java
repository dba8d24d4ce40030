/*
 * Checks the options menu of the main and offer screens against both the local store and the
 * server. Each test signs up a new user through OfferCardTest.newUser, waits for syncing to stop,
 * and clicks a menu item by id through Robolectric's shadow. It then polls the server until the
 * change shows there.
 */
package au.com.cytelix.common.offer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sforce.android.soap.partner.sobject.SObject;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.MessageList;
import au.com.cytelix.common.Salesforce;
import au.com.cytelix.common.Setting;
import au.com.cytelix.common.component.U;
import au.com.privonix.AppDriver;

/** The options menu of the main and offer screens: Setting (120), Sync (102) and Messages (121). */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	@Test
	public void settingsAreSavedUploadedAndSynced() {
		Activity main = OfferCardTest.newUser();
		// the sign-up sync is over and the user's server id is known before Setting reads the user
		// (the extra is uploaded only with it)
		AppDriver.waitUntil(() -> !U.isNull(CytelixApp.dbHelper.getUser().getId()) && !AppDriver.syncing() && !CytelixApp.isUpdateingDb());
		// clickMenuItem returns true only if the item was handled, and the Setting screen is the
		// next activity started.
		assertTrue(shadowOf(main).clickMenuItem(120));
		Activity setting = AppDriver.follow();
		assertEquals(Setting.class, setting.getClass());

		((Spinner) setting.findViewById(U.getId("search_radius"))).setSelection(1);
		ToggleButton beacons = (ToggleButton) setting.findViewById(U.getId("enable_ibeacon"));
		// Beacons start enabled, so one click turns them off, which is saved as "no".
		assertTrue(beacons.isChecked());
		beacons.performClick();
		AppDriver.click(setting, "save");
		// Save writes locally and finishes the screen at once; the upload comes later, which is
		// why the server is polled.
		assertTrue(setting.isFinishing());

		assertEquals("5000", CytelixApp.dbHelper.getUser().getField("Search_radius__c"));
		assertEquals("no", CytelixApp.dbHelper.getCustExtra("EnableBeacon").getField("Field1__c"));
		Salesforce server = new Salesforce();
		AppDriver.waitUntil(() -> {
			// The customer is found by this device's Android id and its extras by the customer's
			// id; the wait ends only when both the EnableBeacon extra and the radius have reached
			// the server.
			SObject customer = server.queryCustomer(RuntimeEnvironment.getApplication(), "getCustomer", CytelixApp.dbHelper.getAndroidId()).getRecords().get(0);
			for (SObject extra : server.queryExtra(RuntimeEnvironment.getApplication(), customer.getId()).getRecords()) {
				if ("EnableBeacon".equals(extra.getField("IDX__c"))) {
					return "no".equals(extra.getField("Field1__c")) && "5000".equals(customer.getField("Search_radius__c"));
				}
			}
			return false;
		});
	}

	@Test
	public void menuSyncUploadsTheStarredCardAndMessagesOpenTheInbox() {
		OfferCardTest.newUser();
		Activity card = AppDriver.openOffer(OfferCardTest.CARD);
		AppDriver.waitUntil(() -> !U.isNull(CytelixApp.dbHelper.getUser().getId()) && !AppDriver.syncing());
		// Stars the card locally; the menu sync is what carries Favourite__c to the server.
		AppDriver.click(card, "title_right_btn");

		assertTrue(shadowOf(card).clickMenuItem(102));
		AppDriver.waitUntil(() -> "true".equals(OfferCardTest.serverField(OfferCardTest.CARD, "Favourite__c")));

		assertTrue(shadowOf(card).clickMenuItem(121));
		assertEquals(MessageList.class, AppDriver.follow().getClass());
	}
}
