/*
 * Drives the member card screens the way a user would. Each test signs up a new user and waits for
 * the sync that brings the card types, then moves between activities with AppDriver.follow, which
 * takes the next started activity, and returnResult, which hands a finished screen's result back.
 * A scanned card's image comes from a PNG written by frame, whose path the camera reads from a
 * system property. What a card screen shows is checked by rendering its barcode view and decoding
 * it with ZXing in barcode. Rows of the type and card lists are picked by predicate in tapRow and
 * looked for in listed.
 */
package au.com.cytelix.common.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.sforce.android.soap.partner.sobject.SObject;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.offer.OfferList2;
import au.com.privonix.AppDriver;

/** Add a member card (scanned or typed), view the cards, edit one and delete it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemberCardTest {

	/**
	 * Id of the card type that the first and third tests pick from the type list; after picking
	 * it, the summary shows the type name checked after the label page.
	 */
	private static final String CLUB = "a01000000000011AAA";
	/**
	 * The type a typed card is stored under when the type page is passed without a pick, as the
	 * check after finishing shows; the edit then moves the card from here to CLUB.
	 */
	private static final String OTHER = "a01000000000012AAA";

	@Test
	public void aScannedCardOfAChosenTypeIsShownAsItsBarcode() throws Exception {
		Activity main = signUp();
		AppDriver.more(main, "add_a_card");
		Activity add = AppDriver.follow();
		// The camera reads its frame from this path, so the property has to be set before the scan
		// button opens the scanner.
		System.setProperty("privonix.camera.frame", frame("CLUB-778899", BarcodeFormat.CODE_128).getPath());
		// Gives every media source empty media info, because Robolectric's media player shadow
		// fails on a source it has no info for, and the scanner may play a sound.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		AppDriver.click(add, "scanBtn");
		Activity scan = AppDriver.follow();
		// The scanner finishes itself once it has decoded the frame, and only then is there a
		// result to hand back to the add screen.
		AppDriver.waitUntil(scan::isFinishing);
		AppDriver.returnResult(scan, add);
		assertEquals("CLUB-778899", text(add, "member_card"));
		AppDriver.click(add, "button_next");
		// The second page lists the card types; picking CLUB by id moves the pager to page 2, the
		// label page, which the next wait confirms.
		tapRow((ListView) add.findViewById(U.getId("OfferMemberList")), o -> CLUB.equals(o.getId()));
		AppDriver.waitUntil(() -> ((ViewPager) add.findViewById(U.getId("addPager"))).getCurrentItem() == 2);
		AppDriver.type(add, "member_card_label", "Club card");
		AppDriver.click(add, "button_next");
		assertEquals("Newsagents Club", text(add, "summary_type"));
		AppDriver.click(add, "button_finish");

		// Finishing the add screen returns to main, which then opens the new card's view screen.
		AppDriver.returnResult(add, main);
		Activity view = AppDriver.follow();
		// The barcode is decoded from the drawn view, so this checks that the scanned format was
		// kept, not just the number text.
		Result code = barcode(view);
		assertEquals(BarcodeFormat.CODE_128, code.getBarcodeFormat());
		assertEquals("CLUB-778899", code.getText());
		assertEquals("Club card", text(view, "offer_label"));
	}

	@Test
	public void leavingTheFirstPageWithoutANumberIsRefused() throws Exception {
		Activity main = signUp();
		AppDriver.more(main, "add_a_card");
		Activity add = AppDriver.follow();
		// Next with an empty number field shows the alert, and the number field is still on
		// screen.
		AppDriver.click(add, "button_next");
		assertEquals(U.getString("mem_no_cardnum"), shadowOf(AppDriver.dialog()).getMessage().toString());
		assertTrue(add.findViewById(U.getId("member_card")).isShown());
	}

	@Test
	public void aTypedCardIsListedAndCanBeEditedThenDeleted() throws Exception {
		Activity main = signUp();
		AppDriver.more(main, "add_a_card");
		Activity add = AppDriver.follow();
		AppDriver.type(add, "member_card", "GYM-0042");
		// Next is pressed twice: once past the number page and once past the type page, with no
		// type chosen.
		AppDriver.click(add, "button_next");
		AppDriver.click(add, "button_next");
		AppDriver.type(add, "member_card_label", "Gym");
		AppDriver.click(add, "button_next");
		AppDriver.click(add, "button_finish");
		// The label is stored in Field1__c, under OTHER with key "1".
		assertEquals("Gym", CytelixApp.getMemberCard(OTHER, "1").getField("Field1__c"));

		AppDriver.more(main, "view_cards");
		OfferList2 cards = (OfferList2) AppDriver.follow();
		AppDriver.waitUntil(() -> cards.findViewById(U.getId("offer_list")).isShown());
		// Rows are matched on Field2__c, which holds the card number.
		tapRow((ListView) cards.findViewById(U.getId("offer_list")), o -> "GYM-0042".equals(o.getField("Field2__c")));
		Activity view = AppDriver.follow();
		// A typed card, with no scanned format, is still drawn as CODE_128.
		assertEquals(BarcodeFormat.CODE_128, barcode(view).getBarcodeFormat());

		AppDriver.click(view, "editBtn");
		Activity edit = AppDriver.follow();
		// The edit screen fills its fields after it opens, so the test waits for the number before
		// typing over anything.
		AppDriver.waitUntil(() -> "GYM-0042".equals(text(edit, "card_number")));
		AppDriver.type(edit, "card_label", "Gym card");
		// The number row and the type row each open their own screen, whose result goes back to
		// edit before save.
		AppDriver.click(edit, "card_number_row");
		Activity number = AppDriver.follow();
		AppDriver.type(number, "member_card", "GYM-0043");
		AppDriver.click(number, "save_btn");
		AppDriver.returnResult(number, edit);
		AppDriver.click(edit, "card_name_row");
		Activity type = AppDriver.follow();
		tapRow((ListView) type.findViewById(U.getId("OfferMemberList")), o -> CLUB.equals(o.getId()));
		AppDriver.returnResult(type, edit);
		AppDriver.click(edit, "save_btn");
		AppDriver.returnResult(edit, view);
		AppDriver.waitUntil(() -> "Gym card".equals(text(view, "offer_label")));
		// An edit leaves the view screen open and redraws it with the new label and number.
		assertFalse(view.isFinishing());
		assertEquals("GYM-0043", barcode(view).getText());
		// After the save, the record is gone under OTHER and present under CLUB with the new
		// number, so changing the type moves the stored card.
		assertNull(CytelixApp.getMemberCard(OTHER, "1"));
		assertEquals("GYM-0043", CytelixApp.getMemberCard(CLUB, "1").getField("Field2__c"));

		AppDriver.click(view, "editBtn");
		Activity again = AppDriver.follow();
		AppDriver.waitUntil(() -> "GYM-0043".equals(text(again, "card_number")));
		AppDriver.click(again, "delete_btn");
		// The confirm dialog can open a moment after the tap, so the latest dialog is polled until
		// it carries the delete message.
		AppDriver.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && U.getString("delete_confirm")
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.returnResult(again, view);
		// Deleting closes edit and then the view screen, which hands back to the list; the list
		// must no longer show the card under either number.
		AppDriver.waitUntil(view::isFinishing);
		AppDriver.returnResult(view, cards);
		assertNull(CytelixApp.getMemberCard(CLUB, "1"));
		AppDriver.waitUntil(() -> !listed(cards, "GYM-0042") && !listed(cards, "GYM-0043"));
	}

	/** A new user; once the app knows the user's id, the user's sync brings the region's member card types. */
	private static Activity signUp() {
		// A new e-mail address on each call gives a user that no earlier test has.
		Activity main = AppDriver.signUp(AppDriver.newEmail(), "secret99");
		// The sign-up sync must be over and the user's server id known before the menu sync
		// starts.
		AppDriver.waitUntil(() -> !U.isNull(CytelixApp.dbHelper.getUser().getId()) && !AppDriver.syncing());
		AppDriver.more(main, "sync_data");
		// Both card types must be stored before any test looks for them in the type list; the next
		// wait lets that sync finish.
		AppDriver.waitUntil(() -> CytelixApp.getOffersOne(CLUB) != null && CytelixApp.getOffersOne(OTHER) != null);
		AppDriver.waitUntil(() -> !AppDriver.syncing());
		return main;
	}

	private static String text(Activity activity, String id) {
		// Ids are looked up by resource name through U.getId; the view must be a TextView or the
		// cast fails.
		return ((TextView) activity.findViewById(U.getId(id))).getText().toString();
	}

	private static boolean listed(Activity cards, String number) {
		ListView list = (ListView) cards.findViewById(U.getId("offer_list"));
		// Only SObject items are checked, so other kinds of row are skipped; the result is false
		// when no row has that number.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof SObject && number.equals(((SObject) item).getField("Field2__c"))) {
				return true;
			}
		}
		return false;
	}

	private static void tapRow(ListView list, Predicate<SObject> which) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof SObject && which.test((SObject) item)) {
				// A fresh row view is built for the click, so the row need not be on screen; i is
				// passed as both position and id.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		// With no matching row the test fails here instead of going on without a click.
		throw new AssertionError("no such row");
	}

	/** The camera frame: the code drawn as a PNG under target/. */
	private static File frame(String text, BarcodeFormat format) throws Exception {
		// The bitmap below takes the matrix's own width and height, so it matches whatever size
		// the writer returns.
		BitMatrix matrix = new MultiFormatWriter().encode(text, format, 400, 200);
		Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
		for (int x = 0; x < matrix.getWidth(); x++) {
			for (int y = 0; y < matrix.getHeight(); y++) {
				// Set bits become opaque black and clear bits opaque white.
				bitmap.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
			}
		}
		// The code text is part of the file name, so frames for different codes don't overwrite
		// each other; the write fails if target/ does not exist.
		File file = new File("target/card-" + text + ".png");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		Files.write(file.toPath(), png.toByteArray());
		return file;
	}

	/** Reads the barcode the card's screen shows, as laid out. */
	private static Result barcode(Activity view) throws Exception {
		ViewGroup box = (ViewGroup) view.findViewById(U.getId("barcodeView"));
		// The barcode view is added and laid out after the screen opens; with a zero size there
		// would be no bitmap to draw into, so both conditions are awaited.
		AppDriver.waitUntil(() -> box.getChildCount() > 0 && box.getChildAt(0).getHeight() > 0);
		View code = box.getChildAt(0);
		int w = code.getWidth(), h = code.getHeight();
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// A new ARGB bitmap is transparent, so it is painted white first to give light bars and
		// margins behind the drawn code.
		bitmap.eraseColor(0xffffffff);
		code.draw(new Canvas(bitmap));
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		// The decoder throws when it finds no code, which fails the test; otherwise the Result
		// carries the format and text that the callers check.
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));
	}
}
