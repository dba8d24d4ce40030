package com.localytics.android;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Localytics analytics client: it sends nothing and records each call as one
 * log line under the tag "Localytics".
 */
public final class Localytics {

	private static final String TAG = "Localytics";

	public enum ProfileScope {
		APPLICATION
	}

	private Localytics() {
	}

	public static void tagEvent(String event) {
		Log.i(TAG, "event " + event);
	}

	public static void tagEvent(String event, Map<String, String> attributes) {
		Log.i(TAG, "event " + event + " " + attributes);
	}

	public static void tagEvent(String event, Map<String, String> attributes, long customerValueIncrease) {
		Log.i(TAG, "event " + event + " " + attributes + " value " + customerValueIncrease);
	}

	public static void tagScreen(String screen) {
		Log.i(TAG, "screen " + screen);
	}

	public static void setCustomerId(String customerId) {
		Log.i(TAG, "customer " + customerId);
	}

	public static void setProfileAttribute(String attribute, String value, ProfileScope scope) {
		Log.i(TAG, "profile " + scope + " " + attribute + "=" + value);
	}

	public static void registerPush(String senderId) {
		Log.i(TAG, "push " + senderId);
	}

	/**
	 * This stub returns fixed text, while the real Localytics.getLibraryVersion returns the SDK's
	 * version string.
	 */
	public static String getLibraryVersion() {
		return "stand-in";
	}
}
