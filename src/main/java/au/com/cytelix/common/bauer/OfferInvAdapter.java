/*
 * Binds offer inventory rows with text, an icon and a heart whose role is fixed per adapter by
 * type. Type 0 hides the heart. Type 1 shows a filled heart whose click deletes the row's id from
 * OfferInvFav. Type 2 shows an empty heart whose click logs an event and writes the id into
 * OfferInvFav. After a click the owner's OfferInvAdapterCallback is told, so it can refresh.
 */
package au.com.cytelix.common.bauer;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.LogEvent;
import au.com.cytelix.common.component.U;

import com.sforce.android.soap.partner.sobject.SObject;

import java.util.ArrayList;

public class OfferInvAdapter extends ArrayAdapter<SObject> {
    private ArrayList<SObject> items;
	private Context context;
	/**
	 * Set once in the constructor, so every row of one adapter behaves the same way.
	 */
	private int type;
	/**
	 * Must be set with setCallback before any heart is clicked, since the click handler calls it
	 * without a null check.
	 */
	private OfferInvAdapterCallback callback; 

	public static interface OfferInvAdapterCallback {
		public void heartIconClick();
	}

	public OfferInvAdapter(Context _context, int textViewResourceId, ArrayList<SObject> _items, int _type) {
		super(_context, textViewResourceId, _items);
		context = _context;
		items = _items;
		type = _type;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi =
				(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 

			v = vi.inflate(U.getLayout("offerinv_row"), null);
		}
		
		final SObject offerInv = items.get(position);

		// fill in any details dynamically here
		TextView tt = (TextView)v.findViewById(U.getId("toptext"));
		TextView bt = (TextView)v.findViewById(U.getId("bottomtext"));	

		if (tt != null) {
			tt.setText(offerInv.getField("Line1__c"));	
		}
		if (bt != null) {
			bt.setText(offerInv.getField("Line2__c"));
		}

		ImageView icon = (ImageView)v.findViewById(U.getId("offer_icon"));
		if (icon != null) {
			// Passes false as the second getImage argument, the same way EarnSelectAdapter fetches
			// row icons.
			Bitmap bitmap = CytelixApp.getImage(offerInv.getField("Icon__c"),false);
			if (bitmap != null) {
				icon.setImageBitmap(bitmap);
			} 
		}				

		ImageView heart_icon = (ImageView)v.findViewById(U.getId("heart_icon"));
		
		if (heart_icon != null) {
		
			if (type == 0) {
				heart_icon.setVisibility(View.GONE);

			} else if (type==1) {
				heart_icon.setImageResource(U.drawable("ic_heart_filled"));

			} else if (type == 2) {
				heart_icon.setImageResource(U.drawable("ic_heart_empty"));
	
			}
			
			heart_icon.setClickable(true);
			
			// The listener is replaced on every bind, so a recycled view always acts on the item
			// now at this position.
			heart_icon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					String offerInvId = offerInv.getId();
					// escape quotes for the SQL string literal
					String sqlId = offerInvId == null ? null : offerInvId.replace("'", "''");
					
					if ( type == 1) {
						// remove from favourites
						CytelixApp.dbHelper.update("delete from OfferInvFav where OfferInv='"+sqlId +"'");						
					} else if ( type == 2 ) {  	
						// add to favourites
						LogEvent.event(LogEvent.ev_add_favourite);
						CytelixApp.dbHelper.update("replace INTO OfferInvFav(OfferInv) VALUES('"+sqlId+"')");
					}		
			
					// Called after every click, once the database change for types 1 and 2 is
					// done.
					callback.heartIconClick();
					
				}
			});	
	
		}

		return v;
	}

	public void setCallback(OfferInvAdapterCallback _callback) {
		callback = _callback;
	}
}
