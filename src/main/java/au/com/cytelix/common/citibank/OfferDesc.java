/*
 * Shows one offer's description. The title and HTML detail arrive as intent extras, and the detail
 * is wrapped in a page with white Helvetica text and default.css. The page is shown in a web view
 * with a transparent background, and each resume logs the restaurant description screen.
 */
package au.com.cytelix.common.citibank;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import au.com.cytelix.common.component.BasicActivity;
import au.com.cytelix.common.component.LogEvent;
import au.com.cytelix.common.component.U;

import com.readystatesoftware.viewbadger.WebViewHtml;

public class OfferDesc extends BasicActivity {
	private WebView	webView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(U.getLayout("webpage"));

		Bundle bundle = getIntent().getExtras();

		String titles = bundle.getString("title");
		this.setTitles(titles);

		webView = (WebView) this.findViewById(U.getId("webview"));

		// The detail string is concatenated without escaping, so any markup it holds is rendered
		// as HTML inside the font element.
		String detail = "<html><head><link rel='stylesheet' type='text/css' href='default.css' /></head><body text='#FFFFFF'><font face='Helvetica Neue' size='4'>"
				+ bundle.getString("detail") + "</font></body></html>";
		WebViewHtml.loadData(webView,detail);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setWebViewClient(new WebViewClient() {
		    @Override
		    public void onPageFinished(WebView view, String url) {
		        super.onPageFinished(view, url);
		        // The transparent background is applied again once the page finishes loading, in
		        // addition to the call made before the client was set.
		        webView.setBackgroundColor(Color.TRANSPARENT);
		    }
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogEvent.screen(LogEvent.sc_restaurant_descr);
	}
}
