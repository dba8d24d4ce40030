/*
 * Registers this one listener for both GPS and network updates on the main looper, so fixes from
 * either provider overwrite a single field. getLocation prefers that field and only otherwise
 * polls the providers' last known fixes, picking the newest by time.
 */
package au.com.cytelix.common.component;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Keeps the last location fix. It listens to the GPS and network providers from the moment it is
 * made (CytelixApp.onCreate); getLocation() gives the newest fix, or the providers' last known one,
 * or null when there is none.
 */
public class GPSTracker implements LocationListener {

	/**
	 * Hints given to requestLocationUpdates: 60 s and 10 m between updates.
	 */
	private static final long MIN_TIME = 60 * 1000;
	private static final float MIN_DISTANCE = 10;

	private LocationManager locationManager;
	private Location location = null;

	public GPSTracker(Context context) {
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// Each provider is registered on its own, so a failure of one still leaves the other.
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			try {
				locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this, Looper.getMainLooper());
			} catch (Exception e) {
				// provider absent or location permission not granted
				Client.error("GPSTracker " + provider + ": " + e.getMessage());
			}
		}
	}

	public Location getLocation() {
		if (location != null)
			return location;
		Location last = null;
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			try {
				Location l = locationManager.getLastKnownLocation(provider);
				// A GPS fix at time 100 and a network fix at time 200 give the network fix; a
				// provider that fails or has no fix is skipped.
				if (l != null && (last == null || l.getTime() > last.getTime()))
					last = l;
			} catch (Exception e) {
			}
		}
		return last;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Whichever provider reports last wins, whatever its accuracy.
		this.location = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
