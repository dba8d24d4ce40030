/*
 * Applies OfferScheme's header rules to views found among this layout's children. Unlike
 * OfferScheme, setOfferDefault always shows the scheme's promo image and never fetches a details
 * graphic. Callers use showOfferDefault separately to show or hide the header texts.
 */
package au.com.cytelix.common.offer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.U;

import com.sforce.android.soap.partner.sobject.SObject;

/**
 * A view version of OfferScheme's header code. It is a layout that holds the header views as its
 * children (declared inside it in XML or added to it), and findViewById here searches them.
 */
public class OfferSchemeView extends LinearLayout {

	public OfferSchemeView(Context context) {
		super(context);
	}

	public OfferSchemeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Blue, Grey or Red, in any case, count as old schemes; null or any other value does not.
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

	protected void showOfferDefault(SObject offer, boolean showt) {
		boolean oldScheme = oldScheme(offer);
		ImageView offerDetailsIcon = (ImageView) findViewById(U.getId("offerDetailsIcon"));
		offerDetailsIcon.setVisibility((showt && oldScheme) ? View.VISIBLE : View.GONE);

		TextView offerDetailsTitle = (TextView) findViewById(U.getId("offerDetailsTitle"));
		offerDetailsTitle.setVisibility(showt ? View.VISIBLE : View.GONE);

		TextView offerDetailsText = (TextView) findViewById(U.getId("offerDetailsText"));
		offerDetailsText.setVisibility(showt ? View.VISIBLE : View.GONE);
	}

	/**
	 * Expects the graphic, title and text views to be present among the children; only the icon is
	 * checked for null.
	 */
	protected void setOfferDefault(SObject offer) {
		boolean oldScheme = oldScheme(offer);
		ImageView detailImage = (ImageView) findViewById(U.getId("offerDetailsGraphic"));
		int schemePromoRes = CytelixApp.getOfferScheme(offer.getField("ColourScheme__c"), "promo");
		detailImage.setImageResource(schemePromoRes);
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
				// INVISIBLE keeps the icon's space in the layout, where OfferScheme uses GONE.
				icon.setVisibility(View.INVISIBLE);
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

}
