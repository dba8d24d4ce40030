/*
 * Checks what the main screen does with a scanned code, using StampCardTest's helpers to tap a
 * list row and feed the scanner. Codes fall into three cases. Links of the site that are not
 * verify codes are wrong codes. A verify code earns a stamp after a server check made off the main
 * thread. Any other text is offered as a new member card.
 */
package au.com.cytelix.common.page;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import au.com.cytelix.common.bauer.StampCardTest;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.member.MemberCardAdd;
import au.com.privonix.AppDriver;

/** What the main screen does with a code scanned for it (request 103) in PrivoNix. */
@RunWith(RobolectricTestRunner.class)
public class MainScanTest {

	@Test
	public void offerLinksAndOtherLinksOfTheSiteAreWrongCodes() throws Exception {
		Activity main = AppDriver.signUp(AppDriver.newEmail(), "secret99");
		// earn returns the message the app showed for the code, so both of these links must give
		// the wrong-code text.
		assertEquals(U.getString("wrong_code"), StampCardTest.earn(main, "http://getpointpal.com/rewards/m-a01000000000002AAA", "Weekly News"));
		assertEquals(U.getString("wrong_code"), StampCardTest.earn(main, "http://getpointpal.com/offer/m-a05000000000001AAA", "Weekly News"));
	}

	@Test
	public void theServerChecksAScannedCodeOffTheMainThread() throws Exception {
		Activity main = AppDriver.signUp(AppDriver.newEmail(), "secret99");
		// The watch records server calls made on the main thread; release in finally ends it
		// whatever happens, and the recorded list must then be empty.
		AppDriver.Server server = AppDriver.watchServer(false);
		try {
			assertEquals("Stamp added to your PrivoNix card.", StampCardTest.earn(main, "http://getpointpal.com/verify/m-a05000000000001AAA", "Car Review"));
		} finally {
			server.release();
		}
		assertEquals(List.of(), server.onMainThread);
	}

	@Test
	public void otherTextIsOfferedAsANewMemberCard() throws Exception {
		Activity main = AppDriver.signUp(AppDriver.newEmail(), "secret99");
		// The dialog already showing is kept, so the wait below accepts only a dialog that the
		// scan itself opened.
		Dialog before = ShadowDialog.getLatestDialog();
		StampCardTest.tapRow(main, 1, "Weekly News");
		// A plain number is not a link of the site, so it goes to the member card case.
		StampCardTest.scan(main, "9312345678907");
		AppDriver.waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(U.getString("add_as_memebr_card"), shadowOf(AppDriver.dialog()).getMessage().toString());
		// Accepting opens MemberCardAdd with the scanned text already in its number field.
		AppDriver.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity add = AppDriver.follow();
		assertEquals(MemberCardAdd.class, add.getClass());
		assertEquals("9312345678907", ((TextView) add.findViewById(U.getId("member_card"))).getText().toString());
	}
}
