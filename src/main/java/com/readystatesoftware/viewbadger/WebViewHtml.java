/*
 * Loads the string as UTF-8 HTML with the asset folder as its base URL and no history URL.
 */
package com.readystatesoftware.viewbadger;

import android.webkit.WebView;

/**
 * Shows an HTML string in a WebView. Relative links (e.g. default.css) resolve against the app's
 * assets.
 */
public class WebViewHtml {

	public static void loadData(WebView webView, String html) {
		webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
	}
}
