/*
 * Draws a fixed overlay on the inherited camera preview: a square scan frame sized from the screen
 * width and a bottom bar with tip text. Unless Citibank.isCitibank() is true, it also draws the
 * check number and the current HH:mm time upside down inside the frame. onCreate binds the
 * inherited views and clears handler and hasSurface before drawing.
 */
package au.com.cytelix.common.offer;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.SurfaceView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.citibank.Citibank;
import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.U;

import com.google.zxing.client.android.ViewfinderView;
import com.readystatesoftware.viewbadger.AutoTextView;

import java.util.Date;

public class ScanActivity extends CameraActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		viewfinderView = (ViewfinderView) findViewById(U.getId("viewfinder_view"));
	    surfaceView = (SurfaceView) findViewById(U.getId("preview_view"));
	    handler = null;
	    hasSurface = false;
	    
        drewOfferInto();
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
    
    private void drewOfferInto(){
    	ViewfinderView viewfinderView = (ViewfinderView) findViewById(U.getId("viewfinder_view"));
    	RelativeLayout rl = (RelativeLayout) findViewById(U.getId("viewinfo_view"));
    	
    	Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        
        //以宽为准定位扫描区域
        int padding = 20;
        // Left 20, top 20, right width-20 and bottom width-20 give a square; on a 480-wide screen
        // it spans 20,20 to 460,460, which is 440 by 440.
        Rect midRect = new Rect(padding, padding, width-padding,width+padding-2*padding);
        GradientDrawable midBar = U.drewRect(midRect, 1);
        viewfinderView.addDrewable(midBar);
        
        // Starts 40px below the top of the screen plus the square's width and runs to the screen
        // bottom; on 480x800 that is 0,520 to 480,800.
        Rect botRect = new Rect(0,width+2*padding,width,height);
        GradientDrawable botBar = U.drewRect(botRect, 1);
        viewfinderView.addDrewable(botBar);
        
        TextView tv = new TextView(this);
        tv.setText(U.strId("scan_tip"));
        // On 480x800 this tip box is 440 by 260, placed at left 20 and top 530, inside the bottom
        // bar.
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width-2*padding, height-width-2*padding-padding);
        params2.leftMargin = padding;
        params2.topMargin = width+2*padding+10;
        rl.addView(tv,params2);

        if (!Citibank.isCitibank()){
	        String appCheckNum = CytelixApp.dbHelper.getApp("AppCheckNum");
	        AutoTextView check_num = new AutoTextView(this);
	        check_num.setText(appCheckNum);
	        check_num.setTextColor(Color.WHITE);
	        check_num.setTypeface(null, Typeface.BOLD);
	        check_num.setTextSize(200);
			// For a 440 square, the check number box is 293 by 220 at left 93 and top 240, filling
			// the lower half of the frame.
			RelativeLayout.LayoutParams params_num = new RelativeLayout.LayoutParams(midRect.width()*2/3, midRect.height()/2);
			params_num.leftMargin=midRect.left+midRect.width()/6;
			params_num.topMargin=midRect.top+midRect.height()/2;
			rl.addView(check_num,params_num);
			// The last two arguments are half the box's width and height, which is its centre; the
			// time box below uses 176 and 110 the same way.
			U.rotate(check_num, 180, midRect.width()*2/3/2, midRect.height()/4);
		
			//获取时间
	        Date now = new Date();
	        String nows = U.formatDate(now.getTime(), "HH:mm");
	        AutoTextView times = new AutoTextView(this);
	        times.setText(nows);
	        times.setTextColor(Color.WHITE);
	        times.setTypeface(null, Typeface.BOLD);
	        times.setTextSize(200);
			// The time box is 352 by 220 at left 64 and top 20, filling the upper half of the
			// frame.
			RelativeLayout.LayoutParams params_time = new RelativeLayout.LayoutParams(midRect.width()*4/5, midRect.height()/2);
			params_time.leftMargin=midRect.left+midRect.width()/10;
			params_time.topMargin=midRect.top;
			rl.addView(times,params_time);
			U.rotate(times, 180, midRect.width()*4/10, midRect.height()/4);
        }
    }
}
