/*
 * Shows one offer's restaurant details as a list of actions. It reads offerId and near from the
 * intent, loads the offer in the background, then on the UI thread sets the title, draws the page
 * from any cached location and refreshes the location. updatePage rebuilds the menus list behind
 * the adapter, and clicks map back through each row's "func" key to showMenu. A QR scan result
 * comes back in onActivityResult and scanQRCode checks it before opening the offer page. It relies
 * on the inherited offer, outlet and location fields.
 */
package au.com.cytelix.common.freewines;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.citibank.OfferDesc;
import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.GPS;
import au.com.cytelix.common.component.LogEvent;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.offer.OfferDetailAdapter;
import au.com.cytelix.common.offer.OfferMap;
import au.com.cytelix.common.offer.OfferScheme;
import au.com.cytelix.common.page.RequestCode;

import com.android.lang.AsyncTasks;
import com.sforce.android.soap.partner.sobject.SObject;

import java.util.ArrayList;

import org.json.JSONObject;

public class RestaurantDetail extends OfferScheme
{
	private String offerId=null;
	/**
	 * When this is "1", the wine page opens as soon as the offer has loaded.
	 */
	private String near=null;
	private OfferDetailAdapter m_adapter;
	/**
	 * The list handed to the adapter; addMenu appends to it and the click listener indexes into
	 * it, so it must stay the same instance.
	 */
	private ArrayList<JSONObject> menus=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(U.getLayout("offer_location_detail"));
		
		Bundle bundle=getIntent().getExtras();
		offerId=bundle.getString("offerId"); 
		near=bundle.getString("near");
		if(U.isNull(offerId)){
			finish();
		}
		
		loadLocPage();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		LogEvent.screen(LogEvent.sc_restaurant);
	}
	
	protected void loadLocPage()
	{
		menus=new ArrayList<JSONObject>();
		m_adapter=new OfferDetailAdapter(this, U.getLayout("offer_serach_detail_row"), menus);
		
		ListView list=(ListView)findViewById(android.R.id.list);
		LayoutInflater inflater = (LayoutInflater)CytelixApp.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The header takes list position 0, which is why the click listener subtracts one.
		View headerView=inflater.inflate(U.getLayout("list_header_nil"), null,false);	
		list.addHeaderView(headerView);
		list.setAdapter(m_adapter);
		
		U.startTask(new AsyncTasks(){

			@Override
			public void run()
			{
				//update offer
				loadOfferPart(offerId);
				// If the offer fails to load, the page is left empty.
				if(offer!=null){
					
					runOnUiThread(new Runnable(){

						@Override
						public void run()
						{						
							setTitles(offer.getField("Name"));							
							ImageView login_title_right_btn = (ImageView)findViewById(U.getId("title_right_btn"));
							login_title_right_btn.setVisibility(View.GONE);
							
							setOfferDefault(offer);
							
							// A cached location is drawn at once; updateLocation then fetches a
							// fresh one and redraws.
							if(getOfferLocationFromCache()){
								updatePage();
							}
							updateLocation();
							Client.dump("near="+near);
							if("1".equals(near)){
								showWinePage();
							}							
						}
						
					});					
				}
			}
			
		});
		
	}
	
	/**
	 * Starts two separate tasks with no order between them. One fetches the location, showing
	 * progress only when no outlet is known yet, and redraws; the other updates the offer's wine
	 * data.
	 */
	private void updateLocation(){
		U.startTask(new AsyncTasks()
		{
			@Override
			public void run()
			{
				if(outlet==null){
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
		
		U.startTask(new AsyncTasks()
		{
			@Override
			public void run()
			{
				CytelixApp.updateOfferWine(offer);		
			}
		});
	}
	
	private void updatePage(){
		
		// Distance is shown only with an outlet and GPS enabled, for example "3.2 km".
		String distances="";
		if(outlet!=null){				
			if(GPS.isEnable()){
				distances = U.json(outlet, "Distance")+" km";
			}
		
			//tags
			String tags=offer.getField("Tag__c");		
			TextView offerTag = (TextView)findViewById(U.getId("offerTag"));
			if(!U.isNull(tags)){
				offerTag.setText(tags);
				offerTag.setVisibility(View.VISIBLE);
			}else{
				offerTag.setVisibility(View.GONE);
			}
			//line3
			
			TextView offerOfferLine3 = (TextView)findViewById(U.getId("offerOfferLine3"));
			String line3 = offer.getField("OfferLine3__c");
			if(!U.isNull(line3)){
				offerOfferLine3.setText(line3);
				offerOfferLine3.setVisibility(View.VISIBLE);
			}else{
				offerOfferLine3.setVisibility(View.GONE);
			}
		}
		
		// Rows are rebuilt on every call, and the description row always comes first.
		m_adapter.clear();
		addMenu("restaurant_des", "");
		//WINES
		int count=0;
		if(!U.isNull(offer.getField("Field1__c"))){
			count++;
		}
		if(!U.isNull(offer.getField("Field2__c"))){
			count++;
		}
		if(!U.isNull(offer.getField("Field3__c"))){
			count++;
		}
		if(count>0){
			addMenu("wine_avilable", count+" "+U.getString("wines"));
		}
		//map
		String address = U.get(outlet, "Address1");
		if(!U.isNull(U.get(outlet, "Address2"))){
			address+=", "+U.get(outlet, "Address2");
		}
		if(!U.isNull(U.get(outlet, "Suburb"))){
			address+=","+U.get(outlet, "Suburb");
		}
		if(!U.isNull(U.get(outlet, "State"))){
			address+=", "+U.get(outlet, "State");
		}
		if(!U.isNull(address)){
			if(!U.isNull(distances))
			{
				address=distances+":"+address;
			}
			addMenu("map", address);
		}
		
		//phone
		String phones=U.get(outlet, "Phone");
		if(!U.isNull(phones)){
			addMenu("phone", phones);
		}
		
		//web			
		String urls=offer.getField("URL__c");
		if(!U.isNull(urls)){
			addMenu("visit_website", urls);
		}		
		
		m_adapter.notifyDataSetChanged();
		ListView list=(ListView)findViewById(android.R.id.list);
		list.setOnItemClickListener(itemClickListener);
	}
	
	/**
	 * func is the key showMenu switches on, and it is also the string resource name used for the
	 * row's first line.
	 */
	private void addMenu(String text1, String text2){
		try
		{
			JSONObject menu=new JSONObject();
			menu.put("func", text1);
			menu.put("text1", U.getString(text1));
			menu.put("text2", text2);
			menus.add(menu);
		}
		catch (Exception e)
		{			
			e.printStackTrace();
		}
	}

	private AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener(){

		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			try
			{			
				// Subtracts one for the header row.
				String func=U.get(menus.get(position-1), "func");
				Client.dump("position="+position+" func="+func);
				showMenu(func);												
				
			}
			catch (Exception e)
			{				
				e.printStackTrace();
			}
			
		}
		
	};
	
	/**
	 * Picks the action by key: the description, the wine page, a map at zoom 10 built from the
	 * location JSON, the phone dialler with the outlet's number, or the offer URL. The phone and
	 * web actions are also logged.
	 */
	private void showMenu(String func){
		if("restaurant_des".equals(func)){
			Intent intent=new Intent(CytelixApp.getContext(), OfferDesc.class);
			Bundle bundle=new Bundle();
			bundle.putString("title", offer.getField("Name"));
			bundle.putString("detail", offer.getField("Note__c"));
			intent.putExtras(bundle);
			
			startActivity(intent);
		}
		else if("wine_avilable".equals(func)){
			showWinePage();
		}else if("map".equals(func)){
			Intent intent=new Intent(CytelixApp.getContext(), OfferMap.class);
			Bundle bundle=new Bundle();
			bundle.putString("results", location.toString());
			bundle.putString("zoom", "10");
			bundle.putString("title", offer.getField("Name"));
			intent.putExtras(bundle);
			
			startActivity(intent);
		}else if("phone".equals(func)){
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + U.get(outlet, "Phone")));
			startActivity(intent);
			LogEvent.event(LogEvent.ev_restaurant_phone);
		}
		else if("visit_website".equals(func)){
			CytelixApp.openWeb(getActivity(), offer.getField("URL__c"));
			LogEvent.event(LogEvent.ev_restaurant_web);
		}
	}
	
	private void showWinePage(){
		
	
		Intent intent=new Intent(CytelixApp.getContext(), FreeWineView.class);
		Bundle bundle=new Bundle();
		bundle.putString("offerId", offerId);	
		intent.putExtras(bundle);
		
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		
		// A cancelled or empty result carries no data and is ignored.
		if(data==null){
			return;
		}
		 // offer_scan is the scan result. The text must split into exactly two parts and contain
		 // "/verify" after its first character; anything else alerts wrong_code.
		 if (requestCode == RequestCode.offer_scan && resultCode == Activity.RESULT_OK)
         {
			 // Beeps and vibrates on any successful scan, before its content is checked.
			 U.playSound(this, U.raw("beep"));
			 //vibration
			 U.vibrator(this);
			 
			 Bundle bundle=data.getExtras();
			 String text = bundle.getString("text");
			 ArrayList<String> lists = U.parseUrlArray(text);
			 if(lists!=null && lists.size()==2){
				 // indexOf greater than zero means a match at the very start of the text is
				 // rejected too.
				 if(text.indexOf("/verify")>0){
					 String lastMedia = lists.get(0);
					 String qrcode = lists.get(1);
					 if(qrcode==null){
						 U.alert(this, U.strId("wrong_code"));
					 }else{
						 scanQRCode(lastMedia, qrcode); 
					 }
				 }else{
					 U.alert(this, U.strId("wrong_code"));
				 }
			 }else {
				 U.alert(this, U.strId("wrong_code"));
			 }

         }
	}
	
	/**
	 * A found code is kept only if its Type__c is All or Validate, ignoring case, and qrcodeId
	 * becomes that record's id. If no such code exists, or it is not a participating code for this
	 * offer, validQRCode must pass or nothing opens. Otherwise the offer page opens with the media
	 * and code id.
	 */
	private void scanQRCode(String lastMedia, String qrcodeId){
		 SObject qrcode=null;
		 if (qrcodeId!=null){
			 ArrayList<SObject> qrcodes = CytelixApp.getQRcode(qrcodeId);
			 if(qrcodes.size()>0){
				 qrcode=qrcodes.get(0);
				 qrcodeId=qrcode.getId();
			 }
		 }else{
			 U.alert(this, U.strId("invalid_id"));
			 return;
		 }
		 if(qrcode!=null){
			 String type=qrcode.getField("Type__c");
			 if(!"All".equalsIgnoreCase(type) &&!"Validate".equalsIgnoreCase(type)){
				 qrcode=null;
			 }
		 }
		 
		if(qrcode==null){ //not found, not verify
			if(!validQRCode(offerId, qrcodeId, "Validate")){
				return;
			}
		}else{
			if(CytelixApp.getParticipatingCode(offer.getId(), qrcodeId)==null){
				if(!validQRCode(offerId, qrcodeId, "Validate")){
					return;
				}
			}
		}
		
		CytelixApp.openPage(this, offerId, lastMedia, qrcodeId);
	}
}
