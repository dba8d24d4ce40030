/*
 * Binds each offer record to a recycled list row by choosing top and bottom texts and an icon.
 * Text choice depends on the offer's OfferType__c and, for "Member" offers, on the offer name. The
 * icon comes from the image fetched for OfferIcon__c, with a drawable fallback when no bitmap is
 * returned. A row view is inflated only when the list supplies none to reuse.
 */
package au.com.cytelix.common.offer;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.U;

import com.sforce.android.soap.partner.sobject.SObject;

import java.util.ArrayList;

public class OfferAdapter extends ArrayAdapter< SObject > {

	private Context context;
	private ArrayList< SObject > items;

	public OfferAdapter(Context _context, int textViewResourceId, ArrayList< SObject > items) {
		super(_context, textViewResourceId, items);
		this.context = _context;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if ( v == null ) {
			LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated with no parent only when the list has no recycled view to pass
			// in.
			v = vi.inflate( U.getLayout("offerrow"), null);
		}
		SObject part = this.items.get(position);
		String offerType = part.getField("OfferType__c");
		// brandt stays true except for "Member" offers whose Name contains "(Other". Clearing it
		// swaps which field goes on top: a Member offer named "Gold (Other)" shows Field1__c on
		// top and its Name below.
		boolean brandt = true;
		if ( "Member".equals(offerType) ) {
			String names = part.getField("Name");
			if ( !U.isNull(names) && names.indexOf("(Other") >= 0 )
				brandt = false;
		}
		TextView tt = (TextView)v.findViewById( U.getId("toptext"));
		TextView  bt = ( TextView)v.findViewById( U.getId("bottomtext"));
		// Each text view is set only if the row layout contains it.
		if (tt != null) {
			if ( "Member".equals(offerType) ) {
				if ( brandt ) {
					tt.setText(part.getField("Name"));
				}
				else
					tt.setText(part.getField("Field1__c"));
			}
			else {
				tt.setText(part.getField("Name"));
			}
		}
		if (bt != null) {
			if ( "Member".equals(offerType) ) {
				if ( brandt )
					bt.setText(part.getField("Field1__c"));
				else {
					bt.setText(part.getField("Name"));
				}
			}
			else {
				// Non-member offers always show Name above OfferByline__c, whatever the name
				// holds.
				bt.setText(part.getField("OfferByline__c"));
			}
		}
		ImageView icon = (ImageView)v.findViewById( U.getId("offer_icon"));
		if ( icon != null ) {
			// When no bitmap comes back, Member offers use the member card drawable and all other
			// offers use the "icon" resource of their ColourScheme__c.
			Bitmap bitmap = CytelixApp.getImage( part.getField("OfferIcon__c"), false );
			if (bitmap != null) {
				icon.setImageBitmap(bitmap);
			}
			else {
				if ( "Member".equals(offerType) )
					icon.setImageResource(U.drawable("icon_membercard"));
				else {
					int resid =  CytelixApp.getOfferScheme(part.getField("ColourScheme__c"), "icon");
					icon.setImageResource(resid);
				}
			}
		}
		return v;
	}
}
