/*
 * Shows and edits the stored user's settings. loadpage reads the user record and a saved beacon
 * flag into the widgets, and finishes early when no user is stored. selectCountry writes the
 * picked country and region into that same in-memory user. savePage copies the spinner and toggle
 * back, saves the beacon extra and the user, and closes the screen. The user field is the state
 * shared by these three methods, so changes reach the database only through savePage.
 */
package au.com.cytelix.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import au.com.cytelix.common.component.BasicActivity;
import au.com.cytelix.common.component.BluecatesActivity;
import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.LogEvent;
import au.com.cytelix.common.component.U;

import com.sforce.android.soap.partner.sobject.SObject;

public class Setting extends BasicActivity {
	/**
	 * Loaded once by loadpage and then changed by both the country dialog and savePage; cancelling
	 * finishes without calling saveUser.
	 */
	private SObject user = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(U.getLayout("setting"));
		setTitles(U.strId("setting"));	
		// Must run after setContentView, because it looks up every widget in that layout.
		loadpage();
		
	    Button saveBtn = (Button)findViewById(U.getId("save"));
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				savePage();						
			}
		});	    
	    
	    Button cancelBtn = (Button)findViewById(U.getId("cancelBtn"));
	    cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();						
			}
		});		
	}

	@Override
	public void onResume() {
 	  super.onResume();
 	  LogEvent.screen(LogEvent.sc_settings);
  }
	 
	private void loadpage() {
		user = CytelixApp.dbHelper.getUser();
		// finish only schedules the close, so the return is what stops the getField calls below
		// from running on a null user.
		if (user == null) {
			finish();
			return;
		}
		
		Spinner search_radius = (Spinner) findViewById(U.getId("search_radius"));
		// Stored radius values fall into bands by their upper bound. For example, 7500 is above
		// 5000 and at most 10000, so position 2 is chosen. Because savePage writes back each
		// band's upper value, saving that screen stores 10000.
		int search_radiusl = U.getInt(user.getField("Search_radius__c"));
    	if (search_radiusl <= 1000) {
    		search_radius.setSelection(0); 
		}
    	else if (search_radiusl <= 5000) {
    		search_radius.setSelection(1); 
		}
    	else if (search_radiusl <= 10000) {
    		search_radius.setSelection(2); 
		}
    	else if (search_radiusl <= 50000) {
    		search_radius.setSelection(3); 
		} 
    	else if (search_radiusl <= 100000) {
    		search_radius.setSelection(4); 
		}
    	else if (search_radiusl <= 500000) {
    		search_radius.setSelection(5); 
		}
    	else {//20000000
    		search_radius.setSelection(6); 
		}
		// When the region_au_only string reads true, the country row and its spacer row are hidden
		// and no click listener is attached, so the country cannot be changed here.
		boolean region_au_only = U.getBoolean(U.getString("region_au_only"));
		if (region_au_only == false) {			
			TableRow select_country = (TableRow) findViewById(U.getId("select_country"));
			select_country.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectCountry();
				}
			});

			String countrys = user.getField("Country__c");
			if (U.isNull(countrys) == false) {
				TextView country = (TextView) findViewById(U.getId("country"));
				country.setText(countrys);
			}
		}
		else {
			TableRow select_country = (TableRow) findViewById(U.getId("select_country"));
			select_country.setVisibility(View.GONE);
			
			TableRow select_country_span = (TableRow) findViewById(U.getId("select_country_span"));
			select_country_span.setVisibility(View.GONE);
		}
		
		ToggleButton enable_ibeacon = (ToggleButton) findViewById(U.getId("enable_ibeacon"));
		if (enable_ibeacon != null) {
			// Defaults to on when no EnableBeacon extra has been saved yet.
			boolean EnableBeacon = true;
			SObject extra = CytelixApp.dbHelper.getCustExtra("EnableBeacon");
			if (extra != null) {
				String field1 = extra.getField("Field1__c");
				EnableBeacon = U.getBoolean(field1);
			}
			enable_ibeacon.setChecked(EnableBeacon);			
		}		
		
		// Both this row and the beacon toggle are null-checked, unlike the other widgets, so
		// layouts may leave them out.
		TableRow cytelix_terms = (TableRow) findViewById(U.getId("cytelix_terms"));
		if (cytelix_terms != null) {
			cytelix_terms.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					U.openTerms(getActivity());
				}
			});
		}
		
		TextView versions = (TextView) findViewById(U.getId("versions"));
		versions.setText(U.getString("version") + " " + Client.getVersionName());
	}
	
	private void savePage() {		
		Spinner search_radius = (Spinner) findViewById(U.getId("search_radius"));
		// Positions mirror the bands in loadpage. Any other position, including the spinner's -1
		// for no selection, falls to the else branch and stores 20000000.
		int pos = search_radius.getSelectedItemPosition();
		if (pos == 0) {
			user.setField("Search_radius__c", "1000");
		}
		else if (pos == 1) {
			user.setField("Search_radius__c", "5000");
		}
		else if (pos == 2) {
			user.setField("Search_radius__c", "10000");
		}
		else if (pos == 3) {
			user.setField("Search_radius__c", "50000");
		}
		else if (pos == 4) {
			user.setField("Search_radius__c", "100000");
		}
		else if (pos == 5) {
			user.setField("Search_radius__c", "500000");
		}
		else {
			user.setField("Search_radius__c", "20000000");
		}
			

		ToggleButton enable_ibeacon = (ToggleButton) findViewById(U.getId("enable_ibeacon"));
		if (enable_ibeacon != null) {
			boolean EnableBeacon = enable_ibeacon.isChecked();

			// Uses the same EnableBeacon key that getCustExtra reads in loadpage, with the flag
			// written as yes or no.
			SObject extra = new SObject();
			extra.setField("IDX__c", "EnableBeacon");
			extra.setField("Field1__c", EnableBeacon ? "yes" : "no");
			CytelixApp.dbHelper.saveCustExtra(extra);
			CytelixApp.uploadExtra();
			BluecatesActivity.startValteNor(CytelixApp.getMainTab());
		}
		
		// Persists the radius set above together with any country and region chosen in the dialog.
		CytelixApp.dbHelper.saveUser(user);
		
		CytelixApp.setUpdateFindPage(true); 
		CytelixApp.updateDB();
		
		finish(); 
	}
	
	private void selectCountry() { 
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String what_country = U.getString("what_country");
		builder.setTitle(what_country);
	    // The array is resolved by name at runtime, so the dialog lists the entries of
	    // country_list.
	    int resId = getResources().getIdentifier("country_list", "array", getPackageName());
		
		builder.setItems(resId, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int index) {				
				// The same index picks from country_list and region_list, so the two arrays must
				// stay parallel and equal in length. A shorter region_list would throw here.
				String[] countryl = U.getStringArray("country_list");
				String countrys = countryl[index];
				
				String[] regionl = U.getStringArray("region_list");
				String regions = regionl[index];
				
				TextView country = (TextView) findViewById(U.getId("country"));
				country.setText(countrys);
				
				// Only the in-memory user changes; the choice is stored only if savePage runs
				// later.
				user.setField("Country__c", countrys);
				user.setField("Region__c", regions);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	
}
