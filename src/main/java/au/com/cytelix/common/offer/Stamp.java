/*
 * Shows a stamp or redeem verification screen for one offer over the inherited camera preview.
 * loadOffer reads the intent extras into fields (count, message, activity id, check number) and
 * returns the offer. onCreate then picks the top-bar graphic and calls drewOfferInto, which sizes
 * the layout from the screen width and draws the top, middle and bottom bars in that order.
 * activityId chooses between the stamp and redeem icon and graphic throughout. The top bar's
 * content is turned 180 degrees, while the bottom bar reads upright.
 */
package au.com.cytelix.common.offer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.SurfaceView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.page.RequestCode;

import com.google.zxing.client.android.ViewfinderView;
import com.readystatesoftware.viewbadger.AutoTextView;
import com.sforce.android.soap.partner.sobject.SObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Stamp extends CameraActivity {

	/**
	 * Compared with RequestCode.offer_stamp; any other value is treated as a redeem.
	 */
	private int activityId;
	/**
	 * The count shown beside each icon, already turned into text by loadOffer.
	 */
	private String selects;
	private String appCheckNum = "";
	private SObject offer = null;
	private int scan_message;//RID of Message Text
	private int screenWidth;
	private int screenHeight;
	private int padding;
	private int mid_padding;
	/**
	 * Keeps 80 only for widths 480 to 719; drewOfferInto sets 120 at 720 and up, and 70 below 480.
	 */
	private int icon_width = 80;
	private int topBarHeight;
	private int botBarHeight;
	/**
	 * The offer image field chosen in onCreate; when U.isNull(scanGraphic) is true, the top bar
	 * shows the message text and the offer icon instead.
	 */
	private String scanGraphic;
	private RelativeLayout rl;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		offer = loadOffer();
    	if (offer == null) {
    		finish();
    	}else{
    		// activityId is set inside loadOffer, so that call must run before this check.
    		// RequestCode.offer_stamp picks ScanGraphic__c; any other value picks RedeemGraphic__c.
    		if (activityId==RequestCode.offer_stamp){
    			scanGraphic = offer.getField("ScanGraphic__c");
    		}else{
    			scanGraphic = offer.getField("RedeemGraphic__c");
    		}
    		
    		viewfinderView = (ViewfinderView) findViewById(U.getId("viewfinder_view"));
    	    surfaceView = (SurfaceView) findViewById(U.getId("preview_view"));
    	    handler = null;
    	    hasSurface = false;
    	    
            drewOfferInto();
    	}
	}
	
	@Override
    public void onStart() {
    	super.onStart();
    	Client.flurryStart(this);
    }

    @Override
    public void onStop() {
    	super.onStop();
    	Client.flurryStop(this);
    }
    
    /**
     * Bundle.getInt returns 0 for a missing key, so an absent select_num shows as "0" in the plain
     * case. With type "decimal" the number is divided by 100 first, so 250 becomes 2.5 before
     * U.formatDouble.
     */
    public SObject loadOffer(){
    	Bundle bundle = getIntent().getExtras();
		String offerId = bundle.getString("offerId");
		String type = bundle.getString("type");
		if ("decimal".equalsIgnoreCase(type)){
			int num = bundle.getInt("select_num");
			selects = U.formatDouble(num/100.0);
		}else
			selects = ""+bundle.getInt("select_num");
		scan_message = bundle.getInt("scan_message");
		activityId = bundle.getInt("activityId");
		appCheckNum = CytelixApp.dbHelper.getApp("AppCheckNum");
		
		String offerName = bundle.getString("OfferName");
		HashMap<String,String> parameters = new HashMap<String,String>();
		parameters.put("Offer name", offerName);
	    if (activityId == RequestCode.offer_stamp){
    		parameters.put("Number stamped", selects);
    	}else{
    		parameters.put("Number redeemed", selects);
    	}
		
		// The first match wins; an empty list returns null, and onCreate then finishes without
		// drawing.
		ArrayList<SObject> lists = CytelixApp.getOffers(offerId);
	    if(lists.size()==0){
			return null;
		}else{
			return lists.get(0);
		}
    }
    
    private void drewOfferInto(){
    	viewfinderView = (ViewfinderView) findViewById(U.getId("viewfinder_view"));
    	rl = (RelativeLayout) findViewById(U.getId("viewinfo_view"));
    	Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        // A fixed 10px inset for the top and bottom bars; mid_padding is the separate inset of the
        // middle frame.
        padding = 10;
        // Three size classes: 720 and up gives icon 120, frame inset 30 and bars of 140 and 160.
        // Widths 480 to 719 keep icon 80 with the same inset and bars. Below 480 uses icon 70,
        // inset 10 and bars of 80 and 100.
        if (screenWidth>=480){
        	//barcode展示区域的4个边距和文字高度
        	if (screenWidth>=720){
        		icon_width = 120;
        	}
        	mid_padding = 30;
        	topBarHeight = 140;
        	botBarHeight = 160;
        }else{//Mini 480
        	icon_width = 70;
        	mid_padding = 10;
        	topBarHeight = 80;
        	botBarHeight = 100;
        }
        
        // Every size must be set above, because each draw method reads these fields.
        drewTopBar();
        drewMiddleBar();
        drewBottomBar();
    }
    
    private void drewTopBar(){
    	GradientDrawable db;
    	
        // The top is -10, so the rectangle starts above the screen edge.
        Rect topRect = new Rect(padding, -10, screenWidth-padding, topBarHeight);
        db = U.drewRect(topRect, 1);
        viewfinderView.addDrewable(db);
        
        // Placed at 20,10 and turned 180 degrees, the count reads upside down like the rest of the
        // top bar.
        drewNum(padding*2,padding,180);
        
        if (U.isNull(scanGraphic)){
	        TextView tv = new TextView(this);
	        tv.setText(scan_message);
	        tv.setTextColor(Color.WHITE);
	        tv.setTextSize(20);
	        int textWidth = 140;
	        if (screenWidth>=720){
	        	textWidth = 360;
	        	tv.setTextSize(24);
	        }else if (screenWidth>=480){
	        	textWidth = 260;
	        	tv.setTextSize(28);
	        }else{//480
	        	tv.setTextSize(24);
	        }
	        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(textWidth, topBarHeight);
	        params.leftMargin = (screenWidth-textWidth)/2;
			params.topMargin = 0;
			rl.addView(tv, params);
			U.rotate(tv, 180, textWidth/2, topBarHeight/2);
			
			ImageView iv = new ImageView(this);
	    	Bitmap bitmap2 = CytelixApp.getImage(offer.getField("OfferIcon__c"));
	    	if (bitmap2!=null){
		        iv.setLayoutParams(new AbsListView.LayoutParams(60,60));
		        iv.setAdjustViewBounds(false);
		        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		        iv.setImageBitmap(bitmap2);
				RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(60, 60);
				// Places the 60px icon 20px from the right edge, for example at left 400 on a 480
				// screen.
				params2.leftMargin = screenWidth-padding*2-60;
				params2.topMargin = padding;
				rl.addView(iv, params2);
				U.rotate(iv, 180, 30, 30);
	    	}
        }else{
	        Bitmap bitmap = CytelixApp.getImage(scanGraphic);
	        ImageView imageView = new ImageView(this);
	        imageView.setLayoutParams(new AbsListView.LayoutParams(screenWidth-(icon_width+40),80));
	        imageView.setAdjustViewBounds(false);
	        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	        imageView.setImageBitmap(bitmap);
			// A width of screenWidth-icon_width-40 starting at 30+icon_width makes the image end
			// 10px from the right edge, for example 110 to 470 at width 480 with icon 80.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth-(icon_width+40),topBarHeight);
			params.leftMargin = padding*3+icon_width;
			params.topMargin = 0;
			rl.addView(imageView, params);
			U.rotate(imageView, 180, (screenWidth-(icon_width+40))/2, topBarHeight/2);
        }
    }
    
    private void drewMiddleBar(){
    	GradientDrawable midBar;

        // Sits mid_padding inside the top bar, the bottom bar and the inherited toggleBarHeight;
        // at 480x800 the frame spans 30,170 to 450 and 610 minus toggleBarHeight.
        Rect midRect = new Rect(mid_padding, topBarHeight+mid_padding, screenWidth-mid_padding, screenHeight-botBarHeight-mid_padding-toggleBarHeight);
        midBar = U.drewRect(midRect, 1);
        viewfinderView.addDrewable(midBar);

        // Uses the same layout as the scan screen: the check number in the lower half of the frame
        // and the time in the upper half, both turned 180 degrees about their box centres.
        AutoTextView check_num = new AutoTextView(this);
        check_num.setText(appCheckNum);
        check_num.setTextColor(Color.WHITE);
        check_num.setTypeface(null, Typeface.BOLD);
        check_num.setTextSize(200);
		RelativeLayout.LayoutParams params_num = new RelativeLayout.LayoutParams(midRect.width()*2/3, midRect.height()/2);
		params_num.leftMargin=midRect.left+midRect.width()/6;
		params_num.topMargin=midRect.top+midRect.height()/2;
		rl.addView(check_num,params_num);
		U.rotate(check_num, 180, midRect.width()*2/3/2, midRect.height()/4);
	
        Date now = new Date();
        String nows = U.formatDate(now.getTime(), "HH:mm");
        AutoTextView times = new AutoTextView(this);
        times.setText(nows);
        times.setTextColor(Color.WHITE);
        times.setTypeface(null, Typeface.BOLD);
        times.setTextSize(200);
		RelativeLayout.LayoutParams params_time = new RelativeLayout.LayoutParams(midRect.width()*4/5, midRect.height()/2);
		params_time.leftMargin=midRect.left+midRect.width()/10;
		params_time.topMargin=midRect.top;
		rl.addView(times,params_time);
		U.rotate(times, 180, midRect.width()*4/10, midRect.height()/4);
    }
    
    private void drewBottomBar(){
    	GradientDrawable db;
    	// The bar top sits botBarHeight plus toggleBarHeight above the screen bottom, and the
    	// rectangle runs 10px past the bottom edge.
    	int top = screenHeight-botBarHeight-toggleBarHeight;
        Rect topRect = new Rect(padding, top, screenWidth-padding, screenHeight+10);
        db = U.drewRect(topRect, 1);
        viewfinderView.addDrewable(db);
        
        // A rotation of 0 keeps this count upright, 30px below the bar top at left 20.
        drewNum(padding*2,screenHeight-botBarHeight+padding*3-toggleBarHeight,0);
        
        TextView tv = new TextView(this);
        tv.setText(U.strId("stamp_verify"));
        tv.setTextColor(Color.WHITE);
        if (screenWidth>=480){
        	tv.setTextSize(18);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth-(icon_width+40), botBarHeight);
        // The text starts to the right of the icon at 30+icon_width and 15px below the bar top.
        params.leftMargin = padding*3+icon_width;
		params.topMargin = padding+top+5;
		rl.addView(tv, params);
    }
    
    /**
     * Draws the stamp or redeem icon and the count in the same icon_width square at the given left
     * and top; the count is added second, so it lies over the icon.
     */
    private void drewNum(int left,int top,int rotation){
    	ImageView iv = new ImageView(this);
    	if (activityId == RequestCode.offer_stamp){
    		iv.setImageResource(U.drawable("interim_item"));
    	}else{
    		iv.setImageResource(U.drawable("interim_redeem"));
    	}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(icon_width, icon_width);
		params.leftMargin = left;
		params.topMargin = top;
		rl.addView(iv,params);
        
	    AutoTextView nums = new AutoTextView(this);
	    nums.setText(selects);
	    nums.setTextColor(Color.WHITE);
	    nums.setTypeface(null, Typeface.BOLD);
	    nums.setTextSize(46);
	    nums.setPadding(2,0,2,0);
		RelativeLayout.LayoutParams params_num = new RelativeLayout.LayoutParams(icon_width, icon_width);
		params_num.leftMargin = left;
		params_num.topMargin = top;
		rl.addView(nums,params_num);
		// A rotation of 0 skips the rotate calls entirely.
		if (rotation>0){
			U.rotate(iv, rotation, icon_width/2, icon_width/2);
			U.rotate(nums, rotation, icon_width/2, icon_width/2);
		}
    }
}
