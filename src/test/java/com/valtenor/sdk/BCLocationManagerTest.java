/*
 * Checks that BCLocationManager.stop leaves the platform LocationManager with only the listeners
 * it had before. One manager is stopped after its connect has run, the other while its connect is
 * still pending. Fine location permission and the GPS and network providers are set up on the
 * Robolectric shadows first, so the managers can register for updates.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BCLocationManagerTest {

	/** Stopped once connected, and once before the connect came, none of its listeners is left with the system. */
	@Test
	public void stopRemovesEveryListenerConnectedOrNot() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Copied into a new list, so the final check compares against the listeners present before
		// either manager started.
		List<LocationListener> appListeners = new ArrayList<LocationListener>(shadowOf(locations).getLocationUpdateListeners());
		BCLocationManager connected = new BCLocationManager(CALLBACK);
		connected.start(app);
		// Runs the main-thread work queued by start, including the connect, before this manager is
		// stopped.
		shadowOf(Looper.getMainLooper()).idle();
		connected.stop();
		BCLocationManager notYetConnected = new BCLocationManager(CALLBACK);
		notYetConnected.start(app);
		notYetConnected.stop();
		// Runs the second manager's pending work after its stop; any listener registered then
		// would show in the final list.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(appListeners, shadowOf(locations).getLocationUpdateListeners());
	}

	private static final LocationCallback CALLBACK = new LocationCallback() {
		@Override
		public void onLocationChanged(Location location) {
		}

		@Override
		public void onLocationUnavailable() {
		}
	};
}
