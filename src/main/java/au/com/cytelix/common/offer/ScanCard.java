/*
 * Draws a card-scanning overlay on the inherited camera preview: a 100px-high top bar with tip
 * text and a barcode icon at its right end, and a square scan frame below it. onCreate binds the
 * inherited views and clears handler and hasSurface before drawing into viewfinderView.
 */
package au.com.cytelix.common.offer;

import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.U;

import com.google.zxing.client.android.ViewfinderView;

public class ScanCard extends CameraActivity {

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
    	GradientDrawable db;
    	
    	Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        // Fixed top bar height in pixels, independent of the screen size; the scan frame starts
        // 20px below it.
        int height = 100;
        
        Rect topRect = new Rect(10,10,width-10,height);
        db = U.drewRect(topRect, 1);
        viewfinderView.addDrewable(db);
        
        // The bottom is width+80, so the frame is width-40 on each side; at width 480 it spans
        // 20,120 to 460,560.
        Rect midRect = new Rect(20,height+20,width-20,width+20+height-2*20);
        db = U.drewRect(midRect, 1);
        viewfinderView.addDrewable(db);
        
        RelativeLayout rl = (RelativeLayout) findViewById(U.getId("viewinfo_view"));
        //右上角二维码
        ImageView iv = new ImageView(this);
        iv.setImageResource(U.drawable("barcode"));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(70, 70);
        // At width 480 the 70x70 icon sits at left 380 and top 20, inside the right end of the top
        // bar.
        params.leftMargin = width-100;
        params.topMargin = 20;
        rl.addView(iv,params);
        
        TextView tv = new TextView(this);
        tv.setText(U.strId("scan_tip"));
        // The tip box is width-120 wide at left 20, ending 100px before the right edge so it stays
        // clear of the icon.
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width-120, 90);
        params2.leftMargin = 20;
        params2.topMargin = 15;
        rl.addView(tv,params2);

    }
}
