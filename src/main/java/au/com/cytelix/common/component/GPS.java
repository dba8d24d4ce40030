/*
 * Supplies a device location with fallbacks and converts between coordinates and addresses with
 * Geocoder. getGps records whether a real fix was found, which isEnable reports. getLocation
 * retries only on its first call, then falls back to a stored per-region coordinate and finally to
 * 0,0, so it never returns null.
 */
package au.com.cytelix.common.component;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import au.com.cytelix.common.CytelixApp;

import com.sforce.android.soap.partner.sobject.SObject;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class GPS {

	/**
	 * Set by every non-simulator getGps call: true when no fix was available.
	 */
	private static AtomicBoolean gpsDisable = new AtomicBoolean(false);
	/**
	 * Becomes true after the first getLocation call, so the retry loop runs once per process.
	 */
	private static AtomicBoolean gpsInit = new AtomicBoolean(false);
	
	public static boolean isEnable() {
		return !gpsDisable.get();
	}
	
	// get by GPS
	public static Location getGps() {
		Location location = null;
		String is_simulator = U.getString("is_simulator");
		// Simulator builds use a fixed coordinate and leave gpsDisable unchanged.
		if (U.getBoolean(is_simulator)) {
			location = new Location("");
			location.setLongitude(151.2001);
			location.setLatitude(-33.8273);
		} else {
			location = CytelixApp.getLocation();
			if (location == null) {
				gpsDisable.set(true);
				location = null;
			} else {
				gpsDisable.set(false);
			}
		}
		return location;
	}
	
	public static Address getAddress(Context context, double lng, double lat) {
		Address address = null;
		// Up to three attempts with IOException swallowed, returning null when none gives a
		// result; Geocoder takes latitude first, so lat is passed before lng.
		for (int i = 0; i < 3; i ++) {
			Geocoder geocoder = new Geocoder(context, Locale.US);
			List<Address> addressList = null;
			try {
				addressList = geocoder.getFromLocation(lat, lng, 1);
			} catch (IOException e) {
			}
			if (addressList != null && addressList.size() > 0) {
				address = addressList.get(0);
				break;
			}
		}
		return address;
	}
	
	public static List<Address> getAddressList(String sb) {
		Geocoder geocoder = new Geocoder(CytelixApp.getContext(), Locale.US);
		List<Address> addressList = null;
		try {
			// Asks for at most ten matches and returns null when the lookup throws.
			addressList = geocoder.getFromLocationName(sb, 10);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return addressList;
	}

	public static Location getLocation() {
		Location location = GPS.getGps();
		if (!gpsInit.get()) {
			if (location == null) {
				// try to search again
				for (int i = 0; i < 4; i ++) {
					location = GPS.getGps();
					if (location != null)
						break;
					try {
						Thread.sleep(500);
					} catch (Exception ex) {
					}
				}
			}
			
			gpsInit.set(true);
		}
		
		if (location == null) {
			SObject user = CytelixApp.dbHelper.getUserObj();
			if (user != null) {
				String default_r = CytelixApp.dbHelper.getApp(U.getString("apps") + "_" + user.getField("Region__c"));
				// try default
				if (U.isNull(default_r)) {
					default_r = CytelixApp.dbHelper.getApp(U.getString("apps") + "_Default");
				}
				if (!U.isNull(default_r)) {
					// The setting holds "latitude,longitude", so "-33.9,151.2" gives latitude
					// -33.9 and longitude 151.2; any other number of parts is ignored.
					String[] default_rs = default_r.split(",");
					if (default_rs.length == 2) {
						location = new Location("");
						location.setLatitude(U.getDouble(default_rs[0]));
						location.setLongitude(U.getDouble(default_rs[1]));
					}
				}
			}
		}

		if (location == null) {
			location = new Location("");
			location.setLongitude(0.0);
			location.setLatitude(0.0);
		}
		
		return location;
	}
}
