/*
 * Shows one location, passed as a JSON string in the "location" extra. It builds a multi-line
 * address, loads a phone link with the notes HTML into a WebView, and formats the distance. The
 * locate button wraps the location as {"results":[location]} and passes it to OfferMap as the
 * "results" string.
 */
package au.com.cytelix.common.offer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.BasicActivity;
import au.com.cytelix.common.component.U;

import com.readystatesoftware.viewbadger.WebViewHtml;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationDetail extends BasicActivity {
	private JSONObject location;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(U.getLayout("location_detail"));
		setTitles(U.strId("details"));
		Button locateBtn = (Button)findViewById(U.getId("locateBtn"));
	    locateBtn.setOnClickListener (new View.OnClickListener() {
		    public void onClick(View v) {  
		    	try {
					Intent intent = new Intent(CytelixApp.getContext(), OfferMap.class);
					Bundle bundle = new Bundle();
					JSONObject json =new JSONObject() ;
					JSONArray array = new JSONArray();
					// Wrapping the single location in a "results" array gives OfferMap the same
					// shape as a list of results.
					array.put(location);
					json.put("results", array);
					bundle.putString("results", json.toString());
					intent.putExtras(bundle);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
		    }
		});
	    try{
			Bundle extras = getIntent().getExtras();
			String locations = extras.getString("location");
			// Missing or malformed JSON throws here, and the catch below prints it. The views then
			// stay as laid out, and location stays null for the button.
			location = new JSONObject(locations);
			if(location==null){
				finish();
			}
			else{
				String names = U.json(location, "Name");
				String distances = U.json(location, "Distance");
				String phones = U.json(location, "Phone");
				
				TextView address = (TextView)findViewById(U.getId("address"));
				String phone_field = U.getString("phone");
				// The address reads: the name, a blank line, "Address1,", an optional "Address2,"
				// line, then "Suburb, State, Postcode".
				String addresss = names+"\n\n"+U.json(location, "Address1")+",";
				String address2 = U.json(location, "Address2");
				
				if(!U.isNull(address2)){
					addresss += "\n"+address2+",";
				}
				
				addresss += "\n"+U.json(location, "Suburb")+", "+
					U.json(location, "State")+", "+
					U.json(location, "Postcode");
				address.setText(addresss);
				
				WebView notes = (WebView)findViewById(U.getId("notes"));
				// The phone is shown as a tel: link, and the Notes field is appended after it as
				// raw HTML.
				String note = "<p>"+phone_field+": <a href=\"tel:"+phones  +"\">"+phones+"</a></p>"+ U.json(location, "Notes");
				WebViewHtml.loadData(notes, note);
				
				TextView distance = (TextView)findViewById(U.getId("distance"));
				String distance_format = U.getString("distance_formats");
				distance.setText(String.format(distance_format, distances));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
