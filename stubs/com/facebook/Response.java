package com.facebook;

/**
 * Stand-in for the Facebook SDK 3 Response: the app reads nothing from it.
 */
public class Response {

	/**
	 * Has no getters here, whereas the SDK's Response gives its graph object and error.
	 */
	Response() {
	}
}
