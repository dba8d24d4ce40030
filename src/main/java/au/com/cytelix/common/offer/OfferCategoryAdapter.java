/*
 * Renders category rows from the JSON objects held in the inherited item list. Each row shows the
 * Name and an optional tag, and it hides the next arrow when hide_next is "1".
 */
package au.com.cytelix.common.offer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.cytelix.common.component.BaseObjAdapter;
import au.com.cytelix.common.component.U;

import org.json.JSONObject;

public class OfferCategoryAdapter extends BaseObjAdapter {

	public OfferCategoryAdapter(Context context) {
		super(context, U.getLayout("categoryrow"));
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			String name = "";
			String tagName = "";
			String hide_next = "";
			// If the item is not a JSONObject or a lookup throws, the three values stay empty
			// strings and the row still renders with blank text.
			try {
				JSONObject obj = (JSONObject)items.get(position);
				name = U.json(obj, "Name");
				tagName = U.json(obj, "tagName");
				hide_next = U.json(obj, "hide_next");
			}
			catch (Exception ex) {
			}
			View v = convertView;
			if ( v == null ) {
				LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate( U.getLayout("categoryrow"), null);
			}
			TextView tt = (TextView)v.findViewById( U.getId("grpText"));
			if (tt != null) {
				tt.setText(name);
			}
			TextView tagText = (TextView) v.findViewById( U.getId("tagText"));
			if (tagText != null)
			{
				// The tag is set to an empty string rather than left alone, so a reused row does
				// not keep the previous category's tag.
				if (U.isNull(tagName)) {
					tagText.setText("");
				}
				else{
					tagText.setText(tagName);
				}
			}
			// Only the exact string "1" hides the arrow, and there is no null check, so every
			// layout used must contain next_icon.
			if ( "1".equals(hide_next) ) {
				ImageView imageView = (ImageView)v.findViewById(U.getId("next_icon"));
				imageView.setVisibility(View.GONE);
			}
			return v;
		}
		catch (Exception ex) {
			// Any other failure while building the row prints the trace, and getView then returns
			// null.
			ex.printStackTrace();
		}
		return null;
	}
}
