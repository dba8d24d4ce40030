/*
 * Binds offer inventory rows that each carry a checkbox. Each row's ticked state is kept in
 * positionArray, a list parallel to items, so the state survives view recycling. getView restores
 * the checkbox from that list, and on a change it updates the list and calls the owner's
 * ItemSelectCallback. getSelectOfferInv turns the flags back into ids.
 */
package au.com.cytelix.common.bauer;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.U;

import com.sforce.android.soap.partner.sobject.SObject;

import java.util.ArrayList;

public class EarnSelectAdapter extends ArrayAdapter<SObject> {
    private ArrayList<SObject> items;
	private Context context;
	/**
	 * Must be set through setCallback before any checkbox can change, since the change listener
	 * calls it without a null check.
	 */
	private ItemSelectCallback callback; 
	private ArrayList<Boolean> positionArray;

	public static interface ItemSelectCallback {
		public void itemSelect();
	}

	public EarnSelectAdapter(Context _context, int textViewResourceId, ArrayList<SObject> _items) {
		super(_context, textViewResourceId, _items);
		context = _context;
		items = _items;
		
		// One false entry per item at construction, so every row starts unticked.
		positionArray=new ArrayList<Boolean>(items.size());
		for(int i=0;i<items.size();i++)
		{
			positionArray.add(false);
		}
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		Holder holder; 

		if (v == null) {
			LayoutInflater vi =
				(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 

			v = vi.inflate(U.getLayout("earn_select_row"), null);

			holder = new Holder(); 
			holder.chkbox = (CheckBox)v.findViewById(U.getId("is_check"));
			v.setTag(holder);

		} else {
			holder = (Holder)convertView.getTag();

			// A recycled checkbox still has the listener for its old position; clearing it stops
			// setChecked below from writing that position's flag and firing the callback.
			if(holder.chkbox != null)
				holder.chkbox.setOnCheckedChangeListener(null);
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
			Bitmap bitmap = CytelixApp.getImage(offerInv.getField("Icon__c"),false);
			if (bitmap != null) {
				icon.setImageBitmap(bitmap);
			} 
		}

		if (holder.chkbox != null) {
			// A focusable checkbox would take focus from the list row, so it is made
			// non-focusable.
			holder.chkbox.setFocusable(false);
			// Restored from positionArray rather than left as the recycled view had it, so a row
			// never shows another row's tick.
			holder.chkbox.setChecked(positionArray.get(position));
			holder.chkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
				{
					if (isChecked) {
						positionArray.set(position, true);			
					} else {
						positionArray.set(position, false);			
					}
					callback.itemSelect();
				}
			});
		}

		return v;
	}
	
	/**
	 * Returns getId() of each ticked row in list order; empty when none are ticked.
	 */
	public ArrayList<String> getSelectOfferInv() {
		ArrayList<String> offerInvList = new ArrayList<String>();
		for(int i=0;i<items.size();i++) {
			if (positionArray.get(i)) {
				SObject offerInv = items.get(i);
				offerInvList.add(offerInv.getId());
			}
		}
		
		return offerInvList;
	}
	
	public void setCallback(ItemSelectCallback _callback) {
		callback = _callback;
	}
	
	static class Holder { 
        CheckBox chkbox; 
    }
}
