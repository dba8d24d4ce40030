/*
 * Shows one offer, found by the id passed in the launching intent, and lets the user accept,
 * decline or delete their participation in it. onCreate loads the offer first and closes the
 * screen if nothing is found. Otherwise it fills the title, the default offer fields and the
 * details text, then wires the three buttons. Each button records the choice through CytelixApp
 * and finishes with a result for the calling activity.
 */
package au.com.cytelix.common.offer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.U;

import com.sforce.android.soap.partner.sobject.SObject;

import java.util.ArrayList;

public class OfferView extends OfferScheme {

    private Bitmap offerDetailsGraphic = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        setContentView(U.getLayout("offer_view"));
        // offer is an inherited field that the button listeners read later, so it must be assigned
        // here before they are wired.
        offer = loadOffer();
    	if (offer == null) {
    		finish();
    	}else{
        	setTitles(offer.getField("Name"));
        	setOfferDefault(offer);
        	
        	((TextView)findViewById(U.getId("offerDetail"))).setText(offer.getField("Details__c"));

			Button accept = (Button) findViewById(U.getId("offerAccept"));
            accept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (offer != null) {
						String offerId = offer.getId();
						// Accept passes true as the third argument where decline passes false;
						// both pass null as the second argument and true as the last.
						CytelixApp.createParticipating(offerId, null, true, true);

						// Send intent that we succeeded
				    	Intent intent = new Intent();
				        // Only the accept result carries the offer id back to the caller.
				        intent.putExtra("offerId", offerId);
				        
				        setResult(RESULT_OK, intent);
				        finish(); //Pop back up in Activity chain or close app completely.
					}
				}
			});
			
			Button cancel = (Button) findViewById(U.getId("offerCancel"));
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (offer != null) {
						String offerId = offer.getId();
						CytelixApp.createParticipating(offerId, null, false, true);
						
						// Send intent that the offer was declined
						Intent intent = new Intent();
				        // Decline and delete both return RESULT_CANCELED with an empty intent, so
				        // the caller cannot tell them apart by result code.
				        setResult(RESULT_CANCELED, intent);
				        finish(); //Pop back up in Activity chain or close app completely.
					}
				}
			});
			
			Button delete = (Button) findViewById(U.getId("offerDelete"));
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (offer != null) {
						String offerId = offer.getId();
						CytelixApp.deleteParticipating(offerId);
						Intent intent = new Intent();
				        setResult(RESULT_CANCELED, intent);
				        finish(); //Pop back up in Activity chain or close app completely.
					}
				}
			});

    	}
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	// Add flurry event
    	Client.flurryStart(this);
    }

    @Override
    public void onStop() {
    	super.onStop();
    	// Add flurry event
    	Client.flurryStop(this);
    }
    
    /**
     * Expects an "offerId" string extra and returns the first match from CytelixApp.getOffers. An
     * empty list returns null, which makes onCreate finish.
     */
    public SObject loadOffer(){
    	Bundle bundle = getIntent().getExtras();
		String offerId = bundle.getString("offerId");
		
		ArrayList<SObject> lists = CytelixApp.getOffers(offerId);
	    if(lists.size()==0){
			return null;
		}else{
			return lists.get(0);
		}
    }
}
