/*
 * Runs each lookup in the filter's performFiltering and swaps in the whole address list in
 * publishResults. getCount, getItem and getAddress all read that one list, so a position is valid
 * only against the latest published results.
 */
package au.com.cytelix.common.component;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Suggests places for the text typed into an AutoCompleteTextView. Each lookup goes to the
 * server through JsonClient.GetLoc, whose reply is a list (or {"results": [...]}) of
 * {"description": ..., "location": {"lat": ..., "lng": ...}}. The rows show the descriptions;
 * getAddress(position) gives the whole entry.
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

	/**
	 * Replaced as a whole, never appended to, when results are published.
	 */
	private ArrayList<JSONObject> addresses = new ArrayList<JSONObject>();

	public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	@Override
	public int getCount() {
		return addresses.size();
	}

	@Override
	public String getItem(int position) {
		// Row text comes from the JSON entry, so the ArrayAdapter's own item storage is never
		// used.
		return U.json(addresses.get(position), "description");
	}

	public JSONObject getAddress(int position) {
		return addresses.get(position);
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				// A null constraint leaves values null, so the previous suggestions stay in the
				// list while the data is marked invalid.
				if (constraint != null) {
					ArrayList<JSONObject> list = new ArrayList<JSONObject>();
					JSONObject json = JsonClient.parse(JsonClient.GetLoc(U.encodeUrl(constraint.toString())));
					try {
						// Entries are added up to the first one that fails to read; the entries
						// added before it are still offered.
						JSONArray results = json.getJSONArray("results");
						for (int i = 0; i < results.length(); i++) {
							list.add(results.getJSONObject(i));
						}
					} catch (Exception e) {
						// no reply or no results: no suggestions
					}
					filterResults.values = list;
					filterResults.count = list.size();
				}
				return filterResults;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				if (results.values != null)
					addresses = (ArrayList<JSONObject>)results.values;
				// No hits mark the data invalid; any hit refreshes the rows.
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		};
	}
}
