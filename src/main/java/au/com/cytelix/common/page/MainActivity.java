/*
 * Runs the main tabbed screen and dispatches the results of the scanner and other screens it
 * starts. onCreate picks one of three pager adapters from the app flavour checks, builds action
 * bar tabs that stay in step with the ViewPager, and restores the starting tab. Scan results reach
 * onActivityResult by request code: reward links open an offer, verify links check a QR code on a
 * background task, and other text is offered as a member card. The Bauer flavour applies stamp or
 * redeem counts locally, while the other flavours look the code up on the server. doCheck runs
 * account, region and favourite-location checks off the UI thread.
 */
package au.com.cytelix.common.page;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Window;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.ReturnUser;
import au.com.cytelix.common.bauer.Bauer;
import au.com.cytelix.common.bauer.Earn;
import au.com.cytelix.common.bauer.MyStamp;
import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.GPS;
import au.com.cytelix.common.component.JsonClient;
import au.com.cytelix.common.component.LogEvent;
import au.com.cytelix.common.component.OptionMenu;
import au.com.cytelix.common.component.TabUtils;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.freewines.FreeWines;
import au.com.cytelix.common.freewines.ProfileFreeWines;
import au.com.cytelix.common.offer.ActivityTabMenu;
import au.com.cytelix.common.offer.OfferSelectList;

import com.android.lang.AsyncTasks;
import com.facebook.AppEventsLogger;
import com.localytics.android.Localytics;
import com.readystatesoftware.viewbadger.BadgeView;
import com.sforce.android.soap.partner.sobject.SObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends ActivityTabMenu implements ActionBar.TabListener {
	/**
	 * Static, so it is shared by every instance of this activity. It is true between onResume and
	 * onPause and is read through isFocus().
	 */
	private static AtomicBoolean isFocus = new AtomicBoolean(false);
	/**
	 * Static, true between onStart and onStop and read through isStart(); like isFocus it is
	 * shared across instances.
	 */
	private static AtomicBoolean isStart = new AtomicBoolean(false);
	private ViewPager mViewPager;
	private ActionBar actionBar;
	/**
	 * Last page shown, set by the pager listener or restored from the stored "CurrentTab" value;
	 * onActivityResult returns the pager here.
	 */
	private int currentTab;
	private BasePagerAdapter adapter;
	/**
	 * Set on the doCheck background task and read by the runnable it posts to the UI thread, so it
	 * has to be a field.
	 */
	private String rememerOfferId = null;
	/**
	 * Last scanned text; the member-card dialog listener reads it after onActivityResult has
	 * returned.
	 */
	private String scan_urls;
	/**
	 * Set by setOfferInvs before a Bauer scan. In validate mode it is a comma-separated list of
	 * inventory ids; in redeem mode it is used as one id.
	 */
	private String offerInvs = null;
	/**
	 * 0 makes scanBauerQRCode validate (add stamps); any other value makes it redeem.
	 */
	private int offerInvType = 0;
	/**
	 * Badge on tab 2, kept so that later updates reuse it.
	 */
	private BadgeView rrBadge = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR); 
		setContentView(U.getLayout("main_activity"));
		Localytics.registerPush("YOUR_GCM_SENDER_ID");
		Client.dump("Localytics="+Localytics.getLibraryVersion());
		// The wine check comes first, so if both flavour checks hold the wine adapter is used.
		if (FreeWines.isWineApp()) {
			adapter = new PagerAdapterFreeWine(getSupportFragmentManager());
		}else if(Bauer.isBauer()){
			adapter = new PagerAdapterPrivoNix(getSupportFragmentManager());
		}else{
			adapter = new PagerAdapterCytelix(getSupportFragmentManager());
		}

		// setActionBar needs the adapter built above, and setMainTab needs the mViewPager that
		// setActionBar assigns, so this order is required.
		setActionBar();
		setMainTab();
		
		// Only runs here, so an offer id in an intent passed to onNewIntent is not opened
		// automatically.
		openOfferLoc();
	}

	/**
	 * Runs on every resume in the FreeWines case, so the profile prompt comes back until U.isNull
	 * no longer holds for DOB__c and PostCode__c. Any exception is printed and ignored.
	 */
	private void checkFreeWinesBirth() {
		try {
			SObject user = CytelixApp.dbHelper.getUser();
			if (user != null) {
				String dobs = user.getField("DOB__c");
				String home_post_codes = user.getField("PostCode__c");

				if (U.isNull(dobs) || U.isNull(home_post_codes)) {
					U.alert(this, U.getString("check_birth"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent(getActivity(), ProfileFreeWines.class);
							startActivity(intent);
						}
					});
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent() calls see the newest one.
		setIntent(intent);
	}

	private void setActionBar() {
		actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		mViewPager = (ViewPager) findViewById(U.getId("pager"));
		mViewPager.setAdapter(adapter);
		// The pager moves the selected tab and records currentTab, while onTabSelected moves the
		// pager, so swiping and tapping stay in step.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
				currentTab = position;
			}
		});

		// Stays null for the wine app, so its tabs carry text only. Otherwise the array is indexed
		// by tab position and needs at least adapter.getCount() entries.
		String tabIcons[] = null;
		if(!FreeWines.isWineApp()){
			tabIcons = U.getStringArray("tab_icon_list");
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			String titles = (String) adapter.getPageTitle(i);
			String icons = null;
			if(tabIcons!=null)icons=tabIcons[i];
			// Bauer tabs use a custom view built from the title and icon name. Other tabs put the
			// icon before the upper-cased title, with a leading space between them.
			if(Bauer.isBauer()){
				actionBar.addTab(actionBar.newTab()
						.setCustomView(TabUtils.renderTabView(MainActivity.this,titles, icons))
						.setTabListener(MainActivity.this));
				
			}else{
				ActionBar.Tab tab=actionBar.newTab();
				tab.setTabListener(MainActivity.this);
				if(tabIcons!=null){
					tab.setIcon(U.drawable(tabIcons[i]));
					tab.setText(" "+titles.toUpperCase());
				}
				else
					tab.setText(titles.toUpperCase());
				actionBar.addTab(tab);
			}
		}
		if (FreeWines.isWineApp()) {
			actionBar.setBackgroundDrawable(new ColorDrawable(U.getColor("wine")));
		}
		
	}
	
	/**
	 * Selecting the navigation item fires onTabSelected, which also moves the pager.
	 */
	public void setTab(int tab){
		actionBar.setSelectedNavigationItem(tab);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	/**
	 * Lets the anonymous listeners and tasks below reach this activity.
	 */
	private Activity getActivity() {
		return this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isFocus.set(true);
		// A stored user whose Enabled__c flag is false closes the screen at once, and the
		// FreeWines profile check is skipped.
		CytelixApp.updateMainTab();
		
		SObject user=CytelixApp.dbHelper.getUser();
		if(user!=null&& !U.getBoolean(user.getField("Enabled__c"))){
			Client.dump("User disable");
			finish();
		}else{
			if (FreeWines.isFreeWines()) {
				checkFreeWinesBirth();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears any progress indicator a background scan left showing before the screen loses
		// focus.
		hideProgress();
		isFocus.set(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		isStart.set(true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		isStart.set(false);

	}

	public boolean isFocus() {
		return isFocus.get();
	}

	public boolean isStart() {
		return isStart.get();
	}
	
	/**
	 * Opens the offer named by the "OpenOfferLoc" extra of the launch intent. Nothing happens when
	 * there is no intent, no extras, or U.isNull holds for the id.
	 */
	private void openOfferLoc(){
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String offerId=bundle.getString("OpenOfferLoc");
				if(!U.isNull(offerId)){
					CytelixApp.openPage(MainActivity.this, offerId, "", "");
				}
			}
		}
	}
	
	/**
	 * Runs on a background task and stops when no user is stored. A user where U.isNull holds for
	 * Email__c or Password__c is sent to ReturnUser and nothing else happens. Otherwise it checks
	 * the region, may open an offer near the current location, then calls updateDB and logs the
	 * Facebook activation event.
	 */
	public void doCheck(){
		U.startTask(new AsyncTasks() {
			@Override
			public void run() {
				SObject user = CytelixApp.dbHelper.getUser();
				if (user == null) return;
				if (U.isNull(user.getField("Email__c")) ||
						U.isNull(user.getField("Password__c"))) {
					Intent intent = new Intent(CytelixApp.getContext(), ReturnUser.class);
					startActivity(intent);
				}else{
					if (!CytelixApp.checkRegion()) {
						// Unless "region_au_only" is true, the user picks from country_list. The
						// chosen index is later mapped through region_list, so both arrays must be
						// in the same order.
						if (!U.getBoolean(U.getString("region_au_only"))) {
							Intent intent = new Intent(getActivity(), OptionMenu.class);
							Bundle bundle = new Bundle();
							String[] lists = U.getStringArray("country_list");
							bundle.putStringArray("menus", lists);
							String titles=U.getString("which_country");
							bundle.putString("title", titles);
							intent.putExtras(bundle);
							// select_region returns the chosen country to onActivityResult.
							// Returning here skips the location lookup, updateDB and the Facebook
							// event until the region is set.
							startActivityForResult(intent, RequestCode.select_region);
							return;
						}else{
							CytelixApp.updateRegion("AU");
						}
						
					}

					// Only for users with FavLocation__c set. The coordinates are passed as
					// strings, longitude first, and a matching offer id is opened on the UI
					// thread.
					if (user != null && U.getBoolean(user.getField("FavLocation__c"))) {
						Location location = GPS.getLocation();
						if (location != null) {
							String latis = "" + location.getLatitude();
							String longs = "" + location.getLongitude();
							rememerOfferId = CytelixApp.dbHelper.findLocation(longs, latis);
							if (rememerOfferId != null) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										CytelixApp.openPage(getActivity(), rememerOfferId, null, null);
									}
								});
							}

						}
					}
					
					CytelixApp.updateDB();
					if(!U.isNull(user.getField("FacebookLogin__c"))){
						AppEventsLogger.newLogger(getActivity()).logEvent(
							    "fb_mobile_activate_app");
					}

				}

			}
		});
	}
	
	/**
	 * Shows the NumToBeRedeemed__c count of the participating record for the Bauer offer on tab 2.
	 * With no participating record the badge is left as it is.
	 */
	private void updateBauerBadge() {
			String offerId=Bauer.getBauerOfferId();
			SObject part=CytelixApp.getParticipatingUser(offerId);
			if(part!=null){
				int numToBeRedeemed = U.getInt(part.getField("NumToBeRedeemed__c"));
				rrBadge=TabUtils.updateBadge( rrBadge, actionBar.getTabAt(2), numToBeRedeemed);
			}
	}
	
	/**
	 * Posted to the UI thread so background tasks can call it. Fragment 3 is cast to MoreView. In
	 * the Bauer flavour, fragment 0 (MyStamp) and fragments 1 and 2 (Earn) reload before the badge
	 * is updated.
	 */
	public void updateTab() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MoreView more = (MoreView)adapter.getFragement(3);
				if (more != null)
					more.refreshPage();
				if (Bauer.isBauer()) {
					MyStamp tab1 = (MyStamp)adapter.getFragement(0);
					if(tab1!=null)
						tab1.loadPage();
					Earn tab2 = (Earn)adapter.getFragement(1);
					if(tab2!=null)
						tab2.loadPage();
					
					Earn tab3 = (Earn)adapter.getFragement(2);
					if(tab3!=null)
						tab3.loadPage();
					updateBauerBadge();
				}
			}
		});
		
	}
	
	/**
	 * Only the wine app refreshes anything, namely its fragment 0 as a FindView; the other
	 * flavours do nothing here.
	 */
	public void updateFindPage() {

		if (FreeWines.isWineApp()) {
			FindView find0 = (FindView)adapter.getFragement(0);
			find0.refreshPage();
		}else if(Bauer.isBauer()){
		}
	}
	
	/**
	 * Reloads only the Bauer Earn fragment at index 2.
	 */
	public void updateTab3() {
		if(Bauer.isBauer()){
			Earn tab3 = (Earn)adapter.getFragement(2);
			if(tab3!=null)
				tab3.loadPage();
		}
	}
	
	

	/**
	 * Posts the alert to the UI thread, so it can be called from background tasks and from
	 * setMainTab.
	 */
	public void showMessage(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				U.alert(getActivity(), message);
			}
		});
	}
	
	/**
	 * Called on the UI thread by CytelixApp.checkVersion when a newer version is out. OK opens the
	 * app's market page (the web page when no market app takes it), as the More page's rate item
	 * does.
	 */
	public void showDialogUpdate() {
		U.alert(this, U.strId("new_version"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (!U.startActivity(getActivity(), U.getString("rate_market_url") + getPackageName())) {
					U.startActivity(getActivity(), U.getString("rate_url") + getPackageName());
				}
			}
		}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
	}

	/**
	 * Must be called before a Bauer verify scan, because scanBauerQRCode reads both values.
	 */
	public void setOfferInvs(String invs,int type){
		offerInvs=invs;
		offerInvType=type;
	}
	

	/**
	 * Registers this screen with CytelixApp, then picks the starting page. A stored "CurrentTab"
	 * wins. Otherwise wine and Bauer start at 0, and the others start at 1 when
	 * getParticipatingUserId(false) is empty, else at 0. For example, a first launch with no
	 * joined offers opens page 1.
	 */
	private void setMainTab() {
		CytelixApp.setMainTab(this);
		String currentTabs=CytelixApp.dbHelper.getApp("CurrentTab");
		if(U.isNull(currentTabs)){
			if (FreeWines.isWineApp() || Bauer.isBauer()) {
				mViewPager.setCurrentItem(0);
			} else {
				String offers = CytelixApp.dbHelper.getParticipatingUserId(false);
				if (U.isNull(offers)) {
					mViewPager.setCurrentItem(1);
				} else {
					mViewPager.setCurrentItem(0);
				}
			}
		}else{
			currentTab=U.getInt(currentTabs);
			mViewPager.setCurrentItem(currentTab);
		}

		// A pending app message is shown once and cleared, so it does not appear again on the next
		// create.
		if (!U.isNull(CytelixApp.appMessage)) {
			showMessage(CytelixApp.appMessage);
			CytelixApp.appMessage=null;
			updateTab();
		}

	}

	/**
	 * Result 1 is valid and returns true. 0 means a connection is needed, 10 to 14 each have their
	 * own message, and any other value shows invalid_id. Every non-1 result shows an alert and
	 * returns false.
	 */
	public boolean validQRCodeAction(String offerId, String qrcodeId, String action) {
		boolean result = true;
		int valid = CytelixApp.validQRcode(offerId, qrcodeId, action);
		if (valid != 1) {
			if (valid == 0) {
				U.alert(this, U.strId("need_connection_to_valid"));
			} else if (valid == 10) {
				U.alert(this, U.strId("invalid_qrcode_10"));
			} else if (valid == 11) {
				U.alert(this, U.strId("invalid_qrcode_11"));
			} else if (valid == 12) {
				U.alert(this, U.strId("invalid_qrcode_12"));
			} else if (valid == 13) {
				U.alert(this, U.strId("invalid_qrcode_13"));
			} else if (valid == 14) {
				U.alert(this, U.strId("invalid_qrcode_14"));
			} else {
				U.alert(this, U.strId("invalid_id"));
			}
			result = false;
		}
		return result;
	}
	
	/**
	 * A local QR record counts only if its Type__c is "All" or matches the action, ignoring case.
	 * Without one, the server check in validQRCodeAction decides. With one, the server is asked
	 * only when the offer has no participating code. An id for which U.isNull holds fails with
	 * invalid_id.
	 */
	private boolean isValidQRCode(String qrcodeId,String offerId, String actions){
		boolean result = false;
		if (!U.isNull(qrcodeId)) {
			SObject qrcode = null;
			ArrayList<SObject> qrcodes = CytelixApp.getQRcode(qrcodeId);
			if (qrcodes.size() > 0) {
				qrcode = qrcodes.get(0);
				// From here on the local record's id replaces the scanned id.
				qrcodeId = qrcode.getId();
			}

			if (qrcode != null) {
				String type = qrcode.getField("Type__c");
				if (!"All".equalsIgnoreCase(type))
					if (!actions.equalsIgnoreCase(type))
						qrcode = null;
			}

			if (qrcode == null) {
				if (!validQRCodeAction(offerId, qrcodeId, actions)) {
					return result;
				}
			} else {
				String pcId = CytelixApp.getParticipatingCode(offerId, qrcodeId);
				if (pcId == null) {
					if (!validQRCodeAction(offerId, qrcodeId, actions)) {
						return result;
					}
				}

			}
			result=true;
		} else {
			U.alert(this, U.strId("invalid_id"));
		}
		return result;
	}

	/**
	 * Runs on a background task after a verify scan. Validate mode adds stamps from the listed
	 * inventory items; redeem mode removes the redeems of one item. Both then save the
	 * participation, count the scan, record usage, log events, alert, upload and return the pager
	 * to page 0.
	 */
	private void scanBauerQRCode(String lastMedia,String qrcodeId){
		Client.dump("qrcode=" + qrcodeId);
		String offerInvId=Bauer. getBauerOfferId();
		String actions;
		if (offerInvType==0) {
			actions = "Validate";
		} else {
			actions = "Redeem";
		}
		if (isValidQRCode(qrcodeId,offerInvId, actions)) {
			// save
			SObject part=CytelixApp.getParticipatingUser(offerInvId);
			if(part!=null){
				SObject user = CytelixApp.dbHelper.getUser();
				String offerNames="";
				if (offerInvType==0) {
					int total=0;
					int count=0;
					if(!U.isNull(offerInvs)){
						String[] invs=offerInvs.split(",");
						if(invs!=null){
							// count is the number of listed ids, including ids with no local
							// record, but only found records add names and stamps.
							count=invs.length;
							for(int i=0;i<invs.length;i++){
								ArrayList<SObject> lists = CytelixApp.dbHelper.getOfferInv("id='"+invs[i]+"'",-1);
								if(lists !=null && lists.size()>0){
									if(!U.isNull(offerNames))offerNames+=",";
									offerNames+=lists.get(0).getField("Name");
									total+=U.getInt(lists.get(0).getField("NumValStamps__c"));
								}
							}
						}
					}
					int numStamped = U.getInt(part.getField("NumStamped__c"));
					numStamped += total;
					SObject offer=CytelixApp.getOffersOne(offerInvId);
					int totStamps=U.getInt(offer.getField("NumStamps__c"));
					if (numStamped >= totStamps) {
						int numToBeRedeemed = U.getInt(part.getField("NumToBeRedeemed__c"));
						// Whole cards move to the redeemable count and the remainder stays
						// stamped. For example, 7 stamped plus 5 is 12; with NumStamps__c 10 that
						// adds 1 to be redeemed and leaves 2.
						numToBeRedeemed += (numStamped / totStamps);
						numStamped = numStamped % totStamps;
						part.setField("NumToBeRedeemed__c", "" + numToBeRedeemed);
					}
					part.setField("NumStamped__c", "" + numStamped);
					CytelixApp.saveParticipating(part);
					CytelixApp.dbHelper.addScanCount("validation", 1);
					CytelixApp.dbHelper.saveQRCodesUsage(offerInvId, qrcodeId, part.getId(), "", actions,
							total, 0, 0,part.getField("OfferType__c"), ""+count,offerNames, null);
					
					//facebook log
					if(!U.isNull(user.getField("FacebookLogin__c"))){
						Bundle parameters = new Bundle();
					    parameters.putString("fb_num_items", ""+ count);
					    AppEventsLogger logger = 
					    		AppEventsLogger.newLogger(getActivity());
					    logger.logEvent("fb_mobile_purchase", total, parameters);
					}
					Map<String, String> values=new HashMap<String, String>();
					values.put("magazine",offerNames);
					LogEvent.event(LogEvent.ev_scan,values,count);
					
					String message = U.getString("purchase_completed");
					if(offer!=null){
						message=offer.getField("StampMessage__c");
						if (U.isNull(message))
							message = U.getString("purchase_completed");
					}
					U.alert(this, message);
				} else {
					int total=0;
					int count=1;
					// In redeem mode offerInvs is treated as one id, and count is always 1.
					ArrayList<SObject> lists = CytelixApp.dbHelper.getOfferInv("id='"+offerInvs+"'",-1);
					if(lists !=null && lists.size()>0){
						offerNames=lists.get(0).getField("Name");
						total=U.getInt(lists.get(0).getField("NumValRedeems__c"));
					}
					int numToBeRedeemed = U.getInt(part.getField("NumToBeRedeemed__c"));
					// Subtracts the item's NumValRedeems__c; an unknown id leaves total at 0 and
					// the count unchanged.
					numToBeRedeemed -= total;
					part.setField("NumToBeRedeemed__c", "" + numToBeRedeemed);
					CytelixApp.saveParticipating(part);
					CytelixApp.dbHelper.addScanCount("redeem", 1);
					CytelixApp.dbHelper.saveQRCodesUsage(offerInvId, qrcodeId, part.getId(), "", actions,
							0, total, 0,part.getField("OfferType__c"), ""+count,offerNames, null);
					
					//facebook log
					if(!U.isNull(user.getField("FacebookLogin__c"))){
						Bundle parameters = new Bundle();
					    parameters.putString("fb_num_items", ""+ count);
					    AppEventsLogger logger = 
					    		AppEventsLogger.newLogger(getActivity());
					    logger.logEvent("fb_mobile_spent_credits", total, parameters);
					}
					String message = U.getString("redeem_completed");
					SObject offer=CytelixApp.getOffersOne(offerInvId);
					if(offer!=null){
						message=offer.getField("RedeemMessage__c");
						if (U.isNull(message))
							message = U.getString("redeem_completed");
					}
					U.alert(this, message);
					
				}
				
				// Upload runs after the local save; the pager move is posted because this method
				// runs off the UI thread.
				CytelixApp.upload();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mViewPager.setCurrentItem(0);
					}
				});
				
			}
		}
	}
	
	/**
	 * Asks the server which offers use this code, with progress shown during the call. No response
	 * gives the connection alert, one match opens that offer, several open OfferSelectList, and
	 * none shows wrong_code. JSON errors are printed and ignored.
	 */
	private void scanQRCode(String lastMedia,String qrcode) {
			Client.dump("qrcode=" + qrcode);
			showProgress();
			JSONObject json = JsonClient.getOfferByQRCode(qrcode);
			hideProgress();
			if (json == null) {
				U.alert(this, U.strId("need_connection_to_add"));
			} else {
				try {
					JSONArray results = (JSONArray) json.get("results");
					if (results != null && results.length() != 0) {
						// When several offers match the code the user picks one. The choice comes
						// back as offer_select and is handled like offer_view.
						if (results.length() > 1) { //return user select
							Intent intent = new Intent(this, OfferSelectList.class);
							Bundle bundle = new Bundle();
							bundle.putString("jsons", json.toString());
							bundle.putString("qrcode", qrcode);
							intent.putExtras(bundle);
							startActivityForResult(intent, RequestCode.offer_select);
						} else {
							String offerId = U.json((JSONObject) results.get(0), "Id");
							CytelixApp.openPage(this, offerId, lastMedia, qrcode);
						}

					} else {
						U.alert(this, U.strId("wrong_code"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Client.dump("requestCode=" + requestCode + " resultCode=" + resultCode);
		// With no result data, only the page is restored.
		if (data == null) {
			mViewPager.setCurrentItem(currentTab);
		} else {
			// SCAN CATEGORY
			if (requestCode == RequestCode.offer_scan) {
				if (resultCode == RESULT_OK) {
					U.playSound(this, U.raw("beep"));
					U.vibrator(this);
					scan_urls = data.getExtras().getString("text");
					Client.dump("urls=" + scan_urls);

					// Text that does not contain either known site prefix falls to the member-card
					// branch further down.
					if (scan_urls.indexOf("http://getpointpal.com/") >= 0 || 
							scan_urls.indexOf("http://www.cytelix.com.au/") >= 0) {
						
						// Reward links split into media and offer id; any other part count is
						// wrong_code. The Bauer flavour rejects reward links outright.
						if (scan_urls.indexOf("/rewards/") > 0) { //open offer page 
							if(Bauer.isBauer()){
								U.alert(this, U.strId("wrong_code"));
								return;
							}else{
							ArrayList<String> lists = U.parseUrlArray(scan_urls);
							if (lists!=null&&lists.size()==2) {
								String lastMedia=lists.get(0);
								String offerId=lists.get(1);
								if (offerId == null) {
									U.alert(this, U.strId("wrong_code"));
								} else {
									// An offer missing locally is fetched with updateOfferByOffer
									// and read again. A failed fetch gives the connection alert
									// and a still-missing offer gives wrong_code. Each return
									// skips the page restore at the end.
									ArrayList<SObject> offers = CytelixApp.getOffers(offerId);
									if (offers.size() == 0) {
										showProgress();
										if (!CytelixApp.updateOfferByOffer(offerId,false)) {
											hideProgress();
											U.alert(this,U.strId("need_connection_to_add"));
											return;
										} else {
											offers = CytelixApp.getOffers(offerId);
											if (offers.size() == 0) {
												hideProgress();
												U.alert(this, U.strId("wrong_code"));
												return;
											}
										}
										hideProgress();
									}
									// Opens the stored record's id rather than the id taken from
									// the link.
									offerId = offers.get(0).getId();

									CytelixApp.openPage(this, offerId, lastMedia, null);
								}
							} else {
								U.alert(this, U.strId("wrong_code"));
							}
							return;
							}
						} else {// verify code
							// Verify links carry media and a QR code. The check runs on a
							// background task because it saves data and may call the server.
							if (scan_urls.indexOf("/verify/") > 0) {
								ArrayList<String> lists = U.parseUrlArray(scan_urls);
								if (lists!=null&&lists.size()==2) {
									String lastMedia=lists.get(0);
									String qrcode=lists.get(1);
									if (qrcode == null) {
										U.alert(this, U.strId("wrong_code"));
									} else {
										// The code is checked with the server off the UI thread.
										U.startTask(new AsyncTasks() {
											@Override
											public void run() {
												if(Bauer.isBauer()){
													scanBauerQRCode(lastMedia,qrcode);
												}else{
													scanQRCode(lastMedia,qrcode);
												}
											}
										});
									}
								}else{
									U.alert(this, U.strId("wrong_code"));
								}
								return;
							}else{
								U.alert(this, U.strId("wrong_code"));
							}
						}
					} else {// add member
						// OK passes the scanned text to openMemberNew; cancel does nothing.
						U.alert(this, U.strId("add_as_memebr_card"), 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										CytelixApp.openMemberNew(scan_urls);
								}
							}, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							});
						return;

					}
				}

			} else if (requestCode == RequestCode.offer_view || requestCode == RequestCode.offer_select) {
						// Reopens the chosen offer, passing the QR code so the page can go on with
						// it.
						if (resultCode == RESULT_OK) {
							String offerId = data.getExtras().getString("offerId");
							String qrcode = data.getExtras().getString("qrcode");
							CytelixApp.openPage(this, offerId, null, qrcode);
						}
			} else if (requestCode == RequestCode.offer_reward) {
						if (resultCode == RESULT_OK) {
							String offerId = data.getExtras().getString("offerId");
							// Shows page 0 before opening the offer.
							mViewPager.setCurrentItem(0);
							CytelixApp.openPage(this, offerId, null, null);
						}
			} else if (requestCode == RequestCode.send_friend) {
							if (resultCode == RESULT_OK) {
								String send = data.getExtras().getString("send");
								if (!U.isNull(send)) {
									U.alert(this, U.getString("send_friend_thanks"));
								}
							}

			} else if (requestCode == RequestCode.member_card_add) {
					if (resultCode == RESULT_OK) {
							String offerId = data.getExtras().getString("offerId");
							String idx = data.getExtras().getString("idx");
							CytelixApp.openMemberCard(offerId, idx);
					} else if (resultCode == RESULT_CANCELED) {
							// The error extra is read as a resource id and shown only when it is
							// above 0.
							int errorId=U.getInt(data.getExtras().getString("error"));
							if(errorId>0)
							U.alert(getActivity(),errorId);
					}
			} else if(requestCode == RequestCode.offer_tag){
				// offer_tag only applies to the wine app, where fragment 2 is the search page.
				if (resultCode == RESULT_OK && FreeWines.isWineApp()) {
					String grp= data.getExtras().getString("grp");
					String tagId=data.getExtras().getString("tagId");
					String tagName=data.getExtras().getString("tagName");
					if (FreeWines.isWineApp()) {
						SearchView view = (SearchView) adapter.getFragement(2);
						view.updateTag(grp,tagId,tagName);
					}
				}
			} else if (requestCode == 99) {
				// The re-login screen (CytelixApp.checkUserProc). Once the new password is accepted,
				// the sync that the refused password stopped runs again.
				if (resultCode == RESULT_OK) {
					CytelixApp.updateDB();
				}
			}else if (requestCode == RequestCode.select_region) {
				if (resultCode == RESULT_OK) {
					String options = data.getExtras().getString("option");
					if(!U.isNull(options)){
						// The option index picks the region code at the same position in
						// region_list; an index at or past its end is ignored.
						int optId=U.getInt(options);
						String regions[]=U.getStringArray("region_list");
						if(optId<regions.length){
							CytelixApp.updateRegion(regions[optId]);
						}
						
					}
					
					
				}
			}

			// Reached by every handled result that does not return early, so the pager goes back
			// to the page shown before the other screen opened.
			mViewPager.setCurrentItem(currentTab);
		}
		
	}
}
