/*
 * Base activity that fills an offer screen's header: a large details graphic, plus an icon, title
 * and text that stand in when no graphic is available. setOfferDefault is the entry point, and it
 * needs the inherited offer field already set, because setDetailsImage and loadDetailsImage read
 * that field rather than the argument. Blue, Grey and Red schemes keep the icon; any other scheme
 * hides it and draws the texts in grey. validQRCode turns a CytelixApp check result into an alert.
 */
package au.com.cytelix.common.offer;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.U;

import com.android.lang.AsyncTasks;
import com.sforce.android.soap.partner.sobject.SObject;

public class OfferScheme extends OfferActivityMenu {

	/**
	 * Written by the worker in loadDetailsImage and read by the UI runnable that worker posts.
	 */
	private Bitmap		offerDetailsGraphic	= null;


	/**
	 * The comparison ignores case, so a null or unknown scheme counts as not old.
	 */
	private boolean oldScheme(SObject offer){
		boolean oldScheme = false;
		String offerScheme = offer.getField("ColourScheme__c");
		if ("Blue".equalsIgnoreCase(offerScheme) || "Grey".equalsIgnoreCase(offerScheme)
				|| "Red".equalsIgnoreCase(offerScheme)) {
			oldScheme = true;
		}
		return oldScheme;
		
	}

	/**
	 * With showt true the title and text show, and the icon shows only for old schemes. With showt
	 * false all three are hidden, so the graphic stands alone.
	 */
	protected void showOfferDefault(SObject offer, boolean showt) {
		boolean oldScheme = oldScheme(offer);
		ImageView offerDetailsIcon = (ImageView) findViewById(U.getId("offerDetailsIcon"));
		offerDetailsIcon.setVisibility((showt && oldScheme) ? View.VISIBLE : View.GONE);

		TextView offerDetailsTitle = (TextView) findViewById(U.getId("offerDetailsTitle"));
		offerDetailsTitle.setVisibility(showt ? View.VISIBLE : View.GONE);

		TextView offerDetailsText = (TextView) findViewById(U.getId("offerDetailsText"));
		offerDetailsText.setVisibility(showt ? View.VISIBLE : View.GONE);
	}

	protected void setOfferDefault(SObject offer) {
		boolean oldScheme = oldScheme(offer);
		// Runs first. If it hides the header views, the setText calls below still fill them, but
		// they stay hidden.
		setDetailsImage();

		// icon
		ImageView icon = (ImageView) findViewById(U.getId("offerDetailsIcon"));
		if (icon != null) {
			if (oldScheme) {
				// display image
				Bitmap bitmap = CytelixApp.getImage(offer.getField("OfferIcon__c"));
				if (bitmap != null) {
					icon.setImageBitmap(bitmap);
				} else {
					int schemeIconRes = CytelixApp.getOfferScheme(offer.getField("ColourScheme__c"), "icon");
					icon.setImageResource(schemeIconRes);
				}
			} else {
				icon.setVisibility(View.GONE);
			}
		}

		// title
		TextView title = (TextView) findViewById(U.getId("offerDetailsTitle"));
		title.setText(offer.getField("Name"));
		if (!oldScheme) {
			title.setTextColor(0xFF6B6C6E);
		}

		// text
		TextView text = (TextView) findViewById(U.getId("offerDetailsText"));
		text.setText(offer.getField("OfferByline__c") + "\n" + offer.getField("OfferLine3__c"));
		if (!oldScheme) {
			text.setTextColor(0xFF6B6C6E);
		}

	}

	/**
	 * Returns true only for result 1. Any other code shows an alert and returns false: 0 and 10 to
	 * 14 each have their own message, and everything else shows invalid_id.
	 */
	public boolean validQRCode(String offerId, String qrcodeId, String action) {
		int result = CytelixApp.validQRcode(offerId, qrcodeId, action);
		if (result != 1) {
			if (result == 0) {
				U.alert(this, U.strId("need_connection_to_valid"));
			} else if (result == 10) {
				U.alert(this, U.strId("invalid_qrcode_10"));
			} else if (result == 11) {
				U.alert(this, U.strId("invalid_qrcode_11"));

			} else if (result == 12) {
				U.alert(this, U.strId("invalid_qrcode_12"));
			} else if (result == 13) {
				U.alert(this, U.strId("invalid_qrcode_13"));
			} else if (result == 14) {
				U.alert(this, U.strId("invalid_qrcode_14"));
			} else {
				U.alert(this, U.strId("invalid_id"));
			}
			return false;
		}
		return true;
	}

	private void setDetailsImage() {
		// Tries the two-argument getImage with false first. A hit is shown at once with the header
		// texts hidden; a miss shows the scheme's promo image as a placeholder and starts a
		// background load.
		offerDetailsGraphic = CytelixApp.getImage(offer.getField("DetailsGraphic__c"), false);
		if (offerDetailsGraphic != null) {
			ImageView detailImage = (ImageView) findViewById(U.getId("offerDetailsGraphic"));
			detailImage.setImageBitmap(offerDetailsGraphic);
			showOfferDefault(offer, false);
		} else {
			ImageView detailImage = (ImageView) findViewById(U.getId("offerDetailsGraphic"));
			int schemePromoRes = CytelixApp.getOfferScheme(offer.getField("ColourScheme__c"), "promo");
			detailImage.setImageResource(schemePromoRes);
			loadDetailsImage();
		}

	}

	private void loadDetailsImage() {
		U.startTask(new AsyncTasks() {

			@Override
			public void run() {
				// If this fetch also returns null, the icon, title and text are shown over the
				// placeholder. updateOfferImage runs on the worker after the UI update is posted.
				String detailsGraphics = offer.getField("DetailsGraphic__c");
				offerDetailsGraphic = CytelixApp.getImage(detailsGraphics);
				runOnUiThread(new Runnable() {
					public void run() {
						if (offerDetailsGraphic != null) {
							ImageView detailImage = (ImageView) findViewById(U.getId("offerDetailsGraphic"));
							detailImage.setImageBitmap(offerDetailsGraphic);
							showOfferDefault(offer, false);
						} else {
							showOfferDefault(offer, true);
						}
					}
				});

				CytelixApp.updateOfferImage(offer);
			}

		});
	}

}
