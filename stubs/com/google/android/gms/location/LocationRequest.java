package com.google.android.gms.location;

/**
 * Stand-in for Play services' LocationRequest: the interval and smallest displacement become the
 * platform LocationManager's minimum time and distance. The fastest interval and the priority are
 * accepted and not used: the stand-in asks every enabled provider.
 */
public class LocationRequest {

	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	/**
	 * Starts at 0 here, whereas Play services' default interval is one hour.
	 */
	private long interval;
	private float smallestDisplacement;

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		return this;
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		smallestDisplacement = meters;
		return this;
	}

	long getInterval() {
		return interval;
	}

	float getSmallestDisplacement() {
		return smallestDisplacement;
	}
}
