/*
 * Shows a swipeable set of six bundled HTML pages. onCreate inflates the same "about1" layout six
 * times, points each copy's "welcome" web view at page1.html through page6.html, wraps the views
 * in MyPagerAdapter for the "aboutPager" pager and binds a circle indicator to that pager. onStart
 * and onStop call Client.flurryStart and Client.flurryStop while the screen is visible.
 */
package au.com.cytelix.common;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.CustomWebView;
import au.com.cytelix.common.component.MyPagerAdapter;
import au.com.cytelix.common.component.U;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class About extends Activity
{
	private LayoutInflater mInflater;
	private ViewPager myViewPager;
	private List<View> mListViews;
	private MyPagerAdapter myAdapter;
	
	/**
	 * Asset URL prefix: the loop appends "page" plus a one-based number, so index 0 loads
	 * page1.html and index 5 loads page6.html from the app's html assets.
	 */
	private final static String BASE_URL = "file:///android_asset/html/";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(U.getLayout("about"));
		
		mListViews = new ArrayList<View>();
		
		mInflater = getLayoutInflater();
		View[] layoutl = new View[6];
		for(int i=0; i<6; i++)
		{
			// Each inflate builds a separate view tree, so every page has its own "welcome" web
			// view. No parent is given, which leaves the pager to attach the view.
			layoutl[i] = mInflater.inflate(U.getLayout("about1"), null);
			mListViews.add(layoutl[i]);
			
			CustomWebView webView1;
			webView1 = (CustomWebView)layoutl[i].findViewById(U.getId("welcome"));
			webView1.loadUrl(BASE_URL + "page" + (i+1) + ".html");
		}
		
		myAdapter = new MyPagerAdapter(mListViews);
		myViewPager = (ViewPager)findViewById(U.getId("aboutPager"));
	    myViewPager.setAdapter(myAdapter);
	    myViewPager.setCurrentItem(0);
	    
	    CirclePageIndicator mIndicator = (CirclePageIndicator)findViewById(U.getId("aboutIndicator"));
	    mIndicator.setViewPager(myViewPager);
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
