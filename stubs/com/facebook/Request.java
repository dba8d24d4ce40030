package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK 3 Request: only the "me" request, answered from the user the
 * stand-in Session opened with. The callback runs on the main thread, as the SDK's does; it gets
 * a null user when the session is not open.
 */
public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/**
	 * Returns nothing, whereas the SDK's executeAsync returns a RequestAsyncTask.
	 */
	public void executeAsync() {
		JSONObject me = session != null && session.isOpened() ? session.getUser() : null;
		final GraphUser user = me == null ? null : new GraphUser(me);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(user, new Response());
			}
		});
	}
}
