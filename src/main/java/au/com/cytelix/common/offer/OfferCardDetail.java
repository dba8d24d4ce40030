/*
 * Runs the detail screen for one offer the user takes part in, and applies stamps and redemptions
 * to that participation record. The offer and participation load in a background task; the page is
 * then built on the UI thread according to offerType. Card and Prepaid_Stamp offers get a grid of
 * stamp cells, and the other types get a balance line and a large icon. The stamp and redeem
 * buttons lead either straight to checkLimation or to a keypad whose number later reaches
 * checkLimation. After a limit check, openStamp starts the Stamp screen, and onActivityResult
 * applies the scanned code to the counters, saves them and refreshes the buttons. Fields such as
 * selectNum, qrcodeId, pcId, action and stamp_* carry values from one of these calls to the next,
 * including across activity results.
 */
package au.com.cytelix.common.offer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.bauer.Bauer;
import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.KeyboardView;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.page.RequestCode;

import com.android.lang.AsyncTasks;
import com.readystatesoftware.viewbadger.BadgeView;
import com.readystatesoftware.viewbadger.WebViewHtml;
import com.sforce.android.soap.partner.sobject.SObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OfferCardDetail extends OfferScheme{
	/**
	 * Set to offer_stamp or offer_redeem just before openKeyboard, so the keypad result in
	 * onActivityResult knows which flow the typed number belongs to.
	 */
	private int action;
	/**
	 * Number of cells on one card, taken from the offer's NumStamps__c. It sizes clickPos and the
	 * grid.
	 */
	private int totStamps;
	/**
	 * Cells filled on the current card. doOfferStamp wraps it back below totStamps when a card
	 * completes.
	 */
	private int numStamped;
	/**
	 * Prepaid2 balance, in whole units. Amounts arrive in hundredths through selectNum and are
	 * divided by 100.0.
	 */
	private double decimalStamped;
	private String offerId;
	private String offerType;
	private BadgeView badge;
	private ImageAdapter offerIconAdapter;
	/**
	 * Units for the pending stamp or redeem. openStamp stores it so doOfferStamp and
	 * onActivityResult can use it after the Stamp screen returns. For Prepaid2 it counts
	 * hundredths, so 250 means 2.5.
	 */
	private int selectNum;
	/**
	 * One flag per grid cell; true means the cell is picked for the next stamp. onActivityResult
	 * resets every flag after any result for Card and Prepaid_Stamp.
	 */
	private boolean[] clickPos;
	/**
	 * The three cell bitmaps stay null until loaded. While a bitmap is null, getView uses the
	 * colour-scheme resource instead.
	 */
	private Bitmap	offerIcon;
	private Bitmap	offerIconDown;
	private Bitmap	offerIconWait;
	private GridView offerIconGrid;
	private ArrayList<JSONObject> menus;
	private OfferDetailAdapter m_adapter ;
	/**
	 * Taken from the "qrcode" extra. When it is set, loadData stamps once as soon as the page is
	 * built.
	 */
	private String preQrcodeId;
	/**
	 * Millisecond time of the latest onStart.
	 */
	private long pageStartTime;
	/**
	 * Id of the code being applied. doOfferStamp replaces it with the id of the looked-up record.
	 */
	private String qrcodeId;
	/**
	 * Participating code passed to saveQRCodesUsage. It is "" when no code matched but validQRCode
	 * accepted the id.
	 */
	private String pcId;
	/**
	 * Number of survey options, also recorded as the answer index when the survey's second button
	 * is used.
	 */
	private int numOption;
	/**
	 * These hold the arguments of a request the limit check refused, so updateDB can retry it
	 * after the confirmation dialog.
	 */
	private int stamp_number;
	private int stamp_message;
	private int stamp_activityId;
	
	public OfferCardDetail(){
		offerIcon = null;
		offerIconDown = null;
		offerIconWait = null;
		offerId = null;
		offerType = null;
		badge = null;
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
        setContentView(U.getLayout("offer_card_detail"));
        
        // The offerId, qrcode and back extras are read without a null check on the bundle, so this
        // screen must be started with extras.
        Bundle bundle =  getIntent().getExtras();
        offerId = bundle.getString("offerId");
        preQrcodeId =  bundle.getString("qrcode");
        String back =  bundle.getString("back");
        boolean backt = U.getBoolean(back);
        if(backt){
        	U.alert(this,U.strId("welcome_back"));
        }
        // Loading runs asynchronously, so the views stay unpopulated until loadData's UI runnable
        // runs.
        loadData();
    }
    
    @Override
	public void onStart(){
    	super.onStart();
        // Client.flurryStart here and Client.flurryStop in onStop bracket the period the screen is
        // visible.
        Client.flurryStart(this);
        Date tim = new Date();
        pageStartTime = tim.getTime();
    }
    
    @Override
	public void onStop(){
    	super.onStop();
        Client.flurryStop(this);
    }
    
    private void loadData(){
    	U.startTask(new AsyncTasks(){
    		public void run(){
    			loadOfferData();
    			// The screen is closing when the offer or participation failed to load.
    			if(offer == null || part == null)
    				return;
	   	        // loadOfferData runs in the background task, and views are touched only inside
	   	        // this runnable.
	   	        runOnUiThread(new Runnable() {
		            @Override
					public void run() {
		            	if(offer != null){
		            		String offerName = offer.getField("Name");
		            		setTitles(U.getTitle(offerName));
		            		
				            final Map<String,String> flurryParams = new HashMap<String,String>();
				        	flurryParams.put("Offer name", offerName);
		            	}
		            	// updatePage1 must run before loadImage, because loadImage's UI callback
		            	// calls notifyDataSetChanged on the offerIconAdapter that updatePage1
		            	// creates.
		            	setOfferDefault(offer);
		            	setOfferRightIcon(part);	      
		            	updatePage1();
			   	        updateMenu();
			   	     	loadImage();
			   	        // A launch that carries a code applies one unit without scanning: 100
			   	        // hundredths (1.0) for Prepaid2 and 1 stamp otherwise.
			   	        if(!U.isNull(preQrcodeId)){
			   	        	qrcodeId = preQrcodeId;
			   	        	if("Prepaid2".equalsIgnoreCase(offerType)){
			   	        		selectNum = 100;
			   	        	}else{
			   	        		selectNum = 1;
			   	        	}
			   	        	doOfferStamp();
			   	        }
		            }
		        });
			}
		});
    }
    /**
     * Runs on the background thread. The inherited offer and part fields are checked right after
     * loadOfferPart(offerId), and their values decide whether the screen closes.
     */
    private void loadOfferData() {
		loadOfferPart(offerId);
		if(offer == null || part == null) {
			U.alert(getActivity(),U.strId("no_connection"));
			this.finish();
			return;
		}
		offerType = offer.getField("OfferType__c");
		totStamps = U.getInt(offer.getField("NumStamps__c"));
		numStamped = U.getInt(part.getField("NumStamped__c"));
		decimalStamped = U.getDouble(part.getField("DecimalStamped__c"));
		// A new array starts all false in Java, and the loop sets each flag false again.
		clickPos = new boolean[totStamps];
		for(int i=0;i<totStamps;i++)
			clickPos[i]=false;
	}
	/**
	 * Example: with totStamps 10 and numStamped 3, only positions 3 to 9 toggle. The adapter is
	 * refreshed on every tap.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent,View  v,int position,long id){
			// Only taps on unstamped cells toggle a selection. Selected cells are drawn with the
			// waiting icon.
			if(position >= numStamped && position < totStamps){
				if(clickPos[position])
					clickPos[position]=false;
				else
					clickPos[position]=true;
			}
			offerIconAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Supplies one ImageView per stamp cell, totStamps in all, and the item and id of each cell
	 * are its position.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		public final int getCount() {
			return totStamps;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * The icon follows the cell's state. For most types, a stamped cell shows offerIcon, a
		 * picked cell shows offerIconWait, and the rest show offerIconDown. Prepaid_Stamp reverses
		 * this: stamped cells show offerIconDown and open cells offerIcon, and only while
		 * NumToBeRedeemed__c is above zero; otherwise every cell shows offerIconDown.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// Size and scaling are set only on new views; a recycled view keeps the settings it
			// was given when first created.
			if (convertView == null) { // if it's not recycled, initialize some
				// attributes
				imageView = new ImageView(mContext);
				imageView.setLayoutParams(new AbsListView.LayoutParams(U.getDPI(66,getActivity()),U.getDPI(56,getActivity())));
				imageView.setAdjustViewBounds(false);
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			} else {
				imageView = (ImageView) convertView;
			}
			if("Prepaid_Stamp".equalsIgnoreCase(offerType)){
				int numToBeRedeemed = U.getInt(part.getField("NumToBeRedeemed__c"));
				if(numToBeRedeemed>0){
					if(position < numStamped){
						if(offerIconDown == null){
							int resid = CytelixApp.getOfferScheme(offer.getField("ColourScheme__c"),"initial");
							imageView.setImageResource(resid);
						}else{
							imageView.setImageBitmap(offerIconDown);
						}
					}else{
						if(clickPos[position]){
							if(offerIconWait == null){
								int resid = CytelixApp.getOfferScheme(offer.getField("ColourScheme__c"),"waiting");
								imageView.setImageResource(resid);
							}else{
								imageView.setImageBitmap(offerIconWait);
							}
						}else{
							if(offerIcon == null){
								int resid = CytelixApp.getOfferScheme(offer.getField("ColourScheme__c"),"approved");
								imageView.setImageResource(resid);
							}else{
								imageView.setImageBitmap(offerIcon);
							}
						}
					}
				}else{
					if(offerIconDown == null){
						int resid = CytelixApp.getOfferScheme(offer.getField("ColourScheme__c"),"initial");
						imageView.setImageResource(resid);
					}else{
						imageView.setImageBitmap(offerIconDown);
					}
				}
			}else if(position < totStamps){
				// When a bitmap has not loaded, the resource comes from the offer's
				// ColourScheme__c with the key "approved", "initial" or "waiting".
				if(position < numStamped){
					if(offerIcon == null) {
						int resid = CytelixApp.getOfferScheme(offer.getField("ColourScheme__c"),"approved");
						imageView.setImageResource(resid);
					}else{
						imageView.setImageBitmap(offerIcon);
					}
				}
				else{
					if(clickPos[position]){
						if(offerIconWait == null){
							int resid = CytelixApp.getOfferScheme(offer.getField("ColourScheme__c"),"waiting");
							imageView.setImageResource(resid);
						}else{
							imageView.setImageBitmap(offerIconWait);
						}
					}else{
						if(offerIconDown == null){
							int resid = CytelixApp.getOfferScheme(offer.getField("ColourScheme__c"),"initial");
							imageView.setImageResource(resid);
						}else{
							imageView.setImageBitmap(offerIconDown);
						}
					}
				}
			}
			return imageView;
		}

	}
    /**
     * Called only after the limit check has passed, or after updateDB succeeds. It stores
     * _selectNum in the field because doOfferStamp and the redeem branch of onActivityResult read
     * selectNum when the scan comes back.
     */
    private void openStamp(int _selectNum,int message,int activityId) {
    	selectNum = _selectNum;
    	Intent intent = new Intent();
		intent.setClass(CytelixApp.getContext(), Stamp.class);
        Bundle bundle = new Bundle();
        bundle.putString("offerId", offer.getId());
        bundle.putInt("select_num", selectNum);
        bundle.putInt("scan_message", message);
        bundle.putInt("activityId", activityId);
  	    // The "type" extra tells the Stamp screen whether the amount is decimal (Prepaid2) or a
  	    // whole number.
  	    if("Prepaid2".equalsIgnoreCase(offerType))
        	bundle.putString("type", "decimal");
        else
        	bundle.putString("type", "number");
        String offerName = offer.getField("Name");
        bundle.putString("OfferName", offerName);
        intent.putExtras(bundle);
        // activityId is also the request code, so the result comes back as offer_stamp or
        // offer_redeem.
        startActivityForResult(intent, activityId);
	}
    /**
     * Opens the number keypad in decimal mode for Prepaid2 and number mode otherwise. The typed
     * value comes back under "input" in onActivityResult.
     */
    private void openKeyboard() {
    	Intent intent = new Intent();
    	Bundle bundle = new Bundle();
  	    if("Prepaid2".equalsIgnoreCase(offerType))
        	bundle.putString("type", "decimal");
        else
        	bundle.putString("type", "number");
        intent.putExtras(bundle);
		intent.setClass(CytelixApp.getContext(), KeyboardView.class);
	    // keyboard_view marks the keypad result. The action field records whether the stamp or the
	    // redeem button opened it.
	    startActivityForResult(intent, RequestCode.keyboard_view);
	}
    /**
     * Runs on the UI thread, from updatePage1 and from loadImage's callback, and reloads
     * IconDown__c each time.
     */
    private void updateOfferCardIcon(){
    	offerIconDown = CytelixApp.getImage(offer.getField("IconDown__c"));
    	if(offerIconDown!=null){
			ImageView offer_icon_down = (ImageView) findViewById(U.getId("offer_icon_down"));
    		// On screens at least 720 wide, the icon is rescaled: 680 by 360 for Coupon and 360 by
    		// 360 otherwise. The rescaled bitmap replaces offerIconDown.
    		if(U.getScreenWidth(getActivity())>=720){
    			if ("Coupon".equalsIgnoreCase(offerType))
    				offerIconDown = Bitmap.createScaledBitmap(offerIconDown, 680, 360, true);
    			else
    				offerIconDown = Bitmap.createScaledBitmap(offerIconDown, 360, 360, true);
    		}
    		offer_icon_down.setImageBitmap(offerIconDown);
    		// A tap opens the link in OfferLine3__c, if there is one.
    		offer_icon_down.setOnClickListener(new View.OnClickListener() {
    		    public void onClick(View v) {
    		    	String url = offer.getField("OfferLine3__c");
    		    	if(!U.isNull(url))
    		    		U.startActivity(getActivity(),url);
    		    	
    		    }
    		});
				
    	}
    	
    }
    /**
     * The progress indicator brackets the update, which runs in the background. On success the
     * stamp screen opens without checking the limit again. On failure the limit check runs again
     * and may show the same dialog.
     */
    private void updateDB(){
    	showProgress();
    	U.startTask(new AsyncTasks(){
    		public void run(){
    			// The result is copied to a final local so the UI runnable can read it.
    			final boolean updatet = CytelixApp.updateDBProc(true);
    			hideProgress();
    			runOnUiThread(new Runnable() {
    				public void run() {
    					if(updatet)
    						openStamp(stamp_number,stamp_message,stamp_activityId);
    					else
    						checkLimation(stamp_number,stamp_message,stamp_activityId);
    				}
    			});
    		}
    	});
    }
    /**
     * Example: a Card with 3 picked cells calls checkLimation(3, purchasing, offer_stamp). If
     * checkValidationLimit(3) passes, openStamp runs at once. If it fails, the arguments are
     * stored and a cancel/OK dialog appears.
     */
    private void checkLimation(int number,int message,int activityId){
    	int alertMessage;
		// offer_stamp is the stamp/validate flow and offer_redeem is the redeem flow. The same code
		// becomes the request code in openStamp, and onActivityResult branches on it.
		if(activityId ==RequestCode.offer_stamp){
			// The message is chosen before the check so the dialog below can use it when the check
			// fails.
			alertMessage = U.strId("validate_limition");
			if(CytelixApp.checkValidationLimit(number)){
				openStamp(number,message,activityId);
				return;
			}
		}else{
			alertMessage = U.strId("redeem_limition");
			if(CytelixApp.checkRedeemLimit(number)){
				openStamp(number,message,activityId);
				return;
			}
		}
		// These are saved only on the refused path, because updateDB reads them back for its
		// retry.
		stamp_number = number;
		stamp_message = message;
		stamp_activityId = activityId;
		
		// Cancel does nothing, and OK runs updateDB, which either opens the Stamp screen or runs
		// the same check again.
		U.alert(getActivity(),alertMessage,U.strId("cancel"),U.strId("ok"),
				new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				    }
				},
    		    new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				    	updateDB();
				    }
				}
		);
    }
    /**
     * Builds the first page and its buttons. Card and Prepaid_Stamp show the stamp grid; every
     * other type shows the image area instead.
     */
    private void updatePage1(){
    	offerIconAdapter = new ImageAdapter(this);
    	if(!"Card".equalsIgnoreCase(offerType) && !"Prepaid_Stamp".equalsIgnoreCase(offerType)){
			LinearLayout offer_image_linear = (LinearLayout) findViewById(U.getId("offer_image_linear"));
			offer_image_linear.setVisibility(View.VISIBLE);
			
			LinearLayout offer_point_line = (LinearLayout) findViewById(U.getId("offer_point_line"));
			// Coupon has no balance line. Prepaid2 shows decimalStamped minus
			// DecimalToBeRedeemed__c, and the other types show numStamped minus
			// NumToBeRedeemed__c, so 12 stamped and 5 redeemed shows 7.
			if("Coupon".equalsIgnoreCase(offerType)){
				offer_point_line.setVisibility(View.GONE);
			}else{
				offer_point_line.setVisibility(View.VISIBLE);
				TextView offer_point = (TextView) findViewById(U.getId("offer_point"));
				if("Prepaid2".equalsIgnoreCase(offerType)){
					double decimalToBeRedeemed = U.getDouble(part.getField("DecimalToBeRedeemed__c"));
					offer_point.setText(""+U.formatDouble(decimalStamped-decimalToBeRedeemed));
				}else{
					int numToBeRedeemed = U.getInt(part.getField("NumToBeRedeemed__c"));
					offer_point.setText(""+(numStamped-numToBeRedeemed));
				}
				updateOfferCardIcon();
    		}
    	}else{	
    		// The grid's click listener toggles cells through itemClickListener.
    		offerIconGrid = (GridView) findViewById(U.getId("offerIconGrid"));
    		offerIconGrid.setVisibility(View.VISIBLE);
    		offerIconGrid.setAdapter(offerIconAdapter);
    		offerIconGrid.setOnItemClickListener(itemClickListener);
    		ViewGroup.LayoutParams params = offerIconGrid.getLayoutParams(); 
    		// The height gets one 66-unit row per four cells, plus one. Ten cells give 10/4+1 = 3
    		// rows, and eight cells also give 3 rows.
    		params.height = U.getDPI(66,getActivity()) * (totStamps / 4 + 1);
    		offerIconGrid.setLayoutParams(params);
    	}
    	
    	// Card needs at least one picked cell. Prepaid_Stamp uses one unit when no cell is picked.
    	// The other types ask for an amount on the keypad.
    	Button stampBtn = (Button) findViewById(U.getId("offerStampBtn"));
    	stampBtn.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	if(part== null || offer == null)
		    		return;
		    	if("Card".equalsIgnoreCase(offerType)){
		    		selectNum =0;
		    		for(int i=0;i<totStamps;i++){
		    			if(clickPos[i])
		    				selectNum ++;
		    		}
		    		if(selectNum ==0){
		    			U.alert(getActivity(),U.strId("select_purchase"));
		    			return;
		    		}
		    		checkLimation(selectNum,U.strId("purchasing"),RequestCode.offer_stamp);
		    	}else if("Prepaid_Stamp".equalsIgnoreCase(offerType)){
		    		// The count of picked cells becomes the number passed to the limit check and
		    		// then to the Stamp screen.
		    		selectNum = 0;
		    		for(int i=0;i<totStamps;i++){
		    			if(clickPos[i])
		    				selectNum ++;
		    		}
		    		if(selectNum ==0){
		    			selectNum = 1;
		    		}
		    		checkLimation(selectNum,U.strId("collecting"),RequestCode.offer_stamp);
		    	}else{
		    		// The action is recorded before the keypad opens, because the keypad result
		    		// itself does not say which button opened it.
		    		action = RequestCode.offer_stamp;
		    		openKeyboard();
		    	}
		    }
		});
    	
    	Button redeemBtn = (Button) findViewById(U.getId("offerRedeemBtn"));
    	Button redeemBtn2 = (Button) findViewById(U.getId("offerRedeemBtn2"));
    	// The badge is attached to redeemBtn and must exist before updatePage1Button, because
    	// hasRedeem shows or hides it.
    	badge = new BadgeView(this, redeemBtn);
    	
    	// Card needs NumToBeRedeemed__c above zero. Prepaid_Stamp and Coupon always redeem exactly
    	// one unit. The other types take the amount from the keypad. Both redeem buttons share
    	// this listener.
    	View.OnClickListener redeemListener = new View.OnClickListener() {
		    public void onClick(View v) {
		    	if(part== null || offer == null)
		    		return;
		    	if("Card".equalsIgnoreCase(offerType)){
		    		int numToBeRedeemed = U.getInt(part.getField("NumToBeRedeemed__c"));
		    		if(numToBeRedeemed <=0){
		    			U.alert(getActivity(),U.strId("not_redeem"));
		    			return;
		    		}
		    		checkLimation(1,U.strId("redeeming"),RequestCode.offer_redeem);
		    	}else if("Prepaid_Stamp".equalsIgnoreCase(offerType)){
		    		// For Prepaid_Stamp this button is labelled "prepay", and its redeem result
		    		// raises NumToBeRedeemed__c by one.
		    		checkLimation(1,U.strId("topping"),RequestCode.offer_redeem);
	    		}else if("Coupon".equalsIgnoreCase(offerType)){
		    		checkLimation(1,U.strId("redeeming"),RequestCode.offer_redeem);
	    		}else{
	    			action = RequestCode.offer_redeem;
	    			openKeyboard();
	    		}
		    }
		};
		redeemBtn.setOnClickListener(redeemListener);
		redeemBtn2.setOnClickListener(redeemListener);
		// Sets button labels, widths and visibility for the current counters.
		updatePage1Button();
		
		LinearLayout offerButtonLine = (LinearLayout) findViewById(U.getId("offerButtonLine"));
		offerButtonLine.setVisibility(View.VISIBLE);
		
    	WebView offerDetail = (WebView) findViewById(U.getId("offerDetail"));
    	offerDetail.setBackgroundColor(Color.TRANSPARENT);
    	String detail = offer.getField("Details__c");
    	// Newlines become <br />, because HTML would otherwise collapse them into spaces. An offer
    	// without details shows an empty page.
    	String htmls = "<html><body>" +(detail == null ? "" : detail.replaceAll("(\r\n|\n)", "<br />"))+ "</body></html>";
    	WebViewHtml.loadData(offerDetail, htmls);
   }
    
    /**
     * Builds the menu under the offer. The header view takes list position 0, so a tapped position
     * p maps to menus entry p-1 and taps on the header are ignored.
     */
    private void updateMenu(){
    	ListView offer_menu = (ListView) findViewById(U.getId("offer_menu"));
    	
    	LayoutInflater inflater = (LayoutInflater)CytelixApp.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View headerView = inflater.inflate(U.getLayout("list_header_nil"), null, false);
    	offer_menu.addHeaderView(headerView);
		
		// Entries are added in this order: website when URL__c is set, then map and accept_message
		// unless Bauer.isBauer() is true, then remove.
		menus = new  ArrayList<JSONObject>();
		if(!U.isNull(offer.getField("URL__c")))
			addMenu("website","");
		if(!Bauer.isBauer()){
			addMenu("map","");
			addMenu("accept_message",""+U.getLayout("offer_detail_accept_row"));
		}
		addMenu("remove","");
        m_adapter = new OfferDetailAdapter(this, U.getLayout("offer_serach_detail_row"), menus);
        offer_menu.setAdapter(m_adapter);
        offer_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long duration) {
        		if(position > 0){
        			String func = U.json(m_adapter.getItem(position-1),"func");
        			menuAction(func);
        		}
        	}
        });
    }
    /**
     * Each entry is a JSONObject holding func, text1 from U.getString(text1), resourceId and
     * offerId. The adapter reads it and menuAction dispatches on func.
     */
    private void addMenu(String text1,String resourceId){
    	JSONObject obj;
    	try {
			obj = new JSONObject();
			obj.put("func", text1);
			obj.put("text1", U.getString(text1));
			obj.put("resourceId", resourceId);
			obj.put("offerId", offerId);
			menus.add(obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	} 
    
    /**
     * Dispatches on the func key stored by addMenu. website reads URL__c again and opens it only
     * if it is set.
     */
    private void menuAction(String func){
    	if("website".equals(func)){
    		String urls = offer.getField("URL__c");
    		if(!U.isNull(urls))
    			CytelixApp.openWeb(getActivity(),urls);
    	}else if("map".equals(func)){
    		openMap();
    	}else if("remove".equals(func)){
    		deleteCard();
		}
    }
    
    /**
     * Returns whether the redeem button should be shown, and shows or hides the badge on the way.
     */
    private boolean hasRedeem(){
		int numToBeRedeemed = U.getInt(part.getField("NumToBeRedeemed__c"));
		// Card shows the badge with the redeemable count whenever it is above zero, and is
		// redeemable only then.
		if("Card".equalsIgnoreCase(offerType)){
			if(numToBeRedeemed>0){
				badge.setText(""+numToBeRedeemed);
				badge.show();
				return true;
			}else{
				badge.hide();
				return false;
			}
		}
		// Prepaid_Stamp is always redeemable. Its badge shows one less than NumToBeRedeemed__c, so
		// 3 shows "2", and it hides at 1 or below.
		if("Prepaid_Stamp".equalsIgnoreCase(offerType)){
			if(numToBeRedeemed>1){
				badge.setText(""+(numToBeRedeemed-1));
				badge.show();
			}else{
				badge.hide();
			}
			return true;
		}else{
			badge.hide();
			if("Prepaid2".equalsIgnoreCase(offerType)){
				double decimalToBeRedeemed = U.getDouble(part.getField("DecimalToBeRedeemed__c"));
				// The 0.00999 margin absorbs double rounding. With 5.00 stamped and 4.99 redeemed,
				// the difference can come out just under 0.01, yet it still counts as a balance.
				if(decimalStamped-decimalToBeRedeemed > 0.00999)
					return true;
			}else{
				// For the whole-number types, a balance remains when more units were stamped than
				// redeemed.
				if(numStamped-numToBeRedeemed > 0)
					return true;
			}
		}
		return false;
    }
    /**
     * Called after page setup and after every stamp or redeem, so the layout follows the latest
     * counters.
     */
    private void updatePage1Button(){
    	Button stampBtn = (Button) findViewById(U.getId("offerStampBtn"));
    	Button redeemBtn = (Button) findViewById(U.getId("offerRedeemBtn"));
    	Button redeemBtn2 = (Button) findViewById(U.getId("offerRedeemBtn2"));
		// Prepaid_Stamp calls hasRedeem only for the badge. With NumToBeRedeemed__c at 0 or below,
		// only the redeem row shows; otherwise the two-button row shows.
		if("Prepaid_Stamp".equalsIgnoreCase(offerType)){
			hasRedeem();
			LinearLayout offerButtonTwoLine = (LinearLayout) findViewById(U.getId("offerButtonTwoLine"));
			LinearLayout offerButtonRedeemLine = (LinearLayout) findViewById(U.getId("offerButtonRedeemLine"));
			int numToBeRedeemed = U.getInt(part.getField("NumToBeRedeemed__c"));
			if(numToBeRedeemed <=0){
				offerButtonTwoLine.setVisibility(View.GONE);
				offerButtonRedeemLine.setVisibility(View.VISIBLE);
			}else{
				offerButtonTwoLine.setVisibility(View.VISIBLE);
				offerButtonRedeemLine.setVisibility(View.GONE);
			}
			String use = U.getString("use");
			stampBtn.setText(use);
			Drawable img1 = CytelixApp.getContext().getResources().getDrawable(U.drawable("icon_stamp"));
			stampBtn.setCompoundDrawablesWithIntrinsicBounds(img1,null,null,null);
			
			String prepay = U.getString("prepay");
			redeemBtn.setText(prepay);
			Drawable img2 = CytelixApp.getContext().getResources().getDrawable(U.drawable("icon_plus"));
			redeemBtn.setCompoundDrawablesWithIntrinsicBounds(img2,null,null,null);
			// offerRedeemBtn2 is checked for null here before its label is set.
			if(redeemBtn2 != null)
				redeemBtn2.setText(prepay);
	    }else{
			if("Card".equalsIgnoreCase(offerType))
				redeemBtn.setText(U.strId("free"));
			// A Coupon hides the stamp button and widens redeem. The other types split the row at
			// 150 each when hasRedeem is true, and give stamp the full 300 otherwise.
			if("Coupon".equalsIgnoreCase(offerType)){
				stampBtn.setVisibility(View.GONE);
				redeemBtn.setWidth(U.getDPI(300,this));
			}else{
				if(hasRedeem()){
					stampBtn.setWidth(U.getDPI(150,this));
					redeemBtn.setWidth(U.getDPI(150,this));
					redeemBtn.setVisibility(View.VISIBLE);
				}else{
					stampBtn.setWidth(U.getDPI(300,this));
					redeemBtn.setVisibility(View.GONE);
				}
			}
			// Prepaid and Prepaid2 label the stamp button "top up" with the plus icon.
			if("Prepaid".equalsIgnoreCase(offerType) || "Prepaid2".equalsIgnoreCase(offerType)){
				String msgs = U.getString("top_up");
				stampBtn.setText(msgs);
				Drawable img = CytelixApp.getContext().getResources().getDrawable(U.drawable("icon_plus"));
				stampBtn.setCompoundDrawablesWithIntrinsicBounds(img,null,null,null);
			}
			
		}
    }	
    /**
     * Runs in the background and fetches each of the three cell bitmaps only if it is still null.
     * ScanGraphic__c and RedeemGraphic__c are passed to getImage without keeping the result.
     */
    private void loadImage() {
	    U.startTask(new AsyncTasks() {
			public void run() {
				if(offerIcon == null){
					String icons = offer.getField("Icon__c");
					offerIcon = CytelixApp.getImage(icons);
				}
				if(offerIconDown == null){
					String iconsDown = offer.getField("IconDown__c");
					offerIconDown = CytelixApp.getImage(iconsDown);
				}
				if(offerIconWait == null){
					String iconsWait = offer.getField("IconWait__c");
					offerIconWait = CytelixApp.getImage(iconsWait);
				}
				
				CytelixApp.getImage(offer.getField("ScanGraphic__c"));
				CytelixApp.getImage(offer.getField("RedeemGraphic__c"));
			
				runOnUiThread(new Runnable() {
		            @Override
					public void run() {
		            	// Back on the UI thread, the grid is redrawn with the new bitmaps. Every
		            	// type except Card then runs updateOfferCardIcon again.
		            	offerIconAdapter.notifyDataSetChanged();
		            	if(!"Card".equalsIgnoreCase(offerType))
		            		updateOfferCardIcon();
		            }
		        });
			}
		});
	}
    
    /**
     * Recomputes the balance line with the same formula updatePage1 uses.
     */
    private void updateCouponCount() {
		TextView offer_point = (TextView) findViewById(U.getId("offer_point"));
		if("Prepaid2".equalsIgnoreCase(offerType)){
			double decimalToBeRedeemed = U.getDouble(part.getField("DecimalToBeRedeemed__c"));
			offer_point.setText(""+U.formatDouble(decimalStamped-decimalToBeRedeemed));
		}else{
			int numToBeRedeemed = U.getInt(part.getField("NumToBeRedeemed__c"));
			offer_point.setText(""+(numStamped-numToBeRedeemed));
		}
	}
    
    /**
     * Applies selectNum to the participation after a stamp scan, or at once for a launch code. The
     * code is resolved first, then the counters change, then the record is saved and the usage
     * logged.
     */
    private void doOfferStamp(){
    	SObject qrcode = null;
    	// A null qrcodeId, such as when the scanned text yields no id, shows invalid_id and
    	// changes nothing.
    	if(qrcodeId != null) {
			ArrayList<SObject> qrcodes = CytelixApp.getQRcode(qrcodeId); 
			// The first matching record replaces qrcodeId with its own id.
			if(qrcodes.size()>0){
				qrcode = qrcodes.get(0);
				qrcodeId=qrcode.getId();
			}
			// A record counts only if its Type__c is All or Validate.
			if(qrcode != null){
				String type = qrcode.getField("Type__c");
				if(!"All".equalsIgnoreCase(type) && !"Validate".equalsIgnoreCase(type)){
					qrcode = null;
				}
			}
			// Without a usable record or participating code, validQRCode(offerId, qrcodeId,
			// "Validate") must pass. If it fails, the method returns before any counter changes.
			if(qrcode == null){
				if(!validQRCode(offerId,qrcodeId,"Validate"))
					return;
				pcId = "";
			}else{
				pcId=CytelixApp.getParticipatingCode(offer.getId(), qrcodeId);
				if(pcId == null){
					if(!validQRCode(offerId,qrcodeId,"Validate"))
						return;
					pcId = "";
				}
			}
		}else{
			U.alert(this,U.strId("invalid_id"));
			return ;
		}  		
		// Prepaid2 adds hundredths: selectNum 250 raises decimalStamped by 2.5. The other types
		// add selectNum whole stamps.
		if("Prepaid2".equalsIgnoreCase(offerType)){
			decimalStamped += selectNum / 100.0;
			part.setField("DecimalStamped__c",""+decimalStamped);
		}else{
			numStamped+=selectNum;
			part.setField("NumStamped__c",""+numStamped);   	
		}
		if("Card".equalsIgnoreCase(offerType) || "Prepaid_Stamp".equalsIgnoreCase(offerType)){
			// Example: a 10-cell Card with 8 stamped plus 3 more reaches 11, stores 1 stamped and
			// raises NumToBeRedeemed__c by one. Prepaid_Stamp lowers it by one instead.
			if(numStamped >=totStamps){
				numStamped -= totStamps;
				int numToBeRedeemed = U.getInt(part.getField("NumToBeRedeemed__c"));
				if("Card".equalsIgnoreCase(offerType))
		    		numToBeRedeemed += 1;
		    	else
		    	 	numToBeRedeemed -= 1;
				
				part.setField("NumStamped__c",""+numStamped);   	
				part.setField("NumToBeRedeemed__c",""+numToBeRedeemed);
			}else{
				part.setField("NumStamped__c",""+numStamped);   	
			}
		}else{
			updateCouponCount();
		}
		// The record is saved only after all its fields are set.
		CytelixApp.saveParticipating(part);
		CytelixApp.dbHelper.addScanCount("validation", selectNum);
		SObject offerSurvey = CytelixApp.dbHelper.getOfferSurvey(offerId);
		
		// With a survey, one of the two dialog buttons records the usage. The first records the
		// chosen option index, 0 to numOption-1. The second records numOption, so 3 options give
		// indices 0 to 2 and then 3.
		if(offerSurvey != null){ 
			numOption = U.getInt(offerSurvey.getField("NumOptions__c"));
			ArrayList<String> list = new ArrayList<String>();
			
			String options;
			for(int i =0;i<numOption;i++){
				options = offerSurvey.getField("Option"+(i+1)+"__c");
				list.add(options);
			}
			CharSequence items[] = list.toArray(new CharSequence[list.size()]);
			U.alertItem(getActivity(),offerSurvey.getField("Label__c"), items,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							// Usage is recorded as Validate, with selectNum stamped, none
							// redeemed, and the chosen option index.
							CytelixApp.dbHelper.saveQRCodesUsage(offer.getId(), qrcodeId, part.getId(), pcId, "Validate", 
									selectNum, 0, item, offerType, null, null, null);
							dialog.dismiss();
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							CytelixApp.dbHelper.saveQRCodesUsage(offer.getId(), qrcodeId, part.getId(), pcId, "Validate", 
									selectNum, 0, numOption, offerType, null, null, null);
							dialog.dismiss();
						}
					});
		}else{ 
			// Without a survey, usage is saved at once, and the offer's StampMessage__c appears,
			// or the default text when it is empty.
			CytelixApp.dbHelper.saveQRCodesUsage(offer.getId(), qrcodeId, part.getId(), pcId, "Validate", 
					selectNum, 0, 0, offerType, null, null, null);
			String message = offer.getField("StampMessage__c");
			if(message==null || message.equals("")){
				message = U.getString("purchase_completed");
			}
		   	U.alert(this,message);
		}
	  	 
		// Buttons refresh after the counters change, and the upload follows.
		updatePage1Button();
		CytelixApp.upload();
	}
	/**
	 * Handles three results: a stamp scan, a redeem scan and a keypad amount. Only RESULT_OK
	 * results go past the selection reset below.
	 */
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) { 
		// Picked cells are cleared on every result for grid types, including a cancelled one, so a
		// new stamp starts with no selection.
		if("Card".equalsIgnoreCase(offerType) || "Prepaid_Stamp".equalsIgnoreCase(offerType)){
			for(int i=0;i<totStamps;i++)
				clickPos[i]=false;
			offerIconAdapter.notifyDataSetChanged();
		}
        if (resultCode == RESULT_OK) { 
            if(requestCode==RequestCode.offer_stamp){
            	U.playSound(this,U.raw("beep"));
            	U.vibrator(this);
            	// The scanned text is turned into a code id, stored in the qrcodeId field, and
            	// handed to doOfferStamp.
            	String urls = data.getExtras().getString("text");
            	qrcodeId = U.parseUrlId(urls);      
            	doOfferStamp();
            }else if(requestCode == RequestCode.offer_redeem) {
            	U.playSound(this,U.raw("beep"));
            	U.vibrator(this);
            	String urls = data.getExtras().getString("text");
            	// Redeem resolves the code in a local qrcodeId, the same way doOfferStamp does,
            	// but accepts Type__c All or Redeem.
            	String qrcodeId = U.parseUrlId(urls);
            	SObject qrcode = null;
            	if(qrcodeId != null) {
        			ArrayList<SObject> qrcodes = CytelixApp.getQRcode(qrcodeId); 
    				if(qrcodes.size()>0){
    					qrcode = qrcodes.get(0);
    					qrcodeId= qrcode.getId();
    				}
        			if(qrcode != null){
						String type = qrcode.getField("Type__c");
						if(!"All".equalsIgnoreCase(type) && !"Redeem".equalsIgnoreCase(type)){
							qrcode = null;
						}
					}
    				if(qrcode == null){
        				if(!validQRCode(offerId,qrcodeId,"Redeem"))
        					return;
        				pcId = "";
            		}else{
            			pcId = CytelixApp.getParticipatingCode(offerId, qrcodeId);
            			if(pcId == null){
            				if(!validQRCode(offerId,qrcodeId,"Redeem"))
            					return;
            				pcId = "";
            			}
            		}
    				// The participation is loaded again before redeeming. If it cannot be found,
    				// invalid_id is shown and nothing is saved.
    				part = CytelixApp.getParticipatingUser(offerId);
    			  	if(part==null){
    			  		U.alert(this,U.strId("invalid_id"));
    			  		return ;
    			  	}
    			  	
            		// Card redeems one reward: NumToBeRedeemed__c falls by one and
            		// NumRedeemedSoFar__c rises by one.
            		if("Card".equalsIgnoreCase(offerType)){
            			int numToBeRedeemed = U.getInt(part.getField("NumToBeRedeemed__c"));
            			int numRedeemedSoFar = U.getInt(part.getField("NumRedeemedSoFar__c"));
            			selectNum = 1;
            			numToBeRedeemed -= selectNum;
            			numRedeemedSoFar +=selectNum;
            			
            			part.setField("NumToBeRedeemed__c",""+numToBeRedeemed);
            			part.setField("NumRedeemedSoFar__c",""+numRedeemedSoFar);
            		}else if("Prepaid_Stamp".equalsIgnoreCase(offerType)){
            			// Prepaid_Stamp raises NumToBeRedeemed__c by one.
            			int numToBeRedeemed = U.getInt(part.getField("NumToBeRedeemed__c"));
            			selectNum = 1;
            			numToBeRedeemed += selectNum;
            			
            			part.setField("NumToBeRedeemed__c",""+numToBeRedeemed);
            		}else if("Coupon".equalsIgnoreCase(offerType)){
            			// A redeemed Coupon is marked deleted, not opted in and not a favourite.
            			// Its dialog then closes the screen.
            			int numToBeRedeemed = U.getInt(part.getField("NumToBeRedeemed__c"));
            			numToBeRedeemed += 1; 
            			part.setField("Deleted__c","TRUE");
            			part.setField("Opt_in__c","FALSE");
            			part.setField("Favourite__c","FALSE");
            			part.setField("NumToBeRedeemed__c",""+numToBeRedeemed);
            		}else if("Prepaid2".equalsIgnoreCase(offerType)){
            			// Prepaid2 adds selectNum hundredths to DecimalToBeRedeemed__c: 150 adds
            			// 1.5.
            			double decimalToBeRedeemed = U.getDouble(part.getField("DecimalToBeRedeemed__c"));
            			decimalToBeRedeemed +=  (selectNum / 100.0);
            			part.setField("DecimalToBeRedeemed__c",""+decimalToBeRedeemed);
            		}else{
            			// Other types add selectNum whole units.
            			int numToBeRedeemed = U.getInt(part.getField("NumToBeRedeemed__c"));
            			numToBeRedeemed += selectNum; 
            			part.setField("NumToBeRedeemed__c",""+numToBeRedeemed);
            		}
            		// The redeem count grows by one scan, and the usage records selectNum as the
            		// redeemed amount.
            		CytelixApp.saveParticipating(part);
            		CytelixApp.dbHelper.addScanCount("redeem", 1);
            		CytelixApp.dbHelper.saveQRCodesUsage(offerId, qrcodeId, part.getId(), pcId, "Redeem", 
            				0, selectNum, 0, offerType, null, null, null);
            		// For non-Card types the balance line is recomputed right after the counters
            		// change.
            		if(!"Card".equalsIgnoreCase(offerType))
        				updateCouponCount();
            		String message = offer.getField("RedeemMessage__c");
            		if(message==null || message.equals("")){
            			message = U.getString("redeem_completed");
            		}
            		// Only the Coupon dialog waits for OK, then calls setUpdated and finishes.
            		// Other types stay on the screen.
            		if("Coupon".equalsIgnoreCase(offerType)){
            			U.alert(getActivity(),message,
	        					new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int item) {
										CytelixApp.setUpdated();
										finish();
									}
								});
            		}else{
            			U.alert(this,message);
            		}
            		// Buttons and badge refresh even for a Coupon, before its dialog is dismissed.
            		updatePage1Button();
            		CytelixApp.upload();
    			}else{
    				U.alert(this,U.strId("invalid_id"));
    				return ;
    			}
            }else if(requestCode ==RequestCode.keyboard_view){
            	// Input that reads as zero or less is ignored.
            	String numbers = data.getExtras().getString("input");
        		int num = U.getInt(numbers);
        		if(num <=0)
        			return;
        		// A typed stamp amount goes to the limit check. Points use the "earned" message,
        		// and the other types use "purchasing".
        		if(action == RequestCode.offer_stamp){
	        		if("Points".equalsIgnoreCase(offerType))
	        			checkLimation(num,U.strId("earned"),RequestCode.offer_stamp);
	        		else
	        			checkLimation(num,U.strId("purchasing"),RequestCode.offer_stamp);
        		}else{
	        		if("Prepaid2".equalsIgnoreCase(offerType)){
	        			double decimalToBeRedeemed = U.getDouble(part.getField("DecimalToBeRedeemed__c"));
	        			// Prepaid2 rejects amounts above the balance plus 0.00999. With a 2.50
	        			// balance, 250 gives 2.5 and passes, while 251 gives 2.51 and is refused.
	        			if(num/100.0 >decimalStamped-decimalToBeRedeemed+0.00999){
	        				U.alert(getActivity(),U.strId("not_redeem"));
	        				return;
	        			}
	        		}else{
	        			// Whole-number types may redeem at most numStamped minus
	        			// NumToBeRedeemed__c units.
	        			int numToBeRedeemed = U.getInt(part.getField("NumToBeRedeemed__c"));
	        			if(num >numStamped-numToBeRedeemed){
	        				U.alert(getActivity(),U.strId("not_redeem"));
	        				return;
	        			}
	        		}
					// The amount passes the limit check before the Stamp screen opens for the
					// redeem scan.
					checkLimation(num,U.strId("redeeming"),RequestCode.offer_redeem);
        		}
            }
        }
	}
}
