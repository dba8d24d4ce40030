/*
 * Lists SObject rows by their Name and marks at most one row with a check image, chosen by a
 * stored position. A position of -1 means no row is marked. setPosition only stores the index, so
 * the caller must refresh the list for the change to show.
 */
package au.com.cytelix.common.member;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.cytelix.common.component.U;

import com.sforce.android.soap.partner.sobject.SObject;

import java.util.ArrayList;

public class MemberListAdapter extends ArrayAdapter<SObject> {
	private Context context;
	private ArrayList<SObject> items;
	/**
	 * The index of the marked row, which starts at -1, meaning none.
	 */
	private int _position;
	private int _textViewResourceId;

	public MemberListAdapter(Context _context, int textViewResourceId,
			ArrayList<SObject> items) {
		super(_context, textViewResourceId, items);
		context = _context;
		_textViewResourceId = textViewResourceId;
		this.items = items;
		_position = -1;
	}

	public void setPosition(int position) {
		_position = position;
	}

	public int getPosition() {
		return _position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated only when no recycled view is passed in.
			v = vi.inflate(_textViewResourceId, null);
		}
		SObject offer = items.get(position);

		TextView item_title = (TextView) v.findViewById(U.getId("item_title"));
		item_title.setText(offer.getField("Name"));
		ImageView item_checked = (ImageView) v.findViewById(U.getId("item_checked"));
		// Both branches set the visibility, because a recycled row keeps the check state of the
		// item it last showed.
		if(_position != position) {
			item_checked.setVisibility(View.GONE);
		}
		else {
			item_checked.setVisibility(View.VISIBLE);
		}
		return v;
	}
}
