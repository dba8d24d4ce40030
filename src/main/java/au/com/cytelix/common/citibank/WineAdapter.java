/*
 * Renders wine JSON objects as list rows with a title, details, an icon and an order button. Order
 * taps are forwarded to a WineSelectCallback with the row's object and position. The disableb and
 * eligibleb flags decide whether the button is greyed out. Rows are read from `items`, which
 * updateItems can swap, while the row count comes from the list given to the ArrayAdapter, so
 * callers keep the two in step.
 */
package au.com.cytelix.common.citibank;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.dinewithwine.DineWithWine;
import au.com.cytelix.common.freewines.FreeWines;

import java.util.ArrayList;

import org.json.JSONObject;

public class WineAdapter extends ArrayAdapter<JSONObject> {
	public interface WineSelectCallback {
		public void wineSelect(JSONObject win, int pos);
	}
	
    private Context context;
    /**
     * getView reads rows from this list by position, not from the ArrayAdapter's own storage.
     */
    private ArrayList<JSONObject> items;
	private boolean disableb;
    private boolean eligibleb;
	private WineSelectCallback callback;
    
    public WineAdapter(Context _context, int resourceId, ArrayList<JSONObject> _items, boolean _disableb, boolean _eligibleb) {
        super(_context, resourceId, _items);
        this.context = _context;
        this.items = _items;
        this.disableb = _disableb;
        this.eligibleb = _eligibleb;
    }
    
    public void updateItems(ArrayList<JSONObject> _items) {
    	this.items = _items;
    }
    
    public void setDisabled(boolean _disableb) {
        this.disableb = _disableb;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View v = convertView;
        
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Always inflates "wine_row" by name, whatever resourceId the constructor was given.
            v = vi.inflate(U.getLayout("wine_row"), null);
        }
        
        final int pos = position;
        final JSONObject win = items.get(position);

        TextView wine_title = (TextView) v.findViewById(U.getId("wine_title"));
        if (wine_title != null)
            wine_title.setText(U.json(win, "Name"));
        
        TextView wine_detail = (TextView) v.findViewById(U.getId("wine_detail"));
        if (wine_detail != null) {
        	// The detail text starts with a blank line. A region line is added only when
        	// WineRegion is non-empty. Then come "rating - critic name", a blank line and the
        	// description.
        	String detail = "\n";
        	if (!U.isNull(U.json(win, "WineRegion")))
        		detail += U.json(win, "WineRegion") + "\n";
        	detail += U.json(win, "CriticsRating") + " - " + U.json(win, "CriticsName") + "\n\n" + 
        				U.json(win, "Descr");
            wine_detail.setText(detail);
        }
        
        ImageView wine_icon = (ImageView) v.findViewById(U.getId("wine_icon"));
        if (wine_icon != null) {
        	String imageURL = U.json(win, "ImageURL");
        	Bitmap bitmap = CytelixApp.getImage(imageURL, false);
        	if (bitmap != null) {
        		wine_icon.setImageBitmap(bitmap);
        	}
        }
        
        // Either flag greys the button. Only disableb also replaces its text with "order_again"; a
        // row that is merely not eligible keeps its original text.
        if (disableb || !eligibleb) {
        	Button orderBtn = (Button)v.findViewById(U.getId("orderBtn"));
        	orderBtn.setEnabled(false);
        	if (disableb)
        		orderBtn.setText(U.getString("order_again"));
            orderBtn.setTextColor(U.getColor("mid_grey"));
        }
        
		// The click listener is attached only in FreeWines or DineWithWine builds. setCallback
		// must have been called first, because a tap calls the callback without a null check.
		if (FreeWines.isFreeWines() || DineWithWine.isDineWithWine()) {
			Button orderBtn = (Button)v.findViewById(U.getId("orderBtn"));
			if (orderBtn != null) {
                orderBtn.setOnClickListener(new View.OnClickListener() {
                	public void onClick(View v) {
                		callback.wineSelect(win, pos);
                    }
                });
			}
		}
        
        return v;
    }
	
	/**
	 * Wine registers itself here right after building the adapter.
	 */
	public void setCallback(WineSelectCallback _callback) {
		this.callback = _callback;
	}
}
