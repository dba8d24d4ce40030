/*
 * Exercises the stamp card's tabs through the real main screen after a fresh sign-up. The helpers
 * build on each other: page selects a tab and finds its fragment, list waits for that tab's
 * adapter, row finds a magazine by Line1__c, and tapRow clicks it. earn and scan chain together
 * the choice of magazines, the code the camera sees and the scanner's result returning to main,
 * and alertAfter then reads the alert that follows. State is read back from the card cells'
 * pixels, the redeem tab's badge, and participation records held here or on the server.
 */
package au.com.cytelix.common.bauer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;
import com.readystatesoftware.viewbadger.SessionListAdapter;
import com.sforce.android.soap.partner.sobject.SObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.Salesforce;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.db.CytelixDbAdapter;
import au.com.cytelix.common.page.MainActivity;
import au.com.cytelix.common.page.OfferFragment;
import au.com.privonix.AppDriver;

/** The PrivoNix stamp card tabs (my card, earn, redeem, favourites). */
@RunWith(RobolectricTestRunner.class)
public class StampCardTest {

	/**
	 * SERVER_CODE and LOCAL_CODE both stamp the card; REDEEM_CODE redeems a reward and is refused
	 * when scanned to earn.
	 */
	static final String SERVER_CODE = "http://getpointpal.com/verify/m-a05000000000001AAA";
	static final String LOCAL_CODE = "http://getpointpal.com/verify/m-a05000000000007AAA";
	static final String REDEEM_CODE = "http://getpointpal.com/verify/m-a05000000000003AAA";

	@Test
	public void myStampShowsTheEmptyCardOfSixStamps() {
		Activity main = AppDriver.signUp(AppDriver.newEmail(), "secret99");
		View card = page(main, 0).getView();
		GridView grid = (GridView) card.findViewById(U.getId("offerIconGrid"));
		// The grid fills only after the card loads, so its adapter is polled until it holds the
		// six cells.
		AppDriver.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 6);
		assertEquals(View.GONE, card.findViewById(U.getId("offerIconGrid2")).getVisibility());
		// shown once the card's images have loaded
		AppDriver.waitUntil(() -> card.findViewById(U.getId("offer_free_icon")).getVisibility() == View.VISIBLE);
		assertEquals("PrivoNix Magazine Card", text(main, "offerDetailsTitle"));
		assertEquals("Buy 6 magazines, get 1 free\nAt participating newsagents", text(main, "offerDetailsText"));
		assertTrue(shadowOf((WebView) card.findViewById(U.getId("notes"))).getLastLoadDataWithBaseURL().data
				.contains("<p>One stamp per magazine. Stamps expire with the card.</p>"));
		// stampedCells also waits until every cell shows one of the two icons, so a zero here
		// means a loaded card with nothing stamped.
		assertEquals(0, stampedCells(main));
	}

	@Test
	public void scanningBoughtMagazinesStampsTheCardAndAFullCardBecomesAReward() throws Exception {
		Activity main = AppDriver.signUp(AppDriver.newEmail(), "secret99");
		assertEquals("Stamp added to your PrivoNix card.", earn(main, SERVER_CODE, "Car Review"));
		// the scan is checked off the main thread, which then shows the card
		AppDriver.waitUntil(() -> ((ViewPager) main.findViewById(U.getId("pager"))).getCurrentItem() == 0);
		assertEquals(2, stampedCells(main));
		// getQRCodesUsage empties once the scan has been uploaded; only then can the server's
		// count be compared.
		AppDriver.waitUntil(() -> CytelixApp.dbHelper.getQRCodesUsage().isEmpty());
		assertEquals("2", serverCard().getField("NumStamped__c"));

		// multi buy: 5 more stamps on a card of 6 give one reward and leave 1 stamp
		earn(main, LOCAL_CODE, "Weekly News", "Home Style", "Garden Monthly", "Car Review");
		SObject part = CytelixApp.getParticipatingUser(Bauer.getBauerOfferId());
		// With the earlier 2, the card reaches 7: six become the one reward in NumToBeRedeemed__c,
		// and 1 stamp remains.
		assertEquals("1", part.getField("NumStamped__c"));
		assertEquals("1", part.getField("NumToBeRedeemed__c"));
		assertEquals("1", badge(main));
	}

	@Test
	public void redeemNeedsEnoughRewardsThenTakesThemOff() throws Exception {
		Activity main = AppDriver.signUp(AppDriver.newEmail(), "secret99");
		// Captured before the tap, so alertAfter waits for the alert this tap raises rather than
		// an older one.
		Dialog before = ShadowDialog.getLatestDialog();
		// A new user has no rewards, so tapping a magazine on the redeem tab is refused.
		tapRow(main, 2, "Kids Puzzles");
		assertEquals(U.getString("not_redeem"), alertAfter(before));

		earn(main, LOCAL_CODE, "Car Review");
		earn(main, LOCAL_CODE, "Weekly News", "Home Style", "Garden Monthly", "Car Review");
		assertEquals("1", badge(main));
		before = ShadowDialog.getLatestDialog();
		tapRow(main, 2, "Weekly News");
		// Redeeming is a tap on the redeem tab followed by a scan of REDEEM_CODE; the reward count
		// then drops to 0 and the badge disappears.
		scan(main, REDEEM_CODE);
		assertEquals("Enjoy your free magazine!", alertAfter(before));
		assertEquals("0", CytelixApp.getParticipatingUser(Bauer.getBauerOfferId()).getField("NumToBeRedeemed__c"));
		assertNull(badge(main));
	}

	@Test
	public void codesTheServerRefusesLeaveTheCardAsItWas() throws Exception {
		Activity main = AppDriver.signUp(AppDriver.newEmail(), "secret99");
		// Each refused code gets its own message, and neither one changes the stamp count checked
		// below.
		assertEquals(U.getString("invalid_qrcode_13"), earn(main, "http://getpointpal.com/verify/m-a05000000000004AAA", "Weekly News"));
		assertEquals(U.getString("invalid_qrcode_14"), earn(main, REDEEM_CODE, "Weekly News"));
		assertEquals("0", CytelixApp.getParticipatingUser(Bauer.getBauerOfferId()).getField("NumStamped__c"));
	}

	@Test
	public void afterFiveScansTheAppSyncsBeforeTheNextScan() {
		Activity main = AppDriver.signUp(AppDriver.newEmail(), "secret99");
		// the sign-up sync, whose uploads clear the count, is over
		AppDriver.waitUntil(() -> CytelixApp.getParticipatingUser(Bauer.getBauerOfferId()) != null
				&& !U.isNull(CytelixApp.dbHelper.getUser().getId()) && !AppDriver.syncing() && !CytelixApp.isUpdateingDb());
		for (int i = 0; i < 5; i++) {
			CytelixApp.dbHelper.addScanCount("validation", 1); // five scans not yet uploaded
		}
		// With five scans pending, the tap runs a sync first, so no activity has started yet; the
		// scanner opens only after the sync.
		tapRow(main, 1, "Weekly News");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()); // the sync comes first
		Activity scanner = AppDriver.follow();
		assertEquals(ScanBauerActivity.class, scanner.getClass());
		// The sync uploaded the pending scans, which brings the validation count back to 0.
		assertEquals(0, CytelixApp.dbHelper.getScanCount("validation"));
	}

	@Test
	public void theHeartMovesAMagazineIntoAndOutOfFavouritesOnBothTabs() {
		Activity main = AppDriver.signUp(AppDriver.newEmail(), "secret99");
		tapHeart(main, "Garden Monthly");
		// The favourite shows on both the earn tab (1) and the redeem tab (2), and a second tap on
		// the heart removes it from both.
		assertEquals(List.of("Garden Monthly"), favourites(main, 1));
		assertEquals(List.of("Garden Monthly"), favourites(main, 2));
		tapHeart(main, "Garden Monthly");
		assertEquals(List.of(), favourites(main, 1));
		assertEquals(List.of(), favourites(main, 2));
	}

	@Test
	public void leavingTheMainScreenWhileTheCardLoadsEndsTheLoadQuietly() throws Exception {
		AppDriver.signUp(AppDriver.newEmail(), "secret99");
		// the card's images are no longer cached, so a new main screen downloads them
		for (String file : RuntimeEnvironment.getApplication().fileList()) {
			RuntimeEnvironment.getApplication().deleteFile(file);
		}
		AppDriver.Server server = AppDriver.watchServer(true);
		Activity main = AppDriver.start(MainActivity.class);
		server.holding(OfferFragment.class); // the details graphic
		server.holding(MyStamp.class); // the stamp icons
		AppDriver.leave(main);
		// release is expected to return an empty list once the held loads are let go after the
		// screen has gone.
		assertEquals(List.of(), server.release());

		// the card's offer is no longer stored here, so a new main screen fetches it
		CytelixApp.dbHelper.deleteById(CytelixDbAdapter.Offer_table, Bauer.getBauerOfferId());
		server = AppDriver.watchServer(true);
		main = AppDriver.start(MainActivity.class);
		server.holding(MyStamp.class);
		AppDriver.leave(main);
		assertEquals(List.of(), server.release());
	}

	/** Ticks the magazines on the Earn tab (several via EarnSelect), scans code; returns the alert. */
	public static String earn(Activity main, String code, String... magazines) throws Exception {
		Dialog before = ShadowDialog.getLatestDialog();
		// One magazine is a plain tap on its earn-tab row; several go through the selection screen
		// that the first row's selectBtn opens.
		if (magazines.length == 1) {
			tapRow(main, 1, magazines[0]);
		} else {
			ListView list = list(main, 1);
			list.getAdapter().getView(0, null, list).findViewById(U.getId("selectBtn")).performClick();
			Activity select = AppDriver.follow();
			// buy_btn gets its click listener only once the selection screen is ready, so an
			// earlier click would reach no listener.
			AppDriver.waitUntil(() -> select.findViewById(U.getId("buy_btn")).hasOnClickListeners());
			ListView rows = (ListView) select.findViewById(U.getId("offer_list"));
			for (String name : magazines) {
				// Each name is looked up by Line1__c, and the is_check box of a freshly built view
				// of that row is clicked.
				rows.getAdapter().getView(row(rows, name), null, rows).findViewById(U.getId("is_check")).performClick();
			}
			AppDriver.click(select, "buy_btn");
		}
		scan(main, code);
		return alertAfter(before);
	}

	/** The scanner the app opened sees code; its result goes back to main as request 103. */
	public static void scan(Activity main, String code) throws Exception {
		AppDriver.cameraSees(code);
		AppDriver.returnResult(AppDriver.follow(), main);
	}

	/** The text of the next alert shown after before; the alert is then closed. */
	public static String alertAfter(Dialog before) {
		// Polling until a different dialog is the latest one and is showing skips the dialog
		// captured before the action.
		AppDriver.waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = AppDriver.dialog();
		String message = shadowOf(dialog).getMessage().toString();
		// Dismissing it leaves no open alert, so the next alertAfter and later taps see a clear
		// screen.
		dialog.dismiss();
		return message;
	}

	static Fragment page(Activity main, int i) {
		main.getActionBar().getTabAt(i).select();
		// Idling the main looper runs the tab change's pending fragment work, so the page exists
		// before the lookup.
		shadowOf(Looper.getMainLooper()).idle();
		// The tag follows FragmentPagerAdapter's naming of its pages, built from the pager's view
		// id and the page index.
		return ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("android:switcher:" + U.getId("pager") + ":" + i);
	}

	static ListView list(Activity main, int tab) {
		ListView list = ((ListFragment) page(main, tab)).getListView();
		// The tab's adapter arrives after loading, so this polls until it holds more than one item
		// before any row search.
		AppDriver.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		return list;
	}

	static int row(ListView list, String name) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Items that are not SObjects are skipped, and the first record with a matching name
			// wins.
			if (item instanceof SObject && name.equals(((SObject) item).getField("Line1__c"))) {
				return i;
			}
		}
		// A missing magazine fails the test at once instead of clicking a wrong row.
		throw new AssertionError("no row " + name);
	}

	public static void tapRow(Activity main, int tab, String name) {
		ListView list = list(main, tab);
		int i = row(list, name);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	private static void tapHeart(Activity main, String name) {
		ListView list = list(main, 1);
		list.getAdapter().getView(row(list, name), null, list).findViewById(U.getId("heart_icon")).performClick();
		// Idling runs the work that the click posted before the lists are read again.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The magazines listed under the Favourites title of the tab. */
	private static List<String> favourites(Activity main, int tab) {
		ListAdapter adapter = list(main, tab).getAdapter();
		// A ListView with header views wraps its adapter, so the SessionListAdapter is taken out
		// of the wrapper first.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		SessionListAdapter sections = (SessionListAdapter) adapter;
		List<String> names = new ArrayList<String>();
		for (int s = 0; s < sections.sections.size(); s++) {
			// Only sections whose header equals the favourites title are collected; if none
			// matches, the list stays empty.
			if (U.getString("favourites").equals(sections.headers.getItem(s))) {
				for (int i = 0; i < sections.sections.get(s).getCount(); i++) {
					names.add(((SObject) sections.sections.get(s).getItem(i)).getField("Line1__c"));
				}
			}
		}
		return names;
	}

	/** How many cells of the stamp card on tab 0 show the offer's stamped icon, once its icons have loaded. */
	private static int stampedCells(Activity main) {
		GridView grid = (GridView) page(main, 0).getView().findViewById(U.getId("offerIconGrid"));
		int stamp = Color.rgb(0, 120, 220), empty = Color.rgb(210, 210, 210); // Icon__c, IconDown__c
		// A one-element array lets the polled lambda leave its count where this method can return
		// it.
		int[] stamped = new int[1];
		AppDriver.waitUntil(() -> {
			stamped[0] = 0;
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				ImageView cell = (ImageView) grid.getAdapter().getView(i, null, grid);
				// One pixel, at (24, 24), is sampled per cell and compared with the two icon
				// colours.
				int pixel = ((BitmapDrawable) cell.getDrawable()).getBitmap().getPixel(24, 24);
				if (pixel == stamp) {
					stamped[0]++;
				} else if (pixel != empty) {
					// Any other colour means the icons have not loaded yet, so waitUntil tries
					// again and the count starts over.
					return false;
				}
			}
			return true;
		});
		return stamped[0];
	}

	/** The number on the tab-2 badge, or null when none shows. */
	private static String badge(Activity main) {
		// The badge is searched for among the siblings of tab 2's custom view, in the view that
		// holds both.
		ViewGroup holder = (ViewGroup) main.getActionBar().getTabAt(2).getCustomView().getParent();
		for (int i = 0; i < holder.getChildCount(); i++) {
			View child = holder.getChildAt(i);
			// Only a visible BadgeView counts, so a hidden badge reads as null.
			if (child instanceof BadgeView && child.getVisibility() == View.VISIBLE) {
				return ((BadgeView) child).getText().toString();
			}
		}
		return null;
	}

	private static String text(Activity main, String id) {
		return ((TextView) main.findViewById(U.getId(id))).getText().toString();
	}

	/** The user's PrivoNix card as the server holds it. */
	private static SObject serverCard() {
		for (SObject part : new Salesforce().queryObject(CytelixApp.getContext(), "getParticipatingUser",
				CytelixApp.dbHelper.getUser().getId()).getRecords()) {
			// The server returns the user's participations in every offer; only the one for the
			// card's offer id is wanted.
			if (Bauer.getBauerOfferId().equals(part.getField("Offer__c"))) {
				return part;
			}
		}
		throw new AssertionError("no card on the server");
	}
}
