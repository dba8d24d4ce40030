/*
 * Lists the locations of the offer named by the "offerId" extra. A background task reads the
 * current GPS location, requests that offer's locations for that position through JsonClient and
 * posts updatePage. updatePage fills the adapter from the "results" array, or when no data has
 * arrived shows a message naming GPS or the internet as the cause. Tapping a row opens OfferMap
 * with every result, the tapped one moved to the front.
 */
package au.com.cytelix.common.offer;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.BasicListActivity;
import au.com.cytelix.common.component.GPS;
import au.com.cytelix.common.component.JsonClient;
import au.com.cytelix.common.component.U;

import com.android.lang.AsyncTasks;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfferLocationList extends BasicListActivity
{
	private String offerId = null;
	/**
	 * Stays null until a request returns data. updatePage relies on the null to choose a message,
	 * and onListItemClick needs it non-null.
	 */
	private JSONObject jsons = null;	
	private LocationAdapter locationAdapter = null;
	/**
	 * Written on the background task and read on the UI thread, so an atomic flag is used to carry
	 * it between the two.
	 */
	private AtomicBoolean isNeedGPS = new AtomicBoolean(false);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		customTitle();
		setContentView(U.getLayout("offerfind"));
		setTitles(U.getString("locations"));
		offerId = getIntent().getExtras().getString("offerId");
		locationAdapter = new LocationAdapter(this, new ArrayList<JSONObject>());
		setListAdapter(locationAdapter);

		U.startTask(new AsyncTasks()
		{
			public void run()
			{
				loadData();
			}
		});
	}

	private void loadData()
	{
		try
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Before the first load the message text is blanked, so no old message shows
					// while loading.
					if (jsons == null)
					{
						TextView need_internet_txt = (TextView)findViewById(U.getId("need_internet_txt"));
						need_internet_txt.setText("");
					}
				}
			});

			showProgress();
			Location location = GPS.getLocation();
			// Without a location fix, no request is made, and the flag records GPS as the reason
			// for updatePage to show.
			if (location == null)
			{
				isNeedGPS.set(true);
			}
			else
			{
				isNeedGPS.set(false);
				// Longitude is passed before latitude.
				jsons = JsonClient.getOfferLocation(offerId, location.getLongitude(), location.getLatitude(), false);
			}
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					updatePage();
				}
			});
			hideProgress();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void updatePage()
	{
		try
		{
			if (jsons != null)
			{
				locationAdapter.clear();
				// "results" must be a JSONArray; if it is not, the cast throws after the clear,
				// and the list is left empty.
				JSONArray array = (JSONArray)jsons.get("results");
				for (int i = 0; i < array.length(); i++)
				{
					locationAdapter.add((JSONObject)array.get(i));
				}
				locationAdapter.notifyDataSetChanged();
			}
			else
			{
				TextView need_internet_txt = (TextView)findViewById(U.getId("need_internet_txt"));
				if (isNeedGPS.get())
				{
					need_internet_txt.setText(U.strId("need_gps"));
				}
				else
				{
					need_internet_txt.setText(U.strId("need_internet"));
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		try
		{
			JSONObject locations = new JSONObject();
			JSONArray array1 = (JSONArray)jsons.get("results");

			// For any row other than the first, a copy made from the array's string form has the
			// tapped entry swapped with entry 0, so jsons itself is unchanged. Tapping position 2
			// of [A, B, C] sends [C, B, A].
			if (position != 0)
			{
				JSONArray array = new JSONArray(array1.toString());
				JSONObject obj = (JSONObject)array.get(position);
				JSONObject obj0 = (JSONObject)array.get(0);

				JSONObject clone = new JSONObject(obj.toString());
				array.put(position, obj0);
				array.put(0, clone);

				locations.put("results", array);
			}
			else
			{
				locations.put("results", array1);
			}

			Intent intent = new Intent(CytelixApp.getContext(), OfferMap.class);
			Bundle bundle = new Bundle();
			bundle.putString("results", locations.toString());
			// Passed as a string; OfferMap parses it with U.getInt and uses it in place of its
			// default of 15.
			bundle.putString("zoom", "10");
			intent.putExtras(bundle);
			startActivity(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
