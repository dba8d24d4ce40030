/*
 * Shows one offer at one outlet, identified by the offerId extra. A worker task loads the offer
 * and its participating record, then the UI thread fills the header and, if a cached location
 * exists, draws the page at once. updateLocation then refreshes the location in the background and
 * draws the page again, so updatePage can run twice. The list rows open wine, description, map or
 * the QR scanner, and an accepted scan opens the offer page for the scanned code.
 */
package au.com.cytelix.common.citibank;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.GPS;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.freewines.FreeWines;
import au.com.cytelix.common.offer.OfferDetailAdapter;
import au.com.cytelix.common.offer.OfferMap;
import au.com.cytelix.common.offer.OfferScheme;
import au.com.cytelix.common.offer.ScanActivity;
import au.com.cytelix.common.page.RequestCode;

import com.android.lang.AsyncTasks;
import com.sforce.android.soap.partner.sobject.SObject;

import java.util.ArrayList;

import org.json.JSONObject;

public class OfferLocationDetail extends OfferScheme {

	private String offerId = null;
	/**
	 * Backing rows for m_adapter; each is a JSON object with text1 and text2, filled by addMenu.
	 */
	private ArrayList<JSONObject> menus = null;
	private OfferDetailAdapter m_adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(U.getLayout("offer_location_detail"));
		
		offerId = getIntent().getExtras().getString("offerId");
		if(U.isNull(offerId)){
			finish();
		}
		loadLocPage();
	}

	/**********************************************************************
	 * Scheme
	 */
	protected void loadLocPage(){
		// The header view is added before setAdapter and takes list position 0, which is why the
		// click handler's menu cases start at 1.
		menus = new ArrayList<JSONObject>();
		m_adapter = new OfferDetailAdapter(this, U.getLayout("offer_serach_detail_row"), menus);
	         
		ListView list = (ListView) findViewById(android.R.id.list);
		LayoutInflater inflater = (LayoutInflater)CytelixApp.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View headerView = inflater.inflate(U.getLayout("list_header_nil"), null, false);
    	list.addHeaderView(headerView);
		list.setAdapter(m_adapter);
		
		// offer and part are inherited fields set by loadOfferPart on this worker thread; nothing
		// on screen changes unless both were found.
		U.startTask(new AsyncTasks(){
			public void run(){
				loadOfferPart(offerId);
				if(offer != null && part != null){
					runOnUiThread(new Runnable() {
						public void run() {
							setTitles(offer.getField("Name"));
							setOfferDefault(offer);
							setOfferRightIcon(part);
							TextView offerTitle=(TextView)findViewById(U.getId("offerTitle"));
							offerTitle.setText(offer.getField("Name"));
							// With a cached location the page is drawn straight away, before the
							// fresh lookup in updateLocation draws it again.
							if (getOfferLocationFromCache()) {
								updatePage();
							}
							updateLocation();
						}
					});
				}
			}
		});
     }
    
    private void updateLocation(){
    	U.startTask(new AsyncTasks(){
			public void run(){
				// The spinner appears only when no outlet is known yet, that is, when no cached
				// page was drawn.
				if(outlet == null){
					showProgress();
				}
				getOfferLocation();
				hideProgress();
				runOnUiThread(new Runnable() {
					public void run() {
						updatePage();
					}
				});
			}
		});
		// Runs as a separate task with no ordering against the location refresh above.
		U.startTask(new AsyncTasks(){
			public void run(){
				CytelixApp.updateOfferWine(offer);
			}
		});
    }
    
    private void updatePage(){
		// Stays empty when GPS is off, which hides the distance both in the suburb line and in the
		// map row.
		String distances = "";
		if(outlet != null){
			if(GPS.isEnable()){
				// A Distance of 2.5 gives "2.5 km", so the line below shows the suburb followed by
				// " | 2.5 km"; with GPS off it shows only the suburb.
				distances = U.json(outlet,"Distance")+" km";
			}
			
			TextView offerTag=(TextView)findViewById(U.getId("offerTag"));
			offerTag.setText(offer.getField("Tag__c"));
			
			TextView offerDistance=(TextView)findViewById(U.getId("offerDistance"));
			offerDistance.setText(
					U.json(outlet,"Suburb")+
					(U.isNull(distances)?"":" | "+distances)
					);
		
			TextView offerOfferLine3=(TextView)findViewById(U.getId("offerOfferLine3"));
			LinearLayout offerOfferLine3Linear = (LinearLayout) findViewById(U.getId("offerOfferLine3Linear")); 
			String line3 = offer.getField("OfferLine3__c");
			// Without a third offer line, both the text and its container are hidden so no empty
			// row is left.
			if(!U.isNull(line3)){
				offerOfferLine3.setText(line3);
			}else{
				offerOfferLine3.setVisibility(View.GONE);
				offerOfferLine3Linear.setVisibility(View.GONE);
			}

			TextView offerWebsite=(TextView)findViewById(U.getId("offerWebsite"));
	    	SpannableString sites = new SpannableString(offer.getField("URL__c"));
	    	sites.setSpan(new UnderlineSpan(), 0, sites.length(), 0);
			offerWebsite.setText(sites);
			offerWebsite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!U.isNull(offer.getField("URL__c"))){
						CytelixApp.openWeb(getActivity(),offer.getField("URL__c"));
					}
				}
			});
			
			// Lines are joined with newlines, and state and postcode go on the suburb line when
			// present: Address1 "A", empty Address2, Suburb "B", State "C", Postcode "D" gives
			// "A\nB, C D".
			String address = U.get(outlet,"Address1");
			if(!U.isNull(U.get(outlet,"Address2"))){
				address = address + "\n" + U.get(outlet,"Address2");
			}
			address = address + "\n" + U.get(outlet,"Suburb");
			if(!U.isNull(U.get(outlet,"State"))){
				address = address + ", " + U.get(outlet,"State");
			}
			if(!U.isNull(U.get(outlet,"Postcode"))){
				address = address + " " + U.get(outlet,"Postcode");
			}

	        TextView offerAddress=(TextView)findViewById(U.getId("offerAddress"));
	        offerAddress.setText(address);

	        TextView offerPhone=(TextView)findViewById(U.getId("offerPhone"));
	        // Tapping the number opens the dialer with a tel: URI rather than calling, and does
	        // nothing when Phone is empty.
	        SpannableString phones = new SpannableString(U.get(outlet,"Phone"));
	        phones.setSpan(new UnderlineSpan(), 0, phones.length(), 0);
			offerPhone.setText(phones);
	        offerPhone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!U.isNull(U.get(outlet,"Phone"))){
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:"+U.get(outlet,"Phone")));
						startActivity(intent);
					}
				}
			});
		}
		
		// This runs even without an outlet; part is non-null here because updatePage is only
		// reached after loadLocPage found it.
		ToggleButton toggle = (ToggleButton) findViewById(U.getId("offerAcceptMsg"));
		toggle.setChecked(U.getBoolean(part.getField("AcceptPushMsg__c")));
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each toggle writes "true" or "false" into the participating record and saves it
				// immediately.
				part.setField("AcceptPushMsg__c",isChecked ? "true" : "false");
				CytelixApp.saveParticipating(part);
			}
        });

		// Add menus
        m_adapter.clear();
		// The rows are cleared and rebuilt on every call. Their order fixes the click positions: 1
		// is the note or wine availability, 2 the description, 3 the map, and 4 the redeem row,
		// which exists only outside the wine app.
		if(FreeWines.isWineApp()){
			addMenu(U.getString("wine_avilable"),offer.getField("NoteData__c"));
		}else{
			addMenu(offer.getField("NoteLabel__c"),offer.getField("NoteData__c"));
		}
		addMenu(U.getString("description"),"");
		addMenu(U.getString("map"),U.isNull(distances)?"":U.getString("distance")+" "+distances);
		if(!FreeWines.isWineApp()){
			addMenu(U.getString("redeem"),"");
		}
		m_adapter.notifyDataSetChanged();
		
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setOnItemClickListener(itemClickListener);
    }

    private void addMenu(String text1, String text2){
		try {
	    	JSONObject menu = new JSONObject();
	    	menu.put("text1", text1);
	    	menu.put("text2", text2);
	    	menus.add(menu);
    	}catch (Exception e) {
			e.printStackTrace();
		}
    }
    
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
    		// Position 0 is the header, so 1 to 4 match the rows added in updatePage; the wine app
    		// has no row 4.
    		switch(position){
    		case 1:
    			//Wine
    			Intent intent1 = new Intent(CytelixApp.getContext(), Wine.class);
    			Bundle bundle1 = new Bundle();  
    			bundle1.putString("offerId", offerId);
    			intent1.putExtras(bundle1);
    			startActivity(intent1);
    			break;
    		case 2:
    			//Description
    			Intent intent = new Intent(CytelixApp.getContext(), OfferDesc.class);
    			Bundle bundle = new Bundle();  
    			bundle.putString("title", offer.getField("Name"));
    			bundle.putString("detail", offer.getField("Details__c"));
    			intent.putExtras(bundle);
    			startActivity(intent);
    			break;
    		case 3:
    			//Map
    			if(alertMessage == 0){
	    			intent = new Intent(CytelixApp.getContext(), OfferMap.class);
	    			bundle = new Bundle();  
	    			bundle.putString("results", location.toString());
	    			bundle.putString("zoom", "10");
	    			bundle.putString("title", offer.getField("Name"));
	    			intent.putExtras(bundle);
	    			startActivity(intent);
    			}else{
    				U.alert(getActivity(),alertMessage);
    			}
    			
    			break;
    		case 4:
    			//Scan
    			Intent mainIntent = new Intent();
    			mainIntent.setClass(CytelixApp.getContext(), ScanActivity.class);
    			// The result comes back to onActivityResult under RequestCode.offer_scan.
    			startActivityForResult(mainIntent, RequestCode.offer_scan);
    			break;
    		}
		}
	};
	
	/***********************************************************************************************
	 * OnActivityResult
	 * */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results without data are ignored, and only the offer_scan request is handled.
		if (data != null) {
			switch (requestCode) {
				case RequestCode.offer_scan:
					if (resultCode == RESULT_OK) {
						// Sound and vibration confirm any successful scan before its content is
						// checked.
						U.playSound(this, U.raw("beep"));
						U.vibrator(this);
						String text = data.getExtras().getString("text");
						// The text must split into exactly two items, the last media value and the
						// QR code id. It must also contain "/verify" after its first character:
						// indexOf gives -1 when absent and 0 at the start, and both are rejected.
						ArrayList<String> lists = U.parseUrlArray(text);
						if(lists != null && lists.size() == 2){
							if(text.indexOf("/verify") <= 0){
								U.alert(OfferLocationDetail.this,U.strId("wrong_code"));
							}else{
								String lastMedia = lists.get(0);
								String qrcode = lists.get(1);
								if (qrcode == null) {
									U.alert(OfferLocationDetail.this,U.strId("wrong_code"));
								}else{
									scanQRCode(lastMedia,qrcode);
								}
							}
						}else{
							U.alert(OfferLocationDetail.this,U.strId("wrong_code"));
						}
					}
					break;
			}
		}
	}
	
	private void scanQRCode(String lastMedia,String qrcodeId) {
		// Stays null unless a stored QR record of type All or Validate matches the scanned id.
		SObject qrcode=null;
		
		if (qrcodeId != null) {
			// When a record is found, its own Id replaces the scanned id for every later step,
			// including openPage.
			ArrayList<SObject> qrcodes = CytelixApp.getQRcode(qrcodeId);
			if(qrcodes.size() > 0){
				qrcode = qrcodes.get(0);
				qrcodeId = qrcode.getId();
			}

			if (qrcode != null) {
				String type = qrcode.getField("Type__c");
				// Any other type, including a missing one, is treated as if no record had been
				// found.
				if(!"All".equalsIgnoreCase(type) && !"Validate".equalsIgnoreCase(type)){
					qrcode = null;
				}
			}
			
			// Unknown codes, and known codes with no participating code for this offer, must pass
			// validQRCode with "Validate"; a false result stops here without opening the page.
			if (qrcode == null) {
				if(!validQRCode(offerId,qrcodeId,"Validate")){
					return;
				}
			}else{
				String participating = CytelixApp.getParticipatingCode(offer.getId(),qrcodeId);
				if (participating == null) {
					if(!validQRCode(offerId,qrcodeId,"Validate")){
						return;
					}
				}
			}
			CytelixApp.openPage(OfferLocationDetail.this,offerId,lastMedia,qrcodeId);
		}else{
			U.alert(this,U.strId("invalid_id"));
		}
	}

}
