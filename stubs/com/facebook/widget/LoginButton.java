package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionLoginBehavior;

import java.util.List;

/**
 * Stand-in for the Facebook SDK 3 LoginButton: a button whose click opens a new active Session
 * (user from the system property privonix.facebook.user, see Session) and hands its state to the
 * status callback.
 */
public class LoginButton extends Button {

	private List<String> readPermissions;
	private SessionLoginBehavior loginBehavior;
	private Session.StatusCallback sessionStatusCallback;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getText().length() == 0) {
			setText("Log in with Facebook");
		}
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens a new session on every click. The SDK's button instead offers to log out
				// when a session is already open.
				Session session = new Session();
				Session.setActiveSession(session);
				session.openForRead(readPermissions, loginBehavior, sessionStatusCallback);
			}
		});
	}

	public void setReadPermissions(List<String> permissions) {
		readPermissions = permissions;
	}

	public void setLoginBehavior(SessionLoginBehavior behavior) {
		loginBehavior = behavior;
	}

	public void setSessionStatusCallback(Session.StatusCallback callback) {
		sessionStatusCallback = callback;
	}
}
