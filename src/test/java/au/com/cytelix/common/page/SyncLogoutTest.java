/*
 * Tests the Sync and Logout rows of the More tab. Each test signs a new user up and waits for the
 * first sync to end. It then changes the stamp count of card CARD on the device only with
 * stampLocally, so the server copy, read back by serverStamps, shows whether an upload happened.
 * offline swaps the JVM's default ProxySelector so that every HTTP request fails, and puts the
 * previous one back afterwards; watchServer holds background requests so a test can leave the
 * screen mid-sync.
 */
package au.com.cytelix.common.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.Init2;
import au.com.cytelix.common.Salesforce;
import au.com.cytelix.common.component.U;
import au.com.privonix.AppDriver;

import com.sforce.android.soap.partner.sobject.SObject;

/** Sync data and log out from the More tab, online and without a network. */
@RunWith(RobolectricTestRunner.class)
public class SyncLogoutTest {

	/**
	 * The Offer__c of a participation record the new user already has after sign-up; stampLocally
	 * asserts that it exists.
	 */
	private static final String CARD = "a01000000000002AAA";

	@Test
	public void syncUploadsLocalChangesAndBringsTheServersMessages() throws Exception {
		Activity main = signedIn();
		String customer = CytelixApp.dbHelper.getUser().getId();
		stampLocally("3");
		AppDriver.more(main, "sync_data");
		// Both conditions are needed: the upload shows in the server's stamp count and the
		// download in the local messages, and neither order is assumed.
		AppDriver.waitUntil(() -> "3".equals(serverStamps(customer)) && !CytelixApp.dbHelper.getMessages(null, false).isEmpty());
		// Messages are read with (null, false); the first one must be the server's welcome
		// message.
		assertEquals("Welcome to PrivoNix", CytelixApp.dbHelper.getMessages(null, false).get(0).getField("Title__c"));
	}

	@Test
	public void withoutANetworkSyncSaysNoConnection() throws Exception {
		Activity main = signedIn();
		offline(() -> {
			AppDriver.more(main, "sync_data");
			// The dialog is asserted inside offline so the failing proxy is still in place while
			// the sync tries to connect.
			assertEquals(U.getString("no_connection"), shadowOf(AppDriver.dialog()).getMessage().toString());
		});
	}

	@Test
	public void logoutUploadsEverythingWipesTheDataAndGoesBackToTheIntro() throws Exception {
		Activity main = signedIn();
		String customer = CytelixApp.dbHelper.getUser().getId();
		stampLocally("4");
		AppDriver.more(main, "logout");
		// nextIntent consumes the intent, so this is the first screen the logout starts.
		Intent next = AppDriver.nextIntent();
		assertEquals(Init2.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
		// No wait is used here: by the time the logout has started the next screen, stamp count 4
		// must already be on the server.
		assertEquals("4", serverStamps(customer));
		// Both nulls show that the local user and the card's participation record were deleted.
		assertNull(CytelixApp.dbHelper.getUserObj());
		assertNull(CytelixApp.getParticipatingUser(CARD));
	}

	@Test
	public void aFailedUploadKeepsTheUserLoggedInWithTheData() throws Exception {
		String email = AppDriver.newEmail();
		// Signs up directly instead of through signedIn, to keep the e-mail for the check below.
		Activity main = AppDriver.signUp(email, "secret99");
		settle();
		stampLocally("5");
		offline(() -> {
			AppDriver.more(main, "logout");
			// The save_logout message means the logout could not upload the local changes.
			assertEquals(U.getString("save_logout"), shadowOf(AppDriver.dialog()).getMessage().toString());
		});
		// The logout stopped before wiping: the main screen stays, and the user and the unsent
		// stamp count "5" are still in the local database.
		assertFalse(main.isFinishing());
		assertEquals(email, CytelixApp.dbHelper.getUserObj().getField("Email__c"));
		assertEquals("5", CytelixApp.getParticipatingUser(CARD).getField("NumStamped__c"));
	}

	@Test
	public void leavingTheMainScreenWhileItSyncsEndsTheSyncQuietly() throws Exception {
		Activity main = signedIn();
		// Installed before the tap so the sync's first request is already caught; true makes
		// background requests wait until release.
		AppDriver.Server server = AppDriver.watchServer(true);
		AppDriver.more(main, "sync_data");
		// Returns once a request made from MoreView code (or one of its inner classes) is held, so
		// the sync is known to be in flight when the screen goes.
		server.holding(MoreView.class);
		AppDriver.leave(main);
		// release lets the held request finish after the activity is destroyed; an empty list
		// means no app thread threw an uncaught exception meanwhile.
		assertEquals(List.of(), server.release());
	}

	private static Activity signedIn() {
		Activity main = AppDriver.signUp(AppDriver.newEmail(), "secret99");
		settle();
		return main;
	}

	/** Waits until the app's first sync after sign-up has given it its customer Id and ended. */
	private static void settle() {
		// Waiting for the sync to end as well as for the Id keeps the first sync from overlapping
		// the local changes the tests make next.
		AppDriver.waitUntil(() -> !U.isNull(CytelixApp.dbHelper.getUser().getId()) && !syncing());
	}

	/** Whether the app's full sync (updateDBProc's background part) is still running. */
	private static boolean syncing() {
		try {
			// Reads CytelixApp's private static field isUpdate by reflection; a renamed or retyped
			// field fails the test with AssertionError instead of reporting false.
			java.lang.reflect.Field running = CytelixApp.class.getDeclaredField("isUpdate");
			running.setAccessible(true);
			return ((java.util.concurrent.atomic.AtomicBoolean) running.get(null)).get();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The card's stamp count changed on this device only, as after a scan made offline. */
	private static void stampLocally(String stamps) {
		SObject card = CytelixApp.getParticipatingUser(CARD);
		assertNotNull(card);
		card.setField("NumStamped__c", stamps);
		// The change is written to the device's database only; nothing is sent until a sync or
		// logout.
		CytelixApp.saveParticipating(card);
	}

	private static String serverStamps(String customer) {
		// Looks through this customer's participation records on the server for the one on CARD;
		// null when there is none, which keeps waitUntil waiting and makes assertEquals fail.
		for (SObject p : new Salesforce().queryObject(RuntimeEnvironment.getApplication(), "getParticipatingUser", customer).getRecords()) {
			if (CARD.equals(p.getField("Offer__c"))) {
				return p.getField("NumStamped__c");
			}
		}
		return null;
	}

	/** Runs step with every HTTP connection of this JVM failing, as with no network. */
	private static void offline(Runnable step) {
		ProxySelector before = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Every connection is routed through an HTTP proxy at port 1 on the local host, so
				// each request fails on connect.
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			step.run();
		} finally {
			// Restored in finally so a failing step does not leave later tests offline.
			ProxySelector.setDefault(before);
		}
	}
}
