/*
 * Shows the Details__c text of the offer named by the offerId extra. loadData runs loadOffer on a
 * worker thread and posts updatePage to the UI thread only when it succeeds. Success needs both
 * the offer in the local list and a participating record for it; otherwise the activity finishes.
 */
package au.com.cytelix.common.offer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.U;

import com.android.lang.AsyncTasks;
import com.sforce.android.soap.partner.sobject.SObject;

import java.util.ArrayList;

public class OfferTCs extends Activity {

    private SObject offer;
    /**
     * Read only for loadOffer's null check, which decides whether the page is shown.
     */
    private SObject part;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(U.getLayout("offer_card"));
        loadData();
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

    private void updatePage() {

        TextView detailView = (TextView) findViewById(U.getId("offerDetail"));
        detailView.setText(offer.getField("Details__c"));

    }

    private void loadData() {
        U.startTask(new AsyncTasks() {

            @Override
            public void run() {
                boolean success = loadOffer();
                if (!success) {
                    finish();
                    return;
                }

                runOnUiThread(new Runnable() {
                    public void run() {
                        updatePage();
                    }
                });
            }

        });
    }

    private boolean loadOffer() {
        String offerId = getIntent().getExtras().getString("offerId");
        ArrayList<SObject> lists = CytelixApp.getOffers(offerId);
        if (lists.size() == 0) {
            return false;
        } else {
            offer = lists.get(0);
            part = CytelixApp.getParticipatingUser(offerId);
            return part != null;
        }
    }

}
