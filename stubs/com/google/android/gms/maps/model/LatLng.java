package com.google.android.gms.maps.model;

/**
 * Stand-in for Play services maps' LatLng: a latitude and longitude in degrees.
 */
public final class LatLng {

	public final double latitude;
	public final double longitude;

	/**
	 * Kept as given, whereas Play services clamps latitude and wraps longitude.
	 */
	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return latitude + ", " + longitude;
	}
}
