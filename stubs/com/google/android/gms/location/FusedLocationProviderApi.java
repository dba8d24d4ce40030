package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Play services' fused location API: it hands on to the platform LocationManager of
 * the client. Updates come from every enabled provider; the last location is the newest last
 * known fix of any provider.
 */
public class FusedLocationProviderApi {

	private final Map<LocationListener, android.location.LocationListener> listeners =
			new HashMap<LocationListener, android.location.LocationListener>();

	FusedLocationProviderApi() {
	}

	/**
	 * Needs no connected client here, whereas Play services throws IllegalStateException then.
	 */
	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		LocationManager manager = client.getLocationManager();
		android.location.LocationListener platformListener = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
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
		};
		for (String provider : enabledProviders(manager)) {
			manager.requestLocationUpdates(provider, request.getInterval(), request.getSmallestDisplacement(), platformListener);
		}
		// A second request for the same listener registers another platform listener, and the map
		// keeps only the newest, so the earlier one stays registered. Play services replaces the
		// earlier request instead.
		listeners.put(listener, platformListener);
	}

	/**
	 * Like Play services, throws IllegalStateException while the client is not connected.
	 */
	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		if (!client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
		android.location.LocationListener platformListener = listeners.remove(listener);
		if (platformListener != null) {
			client.getLocationManager().removeUpdates(platformListener);
		}
	}

	public Location getLastLocation(GoogleApiClient client) {
		LocationManager manager = client.getLocationManager();
		Location newest = null;
		for (String provider : enabledProviders(manager)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	private static List<String> enabledProviders(LocationManager manager) {
		List<String> providers = new ArrayList<String>();
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (manager.isProviderEnabled(provider)) {
				providers.add(provider);
			}
		}
		return providers;
	}
}
