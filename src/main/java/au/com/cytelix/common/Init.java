/*
 * Entry screen for new or returning users: a pager of bundled HTML welcome pages plus sign-up and
 * login buttons. The page count and file names depend on the Bauer and FreeWines variant checks.
 * Sign-up routes to Terms, Signup2 or a country picker. The picker, selectCountry, writes the
 * chosen country and region onto the cached user, saves it, opens Terms or SignupCitiBank and
 * closes this screen. Login always opens Login and closes this screen.
 */
package au.com.cytelix.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import au.com.cytelix.common.bauer.Bauer;
import au.com.cytelix.common.citibank.Citibank;
import au.com.cytelix.common.citibank.SignupCitiBank;
import au.com.cytelix.common.component.BasicActivity;
import au.com.cytelix.common.component.CustomWebView;
import au.com.cytelix.common.component.MyPagerAdapter;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.freewines.FreeWines;

import com.sforce.android.soap.partner.sobject.SObject;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class Init extends BasicActivity
{
	private LayoutInflater mInflater;
	private ViewPager myViewPager;
	private List<View> mListViews;
	private MyPagerAdapter myAdapter;
	
	private final static String BASE_URL = "file:///android_asset/html/";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(U.getLayout("init"));
		setTitles(U.strId("init_title"), U.getLayout("init_title"));
		hideBackButton();
		
		mListViews = new ArrayList<View>();
		
		mInflater = getLayoutInflater();
		
		// Five welcome pages by default and three when Bauer.isBauer() is true. File numbers run
		// from 1 up to this count.
		int page = 5;
		if(Bauer.isBauer()) page = 3;
		
		View[] layoutl = new View[page];
		for(int i=0; i<page; i++)
		{
			layoutl[i] = mInflater.inflate(U.getLayout("about1"), null);
			mListViews.add(layoutl[i]);
			
			CustomWebView webView1;
			webView1 = (CustomWebView)layoutl[i].findViewById(U.getId("welcome"));
			if(FreeWines.isWineApp())
			{
				// Wine apps add a language suffix from U.getLang() and fall back to the _EN file
				// when that asset is missing. For example, page 2 tries page2_<lang>.html, then
				// page2_EN.html.
				String files = BASE_URL + "page" + (i+1) + "_" + U.getLang() + ".html";
				if(!U.isAssetExists(getActivity(), files)) files = BASE_URL + "page" + (i+1) + "_EN.html";
				webView1.loadUrl(files);
			}
			else
			{
				webView1.loadUrl(BASE_URL + "page" + (i+1) + ".html");
			}
		}
		
		myAdapter = new MyPagerAdapter(mListViews);
		myViewPager = (ViewPager)findViewById(U.getId("pageDetail"));
	    myViewPager.setAdapter(myAdapter);
	    myViewPager.setCurrentItem(0);
	    
	    CirclePageIndicator mIndicator = (CirclePageIndicator)findViewById(U.getId("pageIndicator"));
	    mIndicator.setViewPager(myViewPager);
	    mIndicator.setShowLog(true);
	    
    	Button signupBtn = (Button)findViewById(U.getId("signupBtn"));
    	signupBtn.setOnClickListener(new View.OnClickListener() 
		{
            @Override
			public void onClick(View v) 
            {
            	// FreeWines is tested before Bauer, so an app where both were true would take the
            	// FreeWines path.
            	if(FreeWines.isFreeWines())
            	{
            		String region_au_only = U.getString("region_au_only");
            		// The boolean is looked up by the value of the region_au_only string. When it
            		// is true the country picker is skipped and Terms opens directly; this screen
            		// is not finished on that path.
            		if(U.getBoolean(region_au_only))
            		{
            			Intent intent = new Intent(CytelixApp.getContext(), Terms.class);
            			startActivity(intent);
            		}
            		else
            		{
            			selectCountry();
            		}
            	}
            	else if(Bauer.isBauer())
            	{
            		Intent intent = new Intent(CytelixApp.getContext(), Signup2.class);
        			startActivity(intent);
        			
        			// Only the Bauer path closes this screen right after opening the next one.
        			finish();
            	}
            	else
            	{
            		selectCountry();
            	}
            }
		});
    	
    	Button loginBtn = (Button)findViewById(U.getId("loginBtn"));
    	loginBtn.setOnClickListener(new View.OnClickListener() 
		{
            @Override
			public void onClick(View v) 
            {
    			Intent intent = new Intent(CytelixApp.getContext(), Login.class);
    			startActivity(intent);
    			
    			finish();
            }
    	});
	}

	/**
	 * Shows a single-choice list of countries. Picking one stores both the country and the region
	 * at the same index, then moves on and finishes this screen.
	 */
	private void selectCountry()
	{
		AlertDialog.Builder builder  = new AlertDialog.Builder(getActivity());
		String what_country = U.getString("what_country");
		builder.setTitle(what_country);
		
		// The list items come from the "country_list" array resource found by name. The tapped
		// index is then used for both country_list and region_list, so the two arrays must be
		// equal in length and in matching order.
		int resId = getResources().getIdentifier("country_list", "array", getPackageName());
		builder.setItems(resId, new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int index) {
	        	
	        	String[] countryl = U.getStringArray("country_list");
	        	String countrys = countryl[index];
	        	
	        	String[] regionl = U.getStringArray("region_list");
	        	String regions = regionl[index];
	        	
	        	// Country and region are saved to the database before the next screen starts, so
	        	// that screen already sees them.
	        	SObject user = CytelixApp.dbHelper.getUser();
	        	user.setField("Country__c", countrys);
	        	user.setField("Region__c", regions);
	        	CytelixApp.dbHelper.saveUser(user);
	        	
	        	// Citibank and FreeWines variants go to Terms; every other variant goes to
	        	// SignupCitiBank.
	        	if(Citibank.isCitibank() || FreeWines.isFreeWines())
	        	{
	        		Intent intent = new Intent(CytelixApp.getContext(), Terms.class);
	    			startActivity(intent);
	        	}
	        	else
	        	{
	        		Intent intent = new Intent(CytelixApp.getContext(), SignupCitiBank.class);
	    			startActivity(intent);
	        	}
	        	
	        	finish();
		    }
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
}
