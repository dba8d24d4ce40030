/*
 * Welcome screen built on FacebookActivity: a pager of "about1" to "aboutN" layouts plus sign-up
 * and login buttons whose targets depend on the variant checks. DineWithWine apps get no sign-up
 * handler, and their login button opens Terms instead of Login. FreeWines and the default variant
 * pick a country first, while Bauer goes straight to Signup2. onResume logs the initial-screen
 * event each time the screen returns to the front.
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
import au.com.cytelix.common.citibank.SignupCitiBank;
import au.com.cytelix.common.component.FacebookActivity;
import au.com.cytelix.common.component.LogEvent;
import au.com.cytelix.common.component.MyPagerAdapter;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.dinewithwine.DineWithWine;
import au.com.cytelix.common.freewines.FreeWines;

import com.sforce.android.soap.partner.sobject.SObject;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class Init2 extends FacebookActivity
{
	private LayoutInflater mInflater;
	private ViewPager myViewPager;
	private List<View> mListViews;
	private MyPagerAdapter myAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate so the value is already in place when the superclass's
		// onCreate runs.
		titleb = false;
		
		super.onCreate(savedInstanceState);
		
		setContentView(U.getLayout("init2"));
		
		mListViews = new ArrayList<View>();
		
		mInflater = getLayoutInflater();
		
		// Four layouts by default (about1 to about4) and three for Bauer (about1 to about3).
		// Unlike Init, these are separate layouts rather than web pages.
		int page = 4;
		if(Bauer.isBauer()) page = 3;
		
		for(int i=1; i<=page; i++)
		{
			View view = mInflater.inflate(U.getLayout("about" + i), null);
			mListViews.add(view);
		}
	    
		myAdapter = new MyPagerAdapter(mListViews);
		myViewPager = (ViewPager)findViewById(U.getId("pageDetail"));
	    myViewPager.setAdapter(myAdapter);
	    myViewPager.setCurrentItem(0);
	    
	    CirclePageIndicator mIndicator = (CirclePageIndicator)findViewById(U.getId("pageIndicator"));
	    mIndicator.setViewPager(myViewPager);
	    
	    // Under DineWithWine the sign-up button gets no listener, so tapping it does nothing.
	    if(!DineWithWine.isDineWithWine())
	    {
	    	Button signupBtn = (Button)findViewById(U.getId("signupBtn"));
	    	signupBtn.setOnClickListener(new View.OnClickListener() 
			{
	            @Override
				public void onClick(View v) 
	            {
	            	// FreeWines and the default branch both open the country picker; only Bauer
	            	// differs, going straight to Signup2 and closing this screen.
	            	if(FreeWines.isFreeWines())
	            	{
	            		selectCountry();
	            	}
	            	else if(Bauer.isBauer())
	            	{
	            		Intent intent = new Intent(CytelixApp.getContext(), Signup2.class);
	        			startActivity(intent);
	        			
	        			finish();
	            	}
	            	else
	            	{
	            		selectCountry();
	            	}
	            }
			});
	    }
	    
    	Button loginBtn = (Button)findViewById(U.getId("loginBtn"));
    	loginBtn.setOnClickListener(new View.OnClickListener() 
		{
            @Override
			public void onClick(View v) 
            {
            	// The Terms path leaves this screen on the back stack, while the Login path
            	// finishes it.
            	if(DineWithWine.isDineWithWine())
            	{
        			Intent intent = new Intent(CytelixApp.getContext(), Terms.class);
        			startActivity(intent);
            	}
            	else
            	{
        			Intent intent = new Intent(CytelixApp.getContext(), Login.class);
        			startActivity(intent);
        			
        			finish();
            	}
            }
    	});
    	
    	// showLoginButton is called only for apps that are neither DineWithWine nor FreeWines.
    	if(!DineWithWine.isDineWithWine() && !FreeWines.isFreeWines()) showLoginButton();
	}
	
	@Override
    public void onResume() 
	{
        super.onResume();
        // Runs on every resume, not only the first display, so returning from Terms logs the
        // initial screen again.
        LogEvent.screen(LogEvent.sc_initial);
	}
	
	private void selectCountry()
	{
		AlertDialog.Builder builder  = new AlertDialog.Builder(getActivity());
		String what_country = U.getString("what_country");
		builder.setTitle(what_country);
		
		// As in Init, the list indices must line up with both country_list and region_list,
		// because the tapped index reads both arrays.
		int resId = getResources().getIdentifier("country_list", "array", getPackageName());
		builder.setItems(resId, new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int index) {
	        	
	        	String[] countryl = U.getStringArray("country_list");
	        	String countrys = countryl[index];
	        	
	        	String[] regionl = U.getStringArray("region_list");
	        	String regions = regionl[index];
	        	
	        	SObject user = CytelixApp.dbHelper.getUser();
	        	user.setField("Country__c", countrys);
	        	user.setField("Region__c", regions);
	        	CytelixApp.dbHelper.saveUser(user);
	        	
	        	// Here the split uses FreeWines.isWineApp() rather than the Citibank or FreeWines
	        	// test used in Init; wine apps go to Terms, all others to SignupCitiBank.
	        	if(FreeWines.isWineApp())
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
