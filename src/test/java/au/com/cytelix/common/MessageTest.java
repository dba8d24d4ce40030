/*
 * Drives the message screens on a fresh sign-up. signUpWithMessages returns only after a sync has
 * brought the welcome message and the card's participation. openList and openFirst then walk from
 * the main screen's more menu into the list and its first message, and stamped reads the card's
 * stamp count before and after. Local results are read through CytelixApp.dbHelper. Server results
 * are read through serverMessage after a sync_data run, polled with waitUntil because the sync
 * finishes off the test's thread.
 */
package au.com.cytelix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import au.com.cytelix.common.component.U;
import au.com.privonix.AppDriver;

import com.sforce.android.soap.partner.sobject.SObject;

/** Messages: the server's messages listed, read (stamps applied, status reported), trashed, offer opened. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	/**
	 * Offer id of the participation whose NumStamped__c counts the stamps that reading a message
	 * adds; stamped would fail on null if it were missing, so signUpWithMessages waits for it.
	 */
	private static final String CARD = "a01000000000002AAA";

	@Test
	public void readingAMessageAddsItsStampReportsItReadAndItsOfferOpensTheCardTab() throws Exception {
		Activity main = signUpWithMessages();
		// Taken before the message opens, so the check below proves exactly one stamp came from
		// reading it.
		int stamped = stamped();
		MessageList list = openList(main);
		assertEquals("Welcome to PrivoNix", ((SObject) list.getListAdapter().getItem(0)).getField("Title__c"));
		Activity view = openFirst(list);
		assertEquals("Welcome to PrivoNix", ((TextView) view.findViewById(U.getId("message_title"))).getText().toString());
		assertEquals(stamped + 1, stamped());
		assertEquals("1", CytelixApp.dbHelper.getMessages(null, false).get(0).getField("Status__c"));

		AppDriver.click(view, "offer_button");
		assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
		// The list opened the message view for a result; passing the view's OK result and intent
		// back makes the list finish and the main screen's pager move to tab 0.
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				shadowOf(view).getResultIntent());
		assertTrue(list.isFinishing());
		assertEquals(0, ((ViewPager) main.findViewById(U.getId("pager"))).getCurrentItem());

		AppDriver.more(main, "sync_data");
		// The read status reaches the server only through this sync, so the test polls until the
		// server's copy shows "1".
		AppDriver.waitUntil(() -> "1".equals(serverMessage().getField("Status__c")));
	}

	@Test
	public void trashDeletesTheMessageHereAndOnTheServer() throws Exception {
		Activity main = signUpWithMessages();
		Activity view = openFirst(openList(main));
		AppDriver.click(view, "trash");
		assertTrue(view.isFinishing());
		assertEquals(0, CytelixApp.dbHelper.getMessages(null, false).size());

		AppDriver.more(main, "sync_data");
		// serverMessage turns null once the server no longer lists the message, so this waits for
		// the deletion to be synced.
		AppDriver.waitUntil(() -> serverMessage() == null);
	}

	@Test
	public void steppingToAnotherMessageAndBackAddsTheStampOnce() throws Exception {
		Activity main = signUpWithMessages();
		SObject older = new SObject();
		// nanoTime keeps the id unique, so this saves a second row beside the welcome message.
		older.setId("a0b-older-" + System.nanoTime());
		for (String field : new String[] {"Customer__c", "Message__c", "Offer__c", "QRCode__c", "Title__c"})
			older.setField(field, "");
		CytelixApp.dbHelper.saveMessage(older);
		int stamped = stamped();
		Activity view = openFirst(openList(main));
		// The arrows move to the other message and back, as the title check confirms; visiting the
		// welcome message twice must still stamp only once.
		AppDriver.click(view, "arrow_down");
		AppDriver.click(view, "arrow_up");
		assertEquals("Welcome to PrivoNix", ((TextView) view.findViewById(U.getId("message_title"))).getText().toString());
		assertEquals(stamped + 1, stamped());
	}

	/** A new user; once the app knows the user's id, the user's sync brings the server's welcome message. */
	private static Activity signUpWithMessages() {
		Activity main = AppDriver.signUp(AppDriver.newEmail(), "secret99");
		// The next sync needs the user's server id, and waiting for the sign-up sync to end makes
		// the one started next a run of its own.
		AppDriver.waitUntil(() -> !U.isNull(CytelixApp.dbHelper.getUser().getId()) && !AppDriver.syncing());
		AppDriver.more(main, "sync_data");
		AppDriver.waitUntil(() -> CytelixApp.dbHelper.getMessages(null, false).size() > 0
				&& CytelixApp.getParticipatingUser(CARD) != null);
		// Returning only after that sync ends keeps the tests' counts and reads from racing it.
		AppDriver.waitUntil(() -> !AppDriver.syncing());
		return main;
	}

	private static MessageList openList(Activity main) {
		AppDriver.more(main, "message");
		return (MessageList) AppDriver.follow();
	}

	private static Activity openFirst(MessageList list) {
		ListView rows = list.getListView();
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		return AppDriver.follow();
	}

	private static int stamped() {
		return U.getInt(CytelixApp.getParticipatingUser(CARD).getField("NumStamped__c"));
	}

	/** The user's message as the server holds it (getMessageXml leaves out deleted ones), or null. */
	private static SObject serverMessage() {
		ArrayList<SObject> rows = new Salesforce().queryObject(CytelixApp.getContext(), "getMessageXml",
				CytelixApp.dbHelper.getUser().getId()).getRecords();
		return rows.isEmpty() ? null : rows.get(0);
	}
}
