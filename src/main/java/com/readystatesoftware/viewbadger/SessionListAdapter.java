package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Special adapter for making sectioned lists.  Wraps section header labels and
 * allows you to pass in adapters for each section.
 */
public class SessionListAdapter extends BaseAdapter {

	/**
	 * Sections and headers are appended together, so index i in one matches index i in the other.
	 */
	public final ArrayList<Adapter> sections = new ArrayList<Adapter>();
	public final ArrayAdapter<String> headers;
	public boolean firstHeaderIsNull = false;
	public final static int TYPE_SECTION_HEADER = 0;

	public SessionListAdapter(Context context, int header_layout) {
		headers = new ArrayAdapter<String>(context, header_layout);
	}

	/**
	 * Adapters with no items are dropped entirely, so an empty section never gets a header row.
	 */
	public void addSection(String section, Adapter adapter) {
		// store content
		if (adapter.getCount() > 0) {
			// Only the first stored section can go without a header row. A null or empty title on
			// a later section still produces a header.
			if ((sections.size() == 0) && (section == null || "".equals(section))) {
				this.firstHeaderIsNull = true;
			}
			headers.add(section);
			sections.add(adapter);
		}
	}

	public Object getItem(int position) {
		int sectionnum = 0;
		for (Adapter section : this.sections) {
			int size = section.getCount() + 1;

			// The first section has no header row here, so positions 0 to count-1 map directly
			// onto its items.
			if (sectionnum == 0 && firstHeaderIsNull) {
				size = section.getCount();
				if (position < section.getCount()) {
					return section.getItem(position);
				}
			} else {
				// check if position inside this section
				if (position == 0)
					return sectionnum;
				if (position < size)
					return section.getItem(position - 1);
			}

			// otherwise jump into next section
			position -= size;
			sectionnum++;
		}
		return null;
	}

	public int getCount() {
		// total together all sections, plus one for each section header
		int total = 0;
		for (Adapter adapter : this.sections) {
			// For example, sections of 3 and 2 items give 7 rows, or 6 if the first header is
			// omitted.
			total += adapter.getCount() + 1;
		}
		if (firstHeaderIsNull){
			total -= 1;	
		}
		return total;
	}

	public int getViewTypeCount() {
		// assume that headers count as one, then total all sections
		int total = 1;
		for (Adapter adapter : this.sections) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	public int getItemViewType(int position) {
		int type = 1;
		int sectionnum = 0;
		for (Adapter section : this.sections) {
			int size = section.getCount() + 1;

			if (sectionnum == 0 && firstHeaderIsNull) {
				size = section.getCount();
				if (position < section.getCount()) {
					return type + section.getItemViewType(position);
				}
			} else {
				// check if position inside this section
				if (position == 0)
					return TYPE_SECTION_HEADER;
				if (position < size)
					return type + section.getItemViewType(position - 1);
			}
			// otherwise jump into next section
			position -= size;
			type += section.getViewTypeCount();
			sectionnum++;
		}
		// A position past the last row reaches here.
		return -1;
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	public boolean isEnabled(int position) {
		// Header rows report type 0, so they cannot be clicked.
		return (getItemViewType(position) != TYPE_SECTION_HEADER);
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		int sectionnum = 0;
		for (Adapter section : this.sections) {
			int size = section.getCount() + 1;

			if (sectionnum == 0 && firstHeaderIsNull) {
				size = section.getCount();
				if (position < section.getCount()) {
					return section.getView(position, convertView, parent);
				}
			} else {
				if (position == 0)
					return headers.getView(sectionnum, convertView, parent);
				if (position < size)
					return section.getView(position - 1, convertView, parent);
			}
			// otherwise jump into next section
			position -= size;
			sectionnum++;
		}
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

}
