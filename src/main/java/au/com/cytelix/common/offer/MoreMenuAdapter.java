/*
 * Renders each menu SObject as a row with an icon and a label, inflating the row layout only when
 * the list offers no recycled view. The message row also gets a count badge when the database
 * reports more than zero messages. That badge is created once per row view and kept in the view's
 * tag.
 */
package au.com.cytelix.common.offer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.U;

import com.readystatesoftware.viewbadger.BadgeView;
import com.sforce.android.soap.partner.sobject.SObject;

import java.util.ArrayList;

public class MoreMenuAdapter extends ArrayAdapter<SObject> {

	private ArrayList<SObject> items;	
	int textViewResourceId;
	private Context context;
	
	public MoreMenuAdapter(Context _context, int _textViewResourceId, ArrayList<SObject> items) {

		super(_context, _textViewResourceId, items);
		
		this.textViewResourceId = _textViewResourceId;
		this.context = _context;
		
		this.items = items;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		// convertView is a recycled row from the list. A new row is inflated only when none is
		// offered, and that new row has no tag yet.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(textViewResourceId, null);
		}

		SObject menu = items.get(position);

		ImageView menu_icon = (ImageView) v.findViewById(U
				.getId("menu_icon"));
		// menu_icon holds the drawable id as decimal text written by addMenu; U.getInt turns it
		// back into the resource id.
		menu_icon.setImageResource(U.getInt(menu.getField("menu_icon")));
		
		TextView menu_text = (TextView) v.findViewById(U
				.getId("menu_text"));
		menu_text.setText(menu.getField("menu_text"));

		String menu_funs = menu.getField("menu_funs");

		// A row keeps its one badge in its tag; a recycled row hides it until it is shown again.
		BadgeView badge = (BadgeView) v.getTag();
		if (badge != null)
			badge.hide();
		// The badge is shown only for the message row and only when the count is above zero. With
		// zero messages, any existing badge stays hidden from the step above.
		if ("message".equals(menu_funs)) {

			int msgs = CytelixApp.dbHelper.getMessagesNumber();
			if (msgs > 0) {
				LinearLayout next_image = (LinearLayout) v.findViewById(U.getId("next_image"));
				if (badge == null) {
					badge = new BadgeView(context, next_image);
					v.setTag(badge);
				}
				badge.setText("" + msgs);
				badge.setBadgePosition(BadgeView.POSITION_CENTER);
				badge.show();
			}
		}
		// next_image is set GONE on every row, whatever the badge step did.
		LinearLayout next_image = (LinearLayout) v.findViewById(U.getId("next_image"));
		next_image.setVisibility(View.GONE);
		return v;
	}

}
