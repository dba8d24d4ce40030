/*
 * Feeds a beacon sighting into the app's SDK service by hand and checks both outcomes. bluetoothOn
 * prepares the device before sign-up, so the main screen starts the service. hearBeacon builds
 * that service from its start request once, keeps it in sdk for the rest of the run, and hands a
 * parsed advert to every scan callback it registered. The first sighting, with the app in front,
 * opens an offer; the second, after main is paused and stopped, must arrive as notification 14
 * whose tap intent opens OfferMessage.
 */
package au.com.cytelix.common.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowInstrumentation;

import au.com.cytelix.common.offer.OfferMessage;
import au.com.privonix.AppDriver;

import com.valtenor.sdk.ValteNorSDKService;

/**
 * Beacon offer alerts: the advert of a beacon of a "cat_PrivoNix" site (stubs/server/beacon_data.json)
 * opens that site's offer while the app is in front, and posts a notification that opens it when it is not.
 * The SDK's state lives for the whole process, so both outcomes are shown in one run, at two sites.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconOfferTest {

	/** iBeacon adverts of UUID 61687109-905F-4436-91F8-E602F514C96D, power -59: site-george-st (major 100), site-circular-quay (major 300). */
	private static final String GEORGE_ST = "0201061AFF4C000215" + "61687109905F443691F8E602F514C96D" + "00640001C5";
	private static final String CIRCULAR_QUAY = "0201061AFF4C000215" + "61687109905F443691F8E602F514C96D" + "012C0001C5";

	/**
	 * Built on the first hearBeacon and reused afterwards, so the service keeps its state between
	 * the two sightings; stopSdk destroys it.
	 */
	private ServiceController<ValteNorSDKService> sdk;

	@Test
	public void beaconOfAPrivoNixSiteOpensItsOfferInFrontAndNotifiesItOtherwise() throws Exception {
		bluetoothOn();
		Activity main = AppDriver.signUp(AppDriver.newEmail(), "secret99");
		// main screens made later in the process find the SDK running and do not start it again
		AppDriver.start(main.getClass());
		// hearBeacon consumes the one queued start request, and the null check below shows that
		// these two screens queued no other.
		AppDriver.start(main.getClass());
		hearBeacon(GEORGE_ST);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals("a01000000000002AAA", AppDriver.follow().getIntent().getStringExtra("offerId"));

		// The user leaves the app and walks to the next PrivoNix site.
		Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
		instrumentation.callActivityOnPause(main);
		// Pausing and stopping main puts the app in the background, so the next sighting has to be
		// shown as a notification.
		instrumentation.callActivityOnStop(main);
		hearBeacon(CIRCULAR_QUAY);
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted off the test's thread, so it is polled for by its id, 14.
		AppDriver.waitUntil(() -> shadowOf(notifications).getNotification(14) != null);
		Notification notification = shadowOf(notifications).getNotification(14);
		assertEquals("PrivoNix Reader Points", notification.extras.getString(Notification.EXTRA_TITLE));

		// getSavedIntent exposes the intent that the notification's PendingIntent would launch.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(OfferMessage.class.getName(), tap.getComponent().getClassName());
		AppDriver.open(tap);
		assertEquals("a01000000000006AAA", AppDriver.follow().getIntent().getStringExtra("offerId"));
	}

	/** Stops the SDK as stopPurring would, so no scanning outlives the test. */
	@After
	public void stopSdk() {
		if (sdk != null) {
			sdk.destroy();
		}
	}

	private static void bluetoothOn() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/** Runs the service the main screen started, if not yet running, and hands its scanner the advert. */
	private void hearBeacon(String advert) {
		if (sdk == null) {
			// This is present only if a main screen asked for the service; checking its class
			// fails early if it did not.
			Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertEquals(ValteNorSDKService.class.getName(), start.getComponent().getClassName());
			sdk = Robolectric.buildService(ValteNorSDKService.class, start).create().startCommand(0, 1);
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
				ScanRecord.parseFromBytes(hex(advert)), -55, System.nanoTime());
		// Every callback registered with the shadow scanner gets the result, as a real scan would
		// deliver it.
		for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
			callback.onScanResult(0, result);
		}
	}

	private static byte[] hex(String s) {
		// Two hex characters make one byte, so the array is half the string's length; an odd last
		// character would be dropped.
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
