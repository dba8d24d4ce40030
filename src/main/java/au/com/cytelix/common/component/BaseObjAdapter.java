/*
 * Holds arbitrary row objects in its own list and reports their count as the row count, so
 * subclasses render rows from these objects.
 */
package au.com.cytelix.common.component;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class BaseObjAdapter extends ArrayAdapter<String>
{
	protected ArrayList<Object> items = new ArrayList<Object>();
	protected Context context;

	public BaseObjAdapter(Context _context, int textViewResourceId)
	{
		super(_context, textViewResourceId);
		this.context = _context;
	}

	/**
	 * Strings added through ArrayAdapter's own add are not counted here.
	 */
	public int getCount() {
		return items.size();
	}
	
	public void addObj(Object obj) {
		items.add(obj);
	}
	
	public void clear() {
		items.clear();
	}
	
	public int size() {
		return items.size();
	}
	
	public Object get(int i) {
		return items.get(i);
	}

}
