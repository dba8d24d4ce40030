/*
 * Binds one JSON offer record to each list row. It reads name, icon, colour scheme, tag, suburb
 * and distance from the item at the given position, then fills a recycled or newly inflated row.
 * The icon comes from CytelixApp.getImage when that returns a bitmap, and otherwise from the
 * colour scheme's "icon" resource.
 */
package au.com.cytelix.common.offer;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.BaseObjAdapter;
import au.com.cytelix.common.component.GPS;
import au.com.cytelix.common.component.U;

import org.json.JSONObject;

public class OfferJsonAdapter extends BaseObjAdapter
{
	/**
	 * Row layout resource id, kept so getView can inflate it when no recycled view is passed in.
	 */
	private int layout;

	public OfferJsonAdapter(Context context, int _layout)
	{
		super(context, _layout);
		layout = _layout;
	}

	/**
	 * Reuses convertView when one is given. After an exception the row comes back as far as it was
	 * filled, since the list cannot take a null row.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;

		try
		{
			JSONObject obj = (JSONObject)items.get(position);
			String offerName = U.json(obj, "Name");
			String offerIcon = U.json(obj, "OfferIcon__c");
			String colourScheme = U.json(obj, "ColourScheme__c");
			String tag = U.json(obj, "Tag__c");
			String suburb = U.json(obj, "Suburb__c");
			String distance = U.json(obj, "Distance");

			// inflate layout
			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(layout, null);
			}

			TextView tt = (TextView)v.findViewById(U.getId("toptext"));
			TextView bt = (TextView)v.findViewById(U.getId("bottomtext"));

			if (tt != null)
			{
				tt.setText(offerName);
			}
			if (bt != null)
			{
				// A tag longer than 34 characters is cut to its first 35 characters plus "...", so
				// a 40-character tag shows 35 characters and then the ellipsis.
				if (tag.length() > 34)
				{
					tag = tag.substring(0, 35) + "...";
				}								
				// The suburb goes on a second line only when a distance is present, and " | " with
				// the formatted distance is appended only while GPS is enabled; with GPS off the
				// row ends at the suburb.
				if (!U.isNull(distance))
				{
					String distance_format = U.getString("distance_formats");
					tag += "\n" + suburb;
					if (GPS.isEnable())
					{
						tag += " | " + String.format(distance_format, distance);
					}
				}
				bt.setText(tag);
			}

			ImageView icon = (ImageView)v.findViewById(U.getId("offer_icon"));
			if (icon != null)
			{
				Bitmap bitmap = CytelixApp.getImage(offerIcon, false);
				if (bitmap != null)
				{
					icon.setImageBitmap(bitmap);
				}
				else
				{
					// With no bitmap available, the colour scheme's "icon" resource stands in, so
					// a row is never left with a blank icon slot.
					int resid = CytelixApp.getOfferScheme(colourScheme, "icon");
					icon.setImageResource(resid);					
				}
			}			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return v;
	}
}
