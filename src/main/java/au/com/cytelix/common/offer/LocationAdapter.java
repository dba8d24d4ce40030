/*
 * Shows JSON location rows with the Name on the first line and, on the second, the address cut to
 * 46 characters followed by the formatted distance.
 */
package au.com.cytelix.common.offer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import au.com.cytelix.common.component.U;

import java.util.ArrayList;

import org.json.JSONObject;

public class LocationAdapter extends ArrayAdapter<JSONObject> {
	private Context context;
	private ArrayList<JSONObject> items;

	public LocationAdapter(Context _context,ArrayList<JSONObject> items) {
		super(_context, U.getLayout("location_row"), items);
		context = _context;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A row is inflated only when no recycled view is passed in.
			v = vi.inflate(U.getLayout("location_row"), null);
		}
		// Any failure while filling the row is swallowed, so a recycled row can keep the text it
		// showed before.
		try{
			JSONObject obj = items.get(position);
			String names = U.json(obj, "Name");
			String address = U.json(obj, "Address");
			String distance = U.json(obj, "Distance");
			TextView top_text = (TextView)v.findViewById(U.getId("top_text"));
			top_text.setText(names);
			
			String distance_field = U.getString("distance");
			String distance_format = U.getString("distance_formats");
			
			// A 60-character address becomes its first 46 characters plus "...", 49 characters in
			// all.
			if(address.length()>46){
				address = address.substring(0, 46)+"...";
			}
			// The distance string is formatted into the "distance_formats" resource and prefixed
			// with the "distance" label on a new line.
			address += "\n"+distance_field+" "+String.format(distance_format, distance);
			TextView bottom_text = (TextView)v.findViewById(U.getId("bottom_text"));
			bottom_text.setText(address);
		}
		catch (Exception e) {
		}
		return v;
	}
}
