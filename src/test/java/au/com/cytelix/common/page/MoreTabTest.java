/*
 * Covers the More tab's video row, its nearest-store map and its message badge. signUp waits until
 * the first sync has stored the video URL setting and syncing has stopped. Map results are checked
 * as text: nearest opens OfferMap, and mapText finds the TextView that holds the markers' titles,
 * whose order follows distance. messageList and badges walk the view tree recursively to find the
 * message list and to count badge views.
 */
package au.com.cytelix.common.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.readystatesoftware.viewbadger.BadgeView;
import com.sforce.android.soap.partner.sobject.SObject;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.JsonClient;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.offer.OfferMap;
import au.com.privonix.AppDriver;

/** The More tab's "how it works" video and "find nearest store". */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {

	@Test
	public void howItWorksOpensTheConfiguredVideoAndNothingWhenThereIsNone() throws Exception {
		Activity main = signUp();
		AppDriver.more(main, "video_how_work");
		Intent video = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("http://www.youtube.com/embed/how_it_works?autoplay=1&vq=small", video.getDataString());

		// An empty video URL setting makes the row start nothing.
		CytelixApp.dbHelper.saveApp("PrivoNix_VideoURL", "");
		AppDriver.more(main, "video_how_work");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void nearestStoreShowsTheCardsOutletsNearestFirst() throws Exception {
		Activity main = signUp();
		// The location permissions and a simulated GPS fix let the map sort the outlets by
		// distance from that fix.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		Location melbourne = new Location(LocationManager.GPS_PROVIDER);
		melbourne.setLatitude(-37.8136);
		melbourne.setLongitude(144.9631);
		melbourne.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(melbourne);
		String map = nearest(main);
		// The outlets are listed nearest first from the fix; the map text is the assertion
		// message, so a failure shows the whole order.
		assertTrue(map, map.indexOf("Melbourne Central News") < map.indexOf("Surry Hills Newsagency"));
		assertTrue(map, map.indexOf("Surry Hills Newsagency") < map.indexOf("Circular Quay News"));
	}

	@Test
	public void withNoLocationTheRegionsDefaultPointIsUsed() throws Exception {
		// Without permission or a fix, the region's default point is used, and the order comes out
		// reversed.
		String map = nearest(signUp());
		assertTrue(map, map.indexOf("Circular Quay News") < map.indexOf("Surry Hills Newsagency"));
		assertTrue(map, map.indexOf("Surry Hills Newsagency") < map.indexOf("Melbourne Central News"));
	}

	@Test
	public void withNoNetworkTheUserIsToldToConnect() throws Exception {
		Activity main = signUp();
		// The server address is saved and pointed at an unreachable address, then restored in
		// finally so later tests reach the server again.
		String server = JsonClient.application_server;
		JsonClient.application_server = "http://localhost:1";
		try {
			AppDriver.more(main, "find_nearest_store");
			assertEquals(U.getString("need_internet"), shadowOf(AppDriver.dialog()).getMessage().toString());
		} finally {
			JsonClient.application_server = server;
		}
	}

	@Test
	public void theMessageRowKeepsOneBadgeWhenItIsDrawnAgain() throws Exception {
		Activity main = signUp();
		AppDriver.more(main, "sync_data"); // brings the welcome message, unread
		AppDriver.waitUntil(() -> CytelixApp.dbHelper.getMessagesNumber() > 0 && !AppDriver.syncing());
		ListView list = messageList(main.getWindow().getDecorView());
		// The first row is built fresh and then passed back as convertView for the same position;
		// a badge added on every redraw would make the count 2.
		View row = list.getAdapter().getView(0, null, list);
		list.getAdapter().getView(0, row, list); // the row is recycled for the same item
		assertEquals(1, badges(row));
	}

	/** The More tab's list whose first row is the message row. */
	private static ListView messageList(View view) {
		// The list is recognised by its first item being an SObject whose menu_funs is "message";
		// any other view is searched depth first.
		if (view instanceof ListView && ((ListView) view).getAdapter() != null && ((ListView) view).getAdapter().getItem(0) instanceof SObject
				&& "message".equals(((SObject) ((ListView) view).getAdapter().getItem(0)).getField("menu_funs"))) {
			return (ListView) view;
		}
		// The loop runs only for a ViewGroup, so a leaf that is not the list falls through to
		// null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = messageList(((ViewGroup) view).getChildAt(i));
			if (list != null) {
				return list;
			}
		}
		return null;
	}

	private static int badges(View view) {
		// Counts this view if it is a BadgeView, plus, recursively, every descendant that is one.
		int n = view instanceof BadgeView ? 1 : 0;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			n += badges(((ViewGroup) view).getChildAt(i));
		}
		return n;
	}

	/** A new user, once the app's first sync has brought the config. */
	private static Activity signUp() {
		Activity main = AppDriver.signUp(AppDriver.newEmail(), "secret99");
		// The wait ends once the setting is stored and syncing has stopped, so later config reads
		// see the synced values.
		AppDriver.waitUntil(() -> !U.isNull(CytelixApp.dbHelper.getApp("PrivoNix_VideoURL")) && !AppDriver.syncing());
		return main;
	}

	/** Taps "find nearest store" and gives what the map shows: its markers' titles and snippets in order. */
	private static String nearest(Activity main) {
		AppDriver.more(main, "find_nearest_store");
		Activity map = AppDriver.follow();
		assertEquals(OfferMap.class, map.getClass());
		// The decor view is searched because the marker text view is found by its content, not by
		// an id.
		return mapText(map.getWindow().getDecorView());
	}

	private static String mapText(View view) {
		// The first TextView found depth first whose text contains "My location" is taken as the
		// one holding every marker's title and snippet.
		if (view instanceof TextView && ((TextView) view).getText().toString().contains("My location")) {
			return ((TextView) view).getText().toString();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String text = mapText(((ViewGroup) view).getChildAt(i));
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}
}
