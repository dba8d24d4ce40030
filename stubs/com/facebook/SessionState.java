package com.facebook;

/**
 * Stand-in for the Facebook SDK 3 SessionState: the states the stand-in Session passes through.
 */
public enum SessionState {
	/**
	 * Lacks the SDK's CREATED_TOKEN_LOADED, OPENING and OPENED_TOKEN_UPDATED states.
	 */
	CREATED,
	OPENED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
