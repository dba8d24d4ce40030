/*
 * Loads the URL from the video_url string resource into the welcome WebView of the about layout
 * when the activity is created.
 */
package au.com.cytelix.common;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import au.com.cytelix.common.component.U;

public class Video extends Activity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(U.getLayout("about"));
		WebView webView = (WebView)findViewById(U.getId("welcome"));
	    webView.loadUrl(U.getString("video_url"));
	}

}
