package com.sforce.android.soap.partner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Stand-in for the HTTP helper of the Salesforce client: plain GETs over HttpURLConnection.
 * Both methods return null when the request fails or the reply is not HTTP 200.
 */
public class HttpClientFactory {

	private static final int TIMEOUT = 15000;

	public static String getHttp(String url) {
		byte[] body = get(url);
		if (body == null) {
			return null;
		}
		try {
			return new String(body, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	public static ByteArrayBuffer getByte(String url) {
		byte[] body = get(url);
		if (body == null) {
			return null;
		}
		ByteArrayBuffer buffer = new ByteArrayBuffer(body.length);
		buffer.append(body, 0, body.length);
		return buffer;
	}

	static byte[] read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		while ((n = in.read(chunk)) > 0) {
			out.write(chunk, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static byte[] get(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return read(conn.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
