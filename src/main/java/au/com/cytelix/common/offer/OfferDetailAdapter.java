/*
 * Shows offer detail rows built from JSON objects, using two row shapes. A row with a resourceId
 * inflates that layout and binds a toggle to the AcceptPushMsg__c flag of the participant for the
 * row's offerId. A row without one uses the layout id given to the constructor. Both shapes set
 * text1, and text2 is shown only when the row has a value for it.
 */
package au.com.cytelix.common.offer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.U;

import com.sforce.android.soap.partner.sobject.SObject;

import java.util.ArrayList;

import org.json.JSONObject;

public class OfferDetailAdapter extends ArrayAdapter< JSONObject > {

	int textViewResourceId;

	private Context context;
	private ArrayList< JSONObject > items;

	public OfferDetailAdapter(Context _context, int _textViewResourceId,
			ArrayList< JSONObject > items) {
		super(_context, _textViewResourceId, items);
		this.textViewResourceId = _textViewResourceId;
		this.context = _context;
		this.items = items;
	}

	/**
	 * Rows with a resourceId and plain rows are recycled apart, since their layouts differ.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Plain rows are type 0 and resourceId rows are type 1, so a recycled view always comes
		// from the same layout.
		return U.isNull(U.get(this.items.get(position), "resourceId")) ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject obj = this.items.get(position);
		String resourceId = U.get(obj, "resourceId");
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if ( !U.isNull(resourceId) )
				v = vi.inflate(U.getInt(resourceId), null);
			else
				v = vi.inflate(this.textViewResourceId, null);
		}
		if ( !U.isNull(resourceId) ) {
			// Bound on every call, so a recycled row shows and saves its own offer's setting.
			final String offerId = U.get(obj, "offerId");
			SObject part = CytelixApp.getParticipatingUser(offerId);
			ToggleButton  toggle = (ToggleButton)v.findViewById(U.getId("offerAcceptMsg"));
			// The old listener is cleared first, because setChecked would otherwise fire the
			// previous row's listener and save this value into another offer's participant.
			toggle.setOnCheckedChangeListener(null);
			toggle.setChecked(U.getBoolean(part.getField("AcceptPushMsg__c")));
			toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The participant is fetched again at change time, so the save starts from the
					// current stored record.
					SObject part = CytelixApp.getParticipatingUser(offerId);
					part.setField("AcceptPushMsg__c", isChecked ? "true" : "false");
					CytelixApp.saveParticipating(part);
				}
			});
		}
		TextView text1 = (TextView) v.findViewById(U.getId("text1"));
		// text1 has no null check, so every layout used here must contain it.
		text1.setText(U.get(obj, "text1"));
		TextView text2 = (TextView) v.findViewById(U.getId("text2"));
		if ( text2 != null ) {
			String text2s = U.get(obj, "text2");
			// Visibility is set both ways because a recycled row may have hidden text2 for an
			// earlier item.
			if ( U.isNull(text2s) )
				text2.setVisibility(View.GONE);
			else {
				text2.setVisibility(View.VISIBLE);
				text2.setText( text2s );
			}
		}
		return v;
	}
}
