/*
 * Fills an offer detail screen's icon, title, text and details graphic from an SObject offer, and
 * turns a QR code check code into an alert. setOfferDefault styles the views by colour scheme and
 * calls setDetailsImage. That shows the first getImage result at once, or a scheme placeholder
 * while loadDetailsImage fetches the graphic in the background. showOfferDefault then hides the
 * text views when a graphic is shown and shows them when none came back. Views are looked up in
 * the host activity and skipped when missing. The offer field must be set before setOfferDefault,
 * because setDetailsImage reads the field rather than its argument.
 */
package au.com.cytelix.common.page;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.U;

import com.android.lang.AsyncTasks;
import com.sforce.android.soap.partner.sobject.SObject;

public class OfferFragment extends BaseFragment {
	protected SObject offer = null;
	protected SObject part = null;
	private Bitmap offerDetailsGraphic = null;
	
	/**
	 * Blue, Grey and Red, compared ignoring case, mark the old scheme. Any other value, including
	 * null, counts as the new scheme.
	 */
	private boolean oldScheme(SObject offer){
		boolean oldScheme = false;
		String offerScheme = offer.getField("ColourScheme__c");
		if("Blue".equalsIgnoreCase(offerScheme) || "Grey".equalsIgnoreCase(offerScheme) || "Red".equalsIgnoreCase(offerScheme)){
			oldScheme = true;
		}
		return oldScheme;
	}
	
	/**
	 * With showt true, the title and text are visible and the icon is visible only for old-scheme
	 * offers. With showt false, all three are hidden; that is the state used once a details
	 * graphic is shown.
	 */
	protected void showOfferDefault(SObject offer, boolean showt){
		boolean oldScheme = oldScheme(offer);
		
		ImageView offerDetailsIcon = (ImageView)getActivity().findViewById(U.getId("offerDetailsIcon"));
        if(offerDetailsIcon != null){
        	offerDetailsIcon.setVisibility((showt && oldScheme) ? View.VISIBLE : View.GONE);
        }
        
        TextView offerDetailsTitle = (TextView)getActivity().findViewById(U.getId("offerDetailsTitle"));
		if(offerDetailsTitle != null){
			offerDetailsTitle.setVisibility((showt) ? View.VISIBLE : View.GONE);
		}
        
        TextView offerDetailsText = (TextView)getActivity().findViewById(U.getId("offerDetailsText"));
		if(offerDetailsText != null){
			offerDetailsText.setVisibility((showt) ? View.VISIBLE : View.GONE);
		}
	}
	
    protected void setOfferDefault(SObject offer){
    	boolean oldScheme = oldScheme(offer);
    	
    	setDetailsImage();
    	
		ImageView icon = (ImageView)getActivity().findViewById(U.getId("offerDetailsIcon"));
		if(icon != null){
			// Old-scheme offers use the OfferIcon__c image and fall back to the scheme's icon
			// resource when it is null. New-scheme offers hide the icon.
			if(oldScheme){
				Bitmap bitmap = CytelixApp.getImage(offer.getField("OfferIcon__c"));
				if(bitmap != null){
					icon.setImageBitmap(bitmap);
				}else{
					int iconResid = CytelixApp.getOfferScheme(offer.getField("ColourScheme__c"), "icon");
					icon.setImageResource(iconResid);
				}
			}else{
				icon.setVisibility(View.GONE);
			}
		}
		
		TextView title = (TextView)getActivity().findViewById(U.getId("offerDetailsTitle"));
		if(title != null){
			title.setText(offer.getField("Name"));
			if(!oldScheme){
				// New-scheme offers get grey text, rgb 107, 108, 110, on both title and text.
				title.setTextColor(Color.rgb(0x6b, 0x6c, 0x6e));
			}
		}
		
		TextView text = (TextView)getActivity().findViewById(U.getId("offerDetailsText"));
		if(text != null){
			// Byline and OfferLine3__c are joined with a newline, and each is concatenated even
			// when null.
			text.setText(offer.getField("OfferByline__c") + "\n" + offer.getField("OfferLine3__c"));
			if(!oldScheme){
				text.setTextColor(Color.rgb(0x6b, 0x6c, 0x6e));
			}
		}
    }
    
    /**
     * Only code 1 counts as valid, and it shows no alert. Code 0 asks for a connection, 10 to 14
     * each have their own alert string, and any other number shows invalid_id. For example, 12
     * shows invalid_qrcode_12 and returns false.
     */
    public boolean validQRCode(String offerId, String qrcodeId, String action){
    	int valid = CytelixApp.validQRcode(offerId, qrcodeId, action);
		if(valid == 1){
		}
		else if(valid == 0){
			U.alert(getActivity(), U.strId("need_connection_to_valid"));
		}
		else if(valid == 10){
			U.alert(getActivity(), U.strId("invalid_qrcode_10"));
		}
		else if(valid == 11){
			U.alert(getActivity(), U.strId("invalid_qrcode_11"));
		}
		else if(valid == 12){
			U.alert(getActivity(), U.strId("invalid_qrcode_12"));
		}
		else if(valid == 13){
			U.alert(getActivity(), U.strId("invalid_qrcode_13"));
		}
		else if(valid == 14){
			U.alert(getActivity(), U.strId("invalid_qrcode_14"));
		}
		else{
			U.alert(getActivity(), U.strId("invalid_id"));
		}
		return valid == 1;
    }
    
    private void setDetailsImage(){
    	// This first getImage call passes false. When it returns null, the scheme's promo resource
    	// is shown as a placeholder and loadDetailsImage tries the one-argument call in the
    	// background.
    	offerDetailsGraphic = CytelixApp.getImage(offer.getField("DetailsGraphic__c"), false);
		if(offerDetailsGraphic != null){
			ImageView detailImage = (ImageView)getActivity().findViewById(U.getId("offerDetailsGraphic"));
			if(detailImage != null){
				detailImage.setImageBitmap(offerDetailsGraphic);
				
				showOfferDefault(offer, false);
			}
		}else{
			ImageView detailImage = (ImageView)getActivity().findViewById(U.getId("offerDetailsGraphic"));
			if(detailImage != null){
				int promoResid = CytelixApp.getOfferScheme(offer.getField("ColourScheme__c"), "promo");
				detailImage.setImageResource(promoResid);

				loadDetailsImage();
			}
    	}
    }
    
    private void loadDetailsImage(){
		U.startTask(new AsyncTasks(){
			@Override
			public void run() {
				final String detailsGraphics = offer.getField("DetailsGraphic__c");
				offerDetailsGraphic = CytelixApp.getImage(detailsGraphics);
				
				// The graphic is assigned on the background thread and read in this UI runnable,
				// unless the user has left the screen.
				final Activity activity = getActivity();
				if (activity != null) activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (getActivity() == null) return;
						if(offerDetailsGraphic != null){
							ImageView detailImage = (ImageView)getActivity().findViewById(U.getId("offerDetailsGraphic"));
							if(detailImage != null){
								detailImage.setImageBitmap(offerDetailsGraphic);
								
								showOfferDefault(offer, false);
							}
						}else{
							// No graphic came back, so showt true makes the title and text visible
							// again.
							showOfferDefault(offer, true);
						}
					}
				});
				
				// Runs on the worker thread after the UI runnable is posted, whether or not the
				// graphic loaded and even when the screen has been left.
				CytelixApp.updateOfferImage(offer);
			}
		});
    }
}
