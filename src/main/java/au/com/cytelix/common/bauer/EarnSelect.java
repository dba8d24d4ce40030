/*
 * Lets the user tick several offer inventory rows and send them together to the scan screen.
 * loadPage queries the local database on a background task for three groups: favourited
 * non-featured, featured, and remaining non-featured. updatePage then runs on the UI thread and
 * builds one sectioned list, with an EarnSelectAdapter for each non-empty group. Each checkbox
 * change calls back into itemSelect, which enables or disables the buy buttons from the current
 * selection. buy gathers the ticked ids, may first run a database update through checkLimit, and
 * passes a comma-joined id string to ScanBauerActivity through the main tab before closing this
 * screen.
 */
package au.com.cytelix.common.bauer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.BasicActivity;
import au.com.cytelix.common.component.LogEvent;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.page.RequestCode;

import com.android.lang.AsyncTasks;
import com.readystatesoftware.viewbadger.SessionListAdapter;
import com.sforce.android.soap.partner.sobject.SObject;

import java.util.ArrayList;

public class EarnSelect extends BasicActivity implements EarnSelectAdapter.ItemSelectCallback {
	
	private ListView offerListView;
	private View footerView;
	
	/**
	 * One adapter per section; each stays null when its list is empty, and getSelectInv skips null
	 * ones.
	 */
	private EarnSelectAdapter adapter1;
	private EarnSelectAdapter adapter2;
	private EarnSelectAdapter adapter3;
	
	private SessionListAdapter adapter;	
	
	/**
	 * Filled on the background task in loadPage and read on the UI thread afterwards.
	 */
	private ArrayList<SObject> list1 = null;
	private ArrayList<SObject> list2 = null;
	private ArrayList<SObject> list3 = null;
	
	/**
	 * Result of the database update in checkLimit, written on the background thread and read in
	 * the posted Runnable.
	 */
	private boolean updatet;
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);	
        setContentView(U.getLayout("earn_select"));
        setTitles(U.getString("multi_buy"), U.getLayout("earn_select_title"));
      
        loadPage();
	}
	
	@Override
	public  void onResume() {
		super.onResume();
		LogEvent.screen(LogEvent.sc_multibuy);
	}
	
	public void loadPage() {
		U.startTask(new AsyncTasks(){ 
			public void run() { 
				try {		
					
					// Favourites exclude featured rows, so a featured favourite appears only once,
					// under Featured; the first and third queries together cover every
					// non-featured row.
					list1 = CytelixApp.dbHelper.getOfferInv("Featured!=1 and id in (select OfferInv from OfferInvFav)",0);
					
					list2 = CytelixApp.dbHelper.getOfferInv("Featured=1",0);
					
					list3 = CytelixApp.dbHelper.getOfferInv("Featured!=1 and id not in (select OfferInv from OfferInvFav)",0);	
					
					// Views may only be touched on the UI thread, so building the list is posted
					// there after all three queries finish; an exception in any query skips the
					// page build.
					runOnUiThread(new Runnable() {
			    		public void run() {	
			    			updatePage();
			    		}
			    	});
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		});	
	}

	private void updatePage()
    {
		offerListView = (ListView)findViewById(U.getId("offer_list"));
		
		
		footerView = ( (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE )).inflate(U.getLayout("earn_select_footer"), null, false);
		offerListView.addFooterView(footerView);		
		
		
        // Sections are added in a fixed order: favourites, featured, then the rest under a blank
        // title; a null or empty list adds no section.
        adapter = new SessionListAdapter(this, U.getLayout("list_header"));
        
        if( list1 != null && list1.size() > 0) {
            adapter1 = new EarnSelectAdapter(this, U.getLayout("offerrow"), list1);
            adapter1.setCallback(this);
            adapter.addSection(U.getString("favourites") , adapter1);  
        }
        
        if( list2 != null && list2.size() > 0) {
            adapter2 = new EarnSelectAdapter(this, U.getLayout("offerrow"),list2);
            adapter2.setCallback(this);
            adapter.addSection(U.getString("Featured") , adapter2); 
        }
        
        if( list3 != null && list3.size() > 0) {
            adapter3 = new EarnSelectAdapter(this, U.getLayout("offerrow"), list3);
            adapter3.setCallback(this);
            adapter.addSection(" " , adapter3);  
        }   
        
        offerListView.setAdapter(adapter);
		
        LinearLayout button_line = (LinearLayout)findViewById(U.getId("button_line"));
		button_line.setVisibility(LinearLayout.VISIBLE);
		
		Button buyTitleBtn = (Button)findViewById(U.getId("buyTitleBtn"));
		buyTitleBtn.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					buy();							
				}
		});
		
		Button buy_btn = (Button)findViewById(U.getId("buy_btn"));
		buy_btn.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
						buy();						
				}
			});		

		// Icons are fetched after the adapter is set, so rows first draw without them and are
		// refreshed when the fetch completes.
		updateOfferIcon();
		
		// Runs once here so the buttons start in the state that matches no selection.
		itemSelect();
    }	
	
	private void buy() {
		// getSelectInv(true) returns null after any of its alerts or once it has started
		// checkLimit, so nothing is launched on those paths.
		String invs = getSelectInv(true);
		if(!U.isNull(invs)) {
			// go to scan
			Intent intent = new Intent();
			intent.setClass(CytelixApp.getContext(), ScanBauerActivity.class);
			Bundle bundle=new Bundle();	
			bundle.putString("offer_inv", invs);
			bundle.putString("listType", "0");
			intent.putExtras(bundle);
			// The ids are also stored on the main tab, and the main tab starts the scan for
			// result, so the result goes to it rather than to this activity, which finishes right
			// after.
			CytelixApp.getMainTab().setOfferInvs(invs, 0);
			CytelixApp.getMainTab().startActivityForResult(intent, RequestCode.offer_scan);
			finish();
		}				
	}

	
	private void updateOfferIcon() {
		//for all related icons
		U.startTask(new AsyncTasks(){ 
			public void run() { 
				try {
					// Calls the one-argument getImage for every Icon__c in all three lists; the
					// later notifyDataSetChanged makes rows rebind and call getImage(...,false)
					// for their icons.
					for(int i = 0 ; i < list1.size(); i++) {
						SObject offerInv = list1.get(i);
						CytelixApp.getImage( offerInv.getField("Icon__c"));
					}		
					for(int i = 0 ; i < list2.size(); i++) {
						SObject offerInv = list2.get(i);
						CytelixApp.getImage( offerInv.getField("Icon__c"));
					}	
					for(int i = 0 ; i < list3.size(); i++) {
						SObject offerInv = list3.get(i);
						CytelixApp.getImage( offerInv.getField("Icon__c"));
					}
						
					runOnUiThread(new Runnable() {
			    		public void run() {					
			    			adapter.notifyDataSetChanged();
			    		}
			    	});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Runs CytelixApp.updateDBProc(true) in the background. On success buy is called again, which
	 * re-runs every check in getSelectInv, including the scan limit; on failure a connection alert
	 * is shown.
	 */
	private void checkLimit() {
		U.startTask(new AsyncTasks(){ 
			public void run() { 
				try { 
					showProgress();
					updatet = CytelixApp.updateDBProc(true);		
					hideProgress();
				    runOnUiThread(new Runnable() {
				    	public void run() {	
				    		if(updatet) {
				    			buy();
				    		} else {
				    			U.alert(getActivity(), U.strId("need_connection_to_valid"));
				    		}				    		
					    }
				    });	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});			
	}
	
	/**
	 * Collects checked ids in section order: favourites, featured, then the rest. With alert true
	 * the checks run in order: none selected alerts and returns null; a failed
	 * CytelixApp.checkScanLimit starts checkLimit and returns null; more than 8 alerts and returns
	 * null. So 9 ticks with a failing limit go through checkLimit first and get the maximum alert
	 * only when buy retries.
	 */
	private String getSelectInv(boolean alert) {
		
		ArrayList<String> list = new ArrayList<String>();
		
		if( adapter1 != null) {
			list.addAll(adapter1.getSelectOfferInv());
		}		
		if( adapter2 != null) {
			list.addAll(adapter2.getSelectOfferInv());
		}
		if( adapter3 != null) {
			list.addAll(adapter3.getSelectOfferInv());
		}	
		
		if (alert) {
			if ( list.size() == 0) {
				U.alert(getActivity(), U.getString("please_choose"));
				return null;
			} else if ( list.size() > 0 && ! CytelixApp.checkScanLimit()) {
				checkLimit();
				return null;	
			} else if ( list.size() > 8 ) {
				U.alert(getActivity(), U.getString("stamp_select_max"));
				return null;
			}
		}	
		
		String invs = "";
		// A comma goes before an id only once U.isNull reports invs as non-empty, so ids a, b and
		// c join as a,b,c.
		for (int i=0; i < list.size(); i++) {
			if (!U.isNull(invs)) 
				invs += ",";
			invs += list.get(i);
		}
		
		
		return invs;
	}
	

	/**
	 * Called by each EarnSelectAdapter on every checkbox change; uses getSelectInv(false), so no
	 * alerts or limit check run while ticking, and both buttons are looked up again on each call.
	 */
	@Override
	public void itemSelect() {
		
		Button buy_btn = (Button)findViewById(U.getId("buy_btn"));
		Button buyTitleBtn = (Button)findViewById(U.getId("buyTitleBtn"));
		
		String sels = getSelectInv(false);
		
		if(U.isNull(sels) ) {
			buy_btn.setEnabled(false);
			buy_btn.setTextColor( U.getColor("disable_btn_text") );
			buyTitleBtn.setVisibility(Button.GONE);
		} else {
			buy_btn.setEnabled(true);
			buy_btn.setTextColor( Color.WHITE );
			buyTitleBtn.setVisibility(Button.VISIBLE);
		}		
	}
	

}
