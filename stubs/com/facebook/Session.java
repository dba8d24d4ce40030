package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK 3 Session: no Facebook server is reached. LoginButton opens a
 * session whose user is the JSON object in the system property privonix.facebook.user (Graph user
 * fields: id, first_name, last_name, email, gender, birthday as MM/dd/yyyy). Without that property,
 * or with one that is not a JSON object, the login fails (state CLOSED_LOGIN_FAILED).
 */
public class Session {

	private static final String TAG = "FacebookSession";
	private static final String USER_PROPERTY = "privonix.facebook.user";

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private JSONObject user;

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public final boolean isOpened() {
		return state == SessionState.OPENED;
	}

	/**
	 * Calls no status callback, whereas the SDK's session reports its closed state to its
	 * callbacks.
	 */
	public final void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		user = null;
	}

	/**
	 * The stand-in login starts no activity, so no result belongs to the session.
	 */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Opens the session with the run's user and tells the callback the new state.
	 */
	public void openForRead(List<String> permissions, SessionLoginBehavior behavior, StatusCallback callback) {
		// Calls the callback before returning, on the calling thread. The SDK's openForRead
		// instead takes an OpenRequest and reports the new state later.
		Exception exception = null;
		String json = System.getProperty(USER_PROPERTY);
		try {
			if (json == null) {
				throw new JSONException(USER_PROPERTY + " is not set");
			}
			user = new JSONObject(json);
			state = SessionState.OPENED;
			Log.i(TAG, "opened for " + permissions + " (" + behavior + "): user " + user.optString("id"));
		} catch (JSONException e) {
			exception = e;
			state = SessionState.CLOSED_LOGIN_FAILED;
			Log.i(TAG, "login failed: " + e.getMessage());
		}
		if (callback != null) {
			callback.call(this, state, exception);
		}
	}

	JSONObject getUser() {
		return user;
	}
}
