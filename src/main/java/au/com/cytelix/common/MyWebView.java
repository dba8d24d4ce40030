/*
 * Opens the URL from the urls extra in a full-screen WebView with JavaScript on and caching off,
 * titled by the titles extra or left blank. Wide-viewport and overview modes fit pages to the
 * screen width, and the plain WebViewClient keeps followed links inside this view rather than
 * handing them to a browser.
 */
package au.com.cytelix.common;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import au.com.cytelix.common.component.BasicActivity;
import au.com.cytelix.common.component.LogEvent;
import au.com.cytelix.common.component.U;

public class MyWebView extends BasicActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(U.getLayout("web_view"));

		Bundle bundle = getIntent().getExtras();
		final String urls = bundle.getString("urls");
		final String titles = bundle.getString("titles");
		if(!U.isNull(titles))
			setTitles(titles);
		else
			setTitles("");

		WebView webView = (WebView) findViewById(U.getId("webview"));
		
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
	    webView.setPadding(0, 0, 0, 0);
	    webView.setWebViewClient(new WebViewClient());
	    webView.loadUrl(urls);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		LogEvent.screen(LogEvent.sc_webpage);
	}
}
