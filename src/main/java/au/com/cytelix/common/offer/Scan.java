/*
 * Shows the scan layout under OfferActivityMenu, calling Client.flurryStart in onStart and
 * Client.flurryStop in onStop so each visible period is bracketed.
 */
package au.com.cytelix.common.offer;

import android.os.Bundle;

import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.U;

public class Scan extends OfferActivityMenu {

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(U.getLayout("scan"));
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
}
