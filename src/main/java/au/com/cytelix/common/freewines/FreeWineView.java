/*
 * Lists up to three wines from one offer and records the one the user picks. onCreate builds a
 * WineAdapter whose disabled and eligible flags come from local CustExtra records. updatePage then
 * loads the offer and its wines in the background, fills the adapter on the UI thread and fetches
 * images afterwards. A pick reaches wineSelect through the adapter callback and opens WineConfirm.
 * On RESULT_OK, wineSelectWine adds a stamp, updates the daily counter and the Ineligible record,
 * saves a QR code usage (optionally after a survey), uploads and finishes. The offer and wines
 * fields are shared between background and UI code.
 */
package au.com.cytelix.common.freewines;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.citibank.WineAdapter;
import au.com.cytelix.common.component.BasicListActivity;
import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.LogEvent;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.dinewithwine.DineWithWine;
import au.com.cytelix.common.page.RequestCode;

import com.android.lang.AsyncTasks;
import com.sforce.android.soap.partner.sobject.SObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FreeWineView extends BasicListActivity implements WineAdapter.WineSelectCallback
{
	/**
	 * Orders allowed per calendar day. With 1, the first order of a day disables the list until
	 * the date changes.
	 */
	private static int win_day_max = 1;
	private WineAdapter m_adapter;
	private ArrayList<JSONObject> wines = null;
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		customTitle();
		setContentView(U.getLayout("wine_list"));
		boolean disableb = checkDisabled();
		boolean eligibleb = checkEligible(); 
        wines = new ArrayList<JSONObject>(); 
        m_adapter = new WineAdapter(getActivity(), U.getLayout("wine_row"), wines, disableb, eligibleb);
        m_adapter.setCallback(this);
        LayoutInflater li = (LayoutInflater) CytelixApp.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerView  = li.inflate(U.getLayout("wine_list_header"), null, false);
        getListView().addHeaderView(headerView); 
		setListAdapter(m_adapter);
		offerId = this.getIntent().getExtras().getString("offerId");
		updatePage();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		LogEvent.screen(LogEvent.sc_wine);
	}
	
	/**
	 * Only DineWithWine can be ineligible. The adapter gets eligible false when Field2__c and
	 * Field3__c of the Ineligible record are both "1".
	 */
	private boolean checkEligible() { 
		if (DineWithWine.isDineWithWine())
		{
			SObject Ineligible = CytelixApp.getIneligible();
			String field2 = Ineligible.getField("Field2__c");
			String field3 = Ineligible.getField("Field3__c");	
			if ("1".equals(field2) && "1".equals(field3))
				return false;
		}
		return true;
	}
	
	/**
	 * Reads the WineOrderedLast record written by saveCustExtras: Field1__c holds the last order
	 * time and Field2__c holds that day's count. The list is disabled only when the last order was
	 * today and the count has reached win_day_max. For example, a count of 1 from today gives
	 * true, but the same count from yesterday gives false. A missing record or an empty time
	 * leaves the list enabled.
	 */
	private boolean checkDisabled()
	{
		boolean disableb = false;
		SObject extra = CytelixApp.dbHelper.getCustExtra("WineOrderedLast");
		if (extra != null)
		{
			String field1 = extra.getField("Field1__c");
			String field2 = extra.getField("Field2__c");
			if (!U.isNull(field1))
			{
				Date time = U.getDateTime(field1);
				int num = U.getInt(field2);
				if (U.isSameDay(time, new Date()))
					if (num>=win_day_max)
						disableb = true;
			}
		}
		return disableb;
	}
	
	private SObject offer;
	private String offerId;
	/**
	 * loadWine runs on the worker thread, and the adapter is touched only inside runOnUiThread.
	 * When the offer is missing, loadWine has already called finish() and nothing is posted.
	 */
	private void updatePage()
	{
		showProgress(); 
		U.startTask(new AsyncTasks() {
			@Override
			public void run() {
				try{
					loadWine();
	
					hideProgress();
					if (offer != null) 
						runOnUiThread(new Runnable() { 
							public void run() {
								try{
									String name = offer.getField("Name");
									setTitles( name );
									m_adapter.updateItems(wines);
									m_adapter.clear();
									if (wines != null && wines.size()>0)
										for (int i=0; i<wines.size(); i++)
											m_adapter.add(wines.get(i));
									m_adapter.notifyDataSetChanged();
						            // Images are fetched only after the rows are filled, so the
						            // text shows first and the list is redrawn when the fetches
						            // end.
						            updateWinIcon();
								}catch(Exception e){
									e.printStackTrace();
								} 
						      }
						});
				}catch(Exception e){
					e.printStackTrace();
				} 
			}});
	}
	
	/**
	 * Rebuilds wines from the offer's Field1__c, Field2__c and Field3__c. Each is a wine key
	 * looked up in the local database, and the slot order is kept. A key with no local wine is
	 * skipped and CytelixApp.updateWine(offer) is called instead. For example, if only the second
	 * wine is cached, the list holds just that one entry.
	 */
	private void loadWine()
	{ 
		offer = CytelixApp.getOffersUpdate(offerId);
		if (offer == null)
		{
			Client.dump("loadWine null offer");
			finish();
		}else{
	        wines = new ArrayList<JSONObject>(); 
			String field1 = offer.getField("Field1__c");
			if (!U.isNull(field1))
			{
				JSONObject wine = CytelixApp.dbHelper.getWine(field1);
				if (wine != null)
					wines.add(wine);
				else
					CytelixApp.updateWine(offer);
			}
			String field2 = offer.getField("Field2__c");
			if (!U.isNull(field2))
			{
				JSONObject wine = CytelixApp.dbHelper.getWine(field2);
				if (wine != null)
					wines.add(wine);
				else
					CytelixApp.updateWine(offer);
			}
			String field3 = offer.getField("Field3__c");
			if (!U.isNull(field3))
			{
				JSONObject wine = CytelixApp.dbHelper.getWine(field3);
				if (wine != null)
					wines.add(wine);
				else
					CytelixApp.updateWine(offer);
			}
		}
	}
	
	/**
	 * Calls CytelixApp.getImage on each wine's ImageURL in a background task, then redraws the
	 * list on the UI thread once every call has returned.
	 */
	private void updateWinIcon()
	{
		U.startTask(new AsyncTasks() {
			@Override
			public void run() {
				try{
					for (int i=0; i<wines.size(); i++)
					{
						CytelixApp.getImage(U.json(wines.get(i),"ImageURL"), true);
					}
					runOnUiThread(new Runnable() { 
						public void run() { 
							m_adapter.notifyDataSetChanged();
					      }});
				}catch(Exception e){
					e.printStackTrace();
				} 
			}});
	}
 

	/**
	 * Row taps only log the position. Ordering is driven by the adapter's wineSelect callback
	 * instead.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try{
			Client.dump("onListItemClick position="+position);
		}catch(Exception e){
			e.printStackTrace();
		} 
	}

	/**
	 * Sends the wine JSON, its position as a string and the offer name to WineConfirm.
	 * onActivityResult reads the same wine and pos extras back from the result. A missing or bad
	 * extra is caught and printed, and no order is recorded.
	 */
	@Override
	public void wineSelect(JSONObject wine, int pos) { 
		LogEvent.event(LogEvent.ev_wine_order);
		Intent i = new Intent(this, WineConfirm.class);
		Bundle bundle = new Bundle();
		bundle.putString("wine", wine.toString());
		bundle.putString("pos", ""+pos);
		bundle.putString("offer", offer.getField("Name"));
		i.putExtras(bundle); 
		startActivityForResult(i, RequestCode.wine_confirm);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RequestCode.wine_confirm && resultCode == Activity.RESULT_OK)
		{ 
			try{
				String wines = data.getExtras().getString("wine");
				String poss = data.getExtras().getString("pos");
				JSONObject wine = new JSONObject(wines);
				int  pos = U.getInt(poss);
				wineSelectWine(wine, pos);
			}catch(Exception e){
				e.printStackTrace();
			} 
		}
	}

	/**
	 * Makes sure the offer has a participating record, creating it and reading it again if needed,
	 * then adds one to NumStamped__c: "3" becomes "4". If the record still cannot be read, partId
	 * stays empty. saveCustExtras runs before the survey, so the daily limit is recorded even
	 * while the dialog is open.
	 */
	private void wineSelectWine(JSONObject wine, int pos) {
		try{ 
			SObject part = CytelixApp.getParticipatingUser(offerId);
			if(part==null)
			{
				CytelixApp.createParticipating(offerId, "", true, false);
				part = CytelixApp.getParticipatingUser(offerId);
			}
			String partId = "";
			if (part != null)
			{
				partId = part.getId();
				int numStamped = U.getInt(part.getField("NumStamped__c"))+1;
				part.setField("NumStamped__c", numStamped+"");
				CytelixApp.saveParticipating(part);
			}
			String offerType = offer.getField("OfferType__c");
			String qrcode = CytelixApp.dbHelper.getApp("FreeWines_QRCode"); 
			saveCustExtras(wine); 
			showSurvey(wine, pos, qrcode, partId, offerType);
		}catch(Exception e){
			e.printStackTrace();
		} 
	}
	
	/**
	 * When the offer has a survey, Option1__c to OptionN__c become a pick list. Choosing item k
	 * saves k as the answer; the second listener saves numOption, one past the last option index
	 * (3 for options 0 to 2). Without a survey the answer saved is 0. The position is stored
	 * one-based, so list position 0 is saved as "1". Every path ends in done().
	 */
	private void showSurvey(final JSONObject win, final int pos, final String qrcode, final String partId, final String offerType)
	{
		SObject offerSurvey = CytelixApp.dbHelper.getOfferSurvey(offerId);
		if (offerSurvey != null)
		{
			final int numOption = U.getInt(offerSurvey.getField("NumOptions__c"));
			ArrayList<String> list = new ArrayList<String>();
			for (int i=0; i<numOption; i++)
			{
				String options = offerSurvey.getField("Option"+(i+1)+"__c");
				list.add(options);	
			}
			CharSequence[] items = list.toArray(new CharSequence[list.size()]);
			U.alertItem(getActivity(), offerSurvey.getField("Label__c"), items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					CytelixApp.dbHelper.saveQRCodesUsage(offerId, qrcode, partId, null, "Validate", 1, 0, item, offerType, ""+(pos+1), null, U.json(win,"Id"));
					dialog.dismiss();
					done(); 
				} 
			}, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int item) {
					CytelixApp.dbHelper.saveQRCodesUsage(offerId, qrcode, partId, null, "Validate", 1, 0, numOption, offerType, ""+(pos+1), null, U.json(win,"Id"));
					dialog.dismiss();
					done();
				}
			});
		}else{
			CytelixApp.dbHelper.saveQRCodesUsage(offerId, qrcode, partId, null, "Validate", 1, 0, 0, offerType, ""+(pos+1), null, U.json(win,"Id"));	
			done();
		}
	}
	
	/**
	 * Every completed order path ends here: CytelixApp.upload() is started, then the screen
	 * closes.
	 */
	private void done()
	{ 
		CytelixApp.upload();
		finish(); 
	}

	/**
	 * Increments today's order count. A WineOrderedLast record from an earlier day restarts the
	 * count, so after an order yesterday the first order today stores 1 and a second order today
	 * stores 2. The record is replaced with the current time and count, then checkDisabled reads
	 * it again so the adapter is disabled at once when the limit is reached.
	 */
	private void saveCustExtras(JSONObject win)
	{
		try{ 
			int num = 0;
			SObject extra = CytelixApp.dbHelper.getCustExtra("WineOrderedLast");
			if (extra != null)
			{
				String field1 = extra.getField("Field1__c");
				String field2 = extra.getField("Field2__c");
				if (!U.isNull(field1))
				{
					Date time = U.getDateTime(field1);
					if (U.isSameDay(time, new Date()))
						num = U.getInt(field2);
				} 
			} 
			num ++;
			extra = new SObject();
			extra.setField("IDX__c", "WineOrderedLast");
			Date now = new Date();
			extra.setField("Field1__c", U.formatDate(now.getTime()));
			extra.setField("Field2__c", num+"");
			CytelixApp.dbHelper.saveCustExtra(extra);
			boolean disableb = checkDisabled();
			m_adapter.setDisabled(disableb);
			m_adapter.notifyDataSetChanged();
			Map<String,String> values = new HashMap<String,String>();
			values.put("total selected", ""+num);
			values.put("wine", U.json(win, "ExRef1"));
			LogEvent.event(LogEvent.ev_order,  values);
			
			// The Ineligible record gets the order time and Field2__c "1", which is one of the two
			// flags checkEligible tests. It is saved like the CustExtra rows and sent by
			// uploadExtra.
			SObject Ineligible = CytelixApp.getIneligible();
			Ineligible.setField("Field1__c", U.formatTime(now.getTime()));
			Ineligible.setField("Field2__c", "1");
			CytelixApp.dbHelper.saveCustExtra(Ineligible);
			CytelixApp.uploadExtra();
		}catch(Exception e){
			e.printStackTrace();
		} 
	}
}
