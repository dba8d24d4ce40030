package com.facebook;

/**
 * Stand-in for the Facebook SDK 3 SessionLoginBehavior: the stand-in login is the same whatever
 * behaviour is asked for.
 */
public enum SessionLoginBehavior {
	/**
	 * Only SUPPRESS_SSO exists here; the SDK also has SSO_WITH_FALLBACK and SSO_ONLY.
	 */
	SUPPRESS_SSO
}
