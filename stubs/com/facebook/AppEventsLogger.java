package com.facebook;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK 3 AppEventsLogger: it sends nothing and records each event as one
 * log line under the tag "AppEventsLogger".
 */
public class AppEventsLogger {

	private static final String TAG = "AppEventsLogger";

	private AppEventsLogger() {
	}

	/**
	 * Ignores the context, whereas the SDK's newLogger reads the application ID through it.
	 */
	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public void logEvent(String eventName) {
		Log.i(TAG, eventName);
	}

	public void logEvent(String eventName, double valueToSum, Bundle parameters) {
		Log.i(TAG, eventName + " " + valueToSum + " " + parameters);
	}
}
