/*
 * Sends one JSON category through HttpRequest as a PUT and as a POST, then reads the name back
 * from the echoed body. The é in the name is one char but two bytes in UTF-8. A body cut to its
 * character count would therefore lose a byte, and the echoed name would not match.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.com.privonix.R;

/**
 * Bodies sent to the beacon API stand-in (stubs/server/beacon_api.py), which answers a category
 * write with the category as written.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

	@Test
	public void putAndPostSendABodyOutsideAsciiWhole() throws Exception {
		JSONObject category = new JSONObject().put("name", "Newsagency Café");
		HttpRequest put = request("categories/cat-news");
		put.put(category);
		assertEquals(200, put.response.code);
		assertEquals("Newsagency Café", new JSONObject(put.responseBody).getString("name"));
		HttpRequest post = request("categories");
		post.post(category);
		assertEquals(201, post.response.code);
		assertEquals("Newsagency Café", new JSONObject(post.responseBody).getString("name"));
	}

	/**
	 * Builds each request from a fresh ApiHeaderStore holding the resource key, without starting
	 * the SDK. The path is appended to the resource base URL as it stands.
	 */
	private static HttpRequest request(String path) {
		Context app = RuntimeEnvironment.getApplication();
		ApiHeaderStore headers = new ApiHeaderStore();
		headers.updateToken(app.getString(R.string.valtenor_key));
		HttpRequest request = headers.createRequest();
		request.url = app.getString(R.string.valtenor_api_url) + path;
		return request;
	}
}
