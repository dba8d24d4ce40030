/*
 * Shows one wine passed as a JSON string in the intent's "wine" extra and hands it back, with its
 * "pos" extra, once the user confirms. The title comes from the "offer" extra. The text comes from
 * the Name, WineRegion, CriticsRating, CriticsName and Descr keys, and the picture from ImageURL.
 * Confirming an alert sets RESULT_OK with both extras unchanged and closes the screen.
 */
package au.com.cytelix.common.freewines;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.BasicActivity;
import au.com.cytelix.common.component.LogEvent;
import au.com.cytelix.common.component.U;

import org.json.JSONObject;

// wine confirm
public class WineConfirm extends BasicActivity{
	/**
	 * Kept as the raw string so it can be returned exactly as received.
	 */
	private String wines;
	private String pos;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(U.getLayout("wine_confirm"));
		
		try{
    		Bundle bundle = getIntent().getExtras();
    	    String offers = bundle.getString("offer");
    	    setTitles(offers);
    	    
    	    pos         	= bundle.getString("pos");
    	    wines        	= bundle.getString("wine");
    	    
    	    if (U.isNull(wines)){
    	    	// With no wine the screen closes at once without setting a result.
    	    	finish();
    	    }else{
    	    	JSONObject wine = new JSONObject(wines);
  			
	    		TextView wine_title = (TextView)findViewById(U.getId("wine_title"));
	    		if (wine_title!=null){
	    			wine_title.setText(U.json(wine,"Name"));
	    		}
	    		
	    		TextView wine_detail = (TextView)findViewById(U.getId("wine_detail"));
	    		if (wine_detail!=null){
	    			// Starts with a blank line, and the region line appears only when present.
	    			// Example: region "R", rating "95", critic "C" and description "D" give
	    			// "\nR\n95 - C\n\nD".
	    			String detail = "\n";
	    			if (!U.isNull(U.json(wine,"WineRegion"))){
	    				detail = detail + U.json(wine,"WineRegion")+"\n";
	    			}
	    			detail = detail + U.json(wine,"CriticsRating")+" - " + U.json(wine,"CriticsName") + "\n\n";
	    			detail = detail + U.json(wine,"Descr");
	    			wine_detail.setText(detail);
	    		}
	    		
	    		ImageView wine_icon = (ImageView)findViewById(U.getId("wine_icon"));
	    		if (wine_icon!=null){
	    			// When no bitmap comes back, the layout's own image stays.
	    			Bitmap bitmap = CytelixApp.getImage(U.json(wine,"ImageURL"),false);
	    			if (bitmap!=null){
	    				wine_icon.setImageBitmap(bitmap);
	    			}
	    		}
	    		
				Button confirmBtn = (Button)this.findViewById(U.getId("confirmBtn"));
				confirmBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// The result is set only from the alert's button, not from the confirm
						// button itself.
						U.alert(getActivity(), U.strId("wine_confirm"), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int whichButton) {
								Intent intent = new Intent();
								intent.putExtra("wine", wines);
								intent.putExtra("pos", pos);
								setResult(RESULT_OK, intent);
								finish();
							}
						});
					}
				});    
    	    }
		} catch (Exception e) {
			// Malformed wine JSON or missing extras are only printed, leaving the screen open with
			// whatever was filled in.
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		LogEvent.screen(LogEvent.sc_wine_confirm);
	}
}
