/*
 * Displays a single bundled page, WelcomePush.html from the app's html assets, in the web view of
 * the "about2" layout. It calls Client.flurryStart and Client.flurryStop as the screen starts and
 * stops.
 */
package au.com.cytelix.common;

import android.app.Activity;
import android.os.Bundle;

import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.CustomWebView;
import au.com.cytelix.common.component.U;

public class Favourite extends Activity
{
	private final static String BASE_URL = "file:///android_asset/html/";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(U.getLayout("about2"));
		
		CustomWebView webView;
		webView = (CustomWebView)findViewById(U.getId("welcomePush"));
		webView.loadUrl(BASE_URL + "WelcomePush.html");
	}
	
	@Override
    public void onStart() 
    {
        super.onStart();
        Client.flurryStart(this);
    }

	@Override
    public void onStop() 
	{
        super.onStop();
        Client.flurryStop(this);
	}
}
