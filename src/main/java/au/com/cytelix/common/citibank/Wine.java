/*
 * Lists the wines attached to one offer and records a wine choice. onCreate builds the adapter and
 * header and reads offerId from the intent. updatePage then loads the offer and up to three wines
 * from the local database on a background task, and fills the adapter on the UI thread. After
 * that, updateWinIcon fetches the images on another task and redraws the list. An order tap
 * reaches wineSelect through the adapter callback: it bumps the participant's stamp count, logs a
 * QR code usage row and shows an alert.
 */
package au.com.cytelix.common.citibank;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.BasicListActivity;
import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.U;

import com.android.lang.AsyncTasks;
import com.sforce.android.soap.partner.sobject.SObject;

import java.util.ArrayList;

import org.json.JSONObject;

public class Wine extends BasicListActivity implements WineAdapter.WineSelectCallback {
	private WineAdapter m_adapter;
	/**
	 * loadWine replaces this list with a new one each time. updatePage hands the new list to the
	 * adapter through updateItems.
	 */
	private ArrayList<JSONObject> wines = null;
	
	private String offerId;
	private SObject offer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		customTitle();
		setContentView(U.getLayout("wine_list"));
        
		wines = new ArrayList<JSONObject>();
		// Built with disabled = false and eligible = true, so the order buttons start enabled.
		m_adapter = new WineAdapter(getActivity(), U.getLayout("wine_row"), wines, false, true);
		m_adapter.setCallback(this);
	        
		LayoutInflater inflater = (LayoutInflater)CytelixApp.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View headerView = inflater.inflate(U.getLayout("wine_list_header"), null, false);
		// The header is added before setListAdapter. The positions passed to onListItemClick count
		// the header as position 0.
		getListView().addHeaderView(headerView);
		
		setListAdapter(m_adapter);
		
		// The intent must carry extras. Without them, getExtras() returns null and onCreate
		// throws.
		offerId = getIntent().getExtras().getString("offerId");
		
		updatePage();
	}
	
	private void updatePage() {
		showProgress();
		U.startTask(new AsyncTasks() {
			@Override
			public void run() {
				try {
					loadWine();
        			
        			hideProgress();
        			
        			runOnUiThread(new Runnable() {
        				@Override
        				public void run() {
        					// the offer is gone and the activity is already finishing
        					if (offer == null)
        						return;
        					
        					String name = offer.getField("Name");
        					
        					setTitles(name);
        					
        					// getView reads rows from the list passed to updateItems. clear and
        					// add rebuild the list the ArrayAdapter was built with, which sets the
        					// row count. Both end up holding the same wines in the same order.
        					m_adapter.updateItems(wines);
        					m_adapter.clear();
	        	
        					if (wines != null && wines.size() > 0) {
        						for (int i=0; i<wines.size(); i++)
        							m_adapter.add(wines.get(i));
        					}
        					
        					m_adapter.notifyDataSetChanged();
	        	
        					updateWinIcon();
        				}
        			});
				} catch (Exception e) {
					e.printStackTrace();
					hideProgress();
				}
			}
    	});
    }
    
    private void loadWine() {
		// Runs on the background task. A missing offer finishes the activity and leaves `offer`
		// null, so the UI callback returns early. Field1__c, Field2__c and Field3__c are checked
		// in that order. Each non-empty id found locally is added. Each id not found triggers
		// CytelixApp.updateWine(offer) and is skipped, so the list can hold fewer than three
		// wines.
		offer = CytelixApp.getOffersUpdate(offerId);
		if (offer == null) {
			finish();
			return;
		}
		
		wines = new ArrayList<JSONObject>();
		
		String field1 = offer.getField("Field1__c");
		if (!U.isNull(field1)) {
			JSONObject wine = CytelixApp.dbHelper.getWine(field1);
			if (wine != null)
				wines.add(wine);
			else
				CytelixApp.updateWine(offer);
		}
		
		String field2 = offer.getField("Field2__c");
		if (!U.isNull(field2)) {
			JSONObject wine = CytelixApp.dbHelper.getWine(field2);
			if (wine != null)
				wines.add(wine);
			else
				CytelixApp.updateWine(offer);
		}
		
		String field3 = offer.getField("Field3__c");
		if (!U.isNull(field3)) {
			JSONObject wine = CytelixApp.dbHelper.getWine(field3);
			if (wine != null)
				wines.add(wine);
			else
				CytelixApp.updateWine(offer);
		}
	}
	
	private void updateWinIcon() {
		// Calls getImage with true for every wine off the UI thread, then calls
		// notifyDataSetChanged so getView runs its getImage(..., false) lookups again.
		U.startTask(new AsyncTasks() {
			@Override
			public void run() {
				try {
					for (int i=0; i<wines.size(); i++) {
						JSONObject win = wines.get(i);
						String imageURL = U.json(win, "ImageURL");
						CytelixApp.getImage(imageURL, true);
					}
				
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							m_adapter.notifyDataSetChanged();
						}
					});
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			// Taps on rows are only logged. Ordering goes through the button callback instead.
			Client.dump("onListItemClick position=" + position);

		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	@Override
	public void wineSelect(JSONObject win, int pos) {
		try {
			String partId = "";
			int numStamped = 0;
			SObject part = CytelixApp.getParticipatingUser(offerId);
			if (part != null) {
				partId = part.getId();
				numStamped = U.getInt(part.getField("NumStamped__c")) + 1;
				part.setField("NumStamped__c", numStamped+"");
				CytelixApp.saveParticipating(part);
			}
			
			String offerType = offer.getField("OfferType__c");
			// The QR code value logged with the usage row is read from the app setting
			// "FreeWines_QRCode", not from the wine.
			String qrcode = CytelixApp.dbHelper.getApp("FreeWines_QRCode");
	        CytelixApp.dbHelper.saveQRCodesUsage(offerId, qrcode, partId, null, "Validate", numStamped, 0, 0, offerType, (pos+1)+"", null, U.json(win, "Id"));
	        
			U.alert(this, U.getString("show_waiter"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
