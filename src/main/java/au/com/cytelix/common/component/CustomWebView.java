/*
 * Adds nothing to WebView; the two constructors let it be created in code or inflated from a
 * layout with attributes.
 */
package au.com.cytelix.common.component;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView that the about1/about2 layouts name (ids welcome, welcomePush); the pages it shows
 * are loaded with loadUrl.
 */
public class CustomWebView extends WebView {

	public CustomWebView(Context context) {
		super(context);
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
