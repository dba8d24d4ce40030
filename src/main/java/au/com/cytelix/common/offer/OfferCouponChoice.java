/*
 * Screen for choosing one of up to three wines on a stamp offer. onCreate reads the offerId and
 * qrcode extras and starts a background task. That task loads the offer, the participant and the
 * wine images, then hands off to the UI thread to wire the buttons. A button click records its
 * index and wine id, adds one stamp and saves the participant. It may then ask a survey question,
 * stores a "Validate" usage record and shows a thank-you alert that uploads and closes the screen.
 * The fields are shared state between these steps, so each must be set before the step that reads
 * it.
 */
package au.com.cytelix.common.offer;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.U;

import com.android.lang.AsyncTasks;
import com.sforce.android.soap.partner.sobject.SObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OfferCouponChoice extends OfferScheme {

	private String offerId = null;
	private String qrcode = null;
	private String offerType;
	/**
	 * Image URLs for the three wines; each stays null when its FieldN__c is empty or no wine
	 * matches, and then that button is not shown.
	 */
	private String icons1 = null;
	private String icons2 = null;
	private String icons3 = null;
	private Bitmap icon1 = null;
	private Bitmap icon2 = null;
	private Bitmap icon3 = null;
	private int numStamped;
	private int numOption;
	/**
	 * Zero-based index of the button pressed, saved with the usage record as a string.
	 */
	private int selectNum = 0;
	private String wineId = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( U.getLayout("offer_choice"));

		Bundle bundle = getIntent().getExtras();
		// Both extras are read without a null check on the bundle, so the launching intent must
		// carry them.
		offerId = bundle.getString("offerId");
		qrcode = bundle.getString("qrcode");

		U.startTask(new AsyncTasks() {
			public void run() {
				loadImage();
			}
		});
	}

	/**
	 * Runs inside the background task, so every image fetch happens here and views are touched
	 * only later, through runOnUiThread.
	 */
	private void loadImage()
	{
		showProgress();
		offer = CytelixApp.getOffersUpdate(offerId);
		// A missing offer or participant closes the screen before any view is updated.
		if ( offer == null )
			finish();
		else {
			part = CytelixApp.getParticipatingUser(offerId);
			if ( part == null )
				finish();
			else {
				offerType = offer.getField("OfferType__c");
				// This count is held locally and written back to the participant when a wine is
				// chosen.
				numStamped = U.getInt( part.getField("NumStamped__c"));
				String field1 = offer.getField("Field1__c");
				if ( !U.isNull(field1) ) {
					JSONObject wine = CytelixApp.dbHelper.getWine(field1);
					if ( wine != null )
						icons1 = U.get(wine, "ImageURL");
				}
				String  field2 = offer.getField("Field2__c");
				if ( !U.isNull(field2) ) {
					JSONObject wine = CytelixApp.dbHelper.getWine(field2);
					if ( wine != null )
						icons2 = U.get(wine, "ImageURL");
				}
				String field3 = offer.getField("Field3__c");
				if ( !U.isNull(field3) ) {
					JSONObject wine = CytelixApp.dbHelper.getWine(field3);
					if ( wine != null )
						icons3 = U.get(wine, "ImageURL");
				}
				icon1 = CytelixApp.getImage(icons1 );
				icon2 = CytelixApp.getImage(icons2 );
				icon3 = CytelixApp.getImage(icons3 );
				hideProgress();
				runOnUiThread(new Runnable() {
					public void run() {
						updateImage();
					}
				});
			}
		}
	}

	private void updateImage()
	{
		// Only buttons whose image URL is set are made visible and given a listener; a URL whose
		// bitmap failed to load still shows the button, just without that image.
		String offerName = offer.getField("Name");
		setTitles(U.getTitle(offerName));
		setOfferDefault(offer);
		ImageButton button1 = (ImageButton)findViewById( U.getId("icon1"));
		ImageButton button2 = (ImageButton)findViewById( U.getId("icon2"));
		ImageButton button3 = (ImageButton)findViewById( U.getId("icon3"));
		if ( !U.isNull(icons1 ) ) {
			button1.setVisibility(View.VISIBLE);
			if ( icon1 != null )
				button1.setImageBitmap(icon1);
			button1.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					selectNum = 0;
					wineId = offer.getField("Field1__c");
					choice();
				}
			});
		}
		if ( !U.isNull(icons2) ) {
			button2.setVisibility(View.VISIBLE);
			if ( icon2 != null )
				button2.setImageBitmap(icon2);
			button2.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					selectNum = 1;
					wineId = offer.getField("Field2__c");
					choice();
				}
			});
		}
		if ( !U.isNull(icons3) ) {
			button3.setVisibility(View.VISIBLE);
			if ( icon3 != null )
				button3.setImageBitmap(icon3);
			button3.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					selectNum = 2;
					wineId = offer.getField("Field3__c");
					choice();
				}
			});
		}
	}
	
	private void choice() {
		// The stamp is added and saved before the survey, so every usage record carries the new
		// count; NumStamped__c "3" is stored as "4".
		numStamped++;
		part.setField("NumStamped__c", "" + numStamped);
		CytelixApp.saveParticipating(part);
		showSurvey();
		
	} // choice

	private void showSurvey() {
		SObject offerSurvey = CytelixApp.dbHelper.getOfferSurvey(offerId);
		if ( offerSurvey != null ) {
			numOption = U.getInt(offerSurvey.getField("NumOptions__c"));
			final List< String > list = new ArrayList< String >();
			// Options come from Option1__c through OptionN__c; NumOptions__c of 3 reads
			// Option1__c, Option2__c and Option3__c in that order.
			for (int i = 0 ; i < numOption ; i++) {
				String options = offerSurvey.getField("Option" + (i + 1) + "__c");
				list.add(options);
			}
	        final CharSequence[] items  = list.toArray(new CharSequence[list.size()]);
			U.alertItem(getActivity(), offerSurvey.getField("Label__c"), items,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
				        // The picked option's zero-based position is stored as the answer.
				        CytelixApp.dbHelper.saveQRCodesUsage(offer.getId(),
				        		qrcode, part.getId(), null, "Validate", numStamped, 0, 0, offerType, "" + selectNum, "" + item, wineId);
				        dialog.dismiss();
						done();
					}
				},
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
				        // This second listener stores numOption as the answer, one past the last
				        // option index; with three options it stores "3".
				        CytelixApp.dbHelper.saveQRCodesUsage(offer.getId(),
				        		qrcode, part.getId(), null, "Validate", numStamped, 0, 0, offerType, "" + selectNum, "" + numOption, wineId);
				        dialog.dismiss();
						done();
					}
				});
		}
		else {
	        // With no survey for the offer, the answer is stored as null.
	        CytelixApp.dbHelper.saveQRCodesUsage(offer.getId(), qrcode, part.getId(), null, "Validate", numStamped, 0, 0, offerType, "" + selectNum, null, wineId);
	        done();
		}
	}

	private void done() {
		U.alert(this,
				U.strId("thank_you"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) 
					{
						// Upload and finish wait until the thank-you alert is dismissed.
						CytelixApp.upload();
						finish();
					}
				});
	}

}
