package com.localytics.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Localytics' lifecycle hook: it logs the session opening when an activity resumes
 * and closing when it pauses, under the tag "Localytics".
 */
public class LocalyticsActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

	private static final String TAG = "Localytics";

	/**
	 * This stub ignores the context, while the library keeps it to open and close real Localytics
	 * sessions.
	 */
	public LocalyticsActivityLifecycleCallbacks(Context context) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
		Log.i(TAG, "open session " + activity.getClass().getSimpleName());
	}

	@Override
	public void onActivityPaused(Activity activity) {
		Log.i(TAG, "close session " + activity.getClass().getSimpleName());
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
