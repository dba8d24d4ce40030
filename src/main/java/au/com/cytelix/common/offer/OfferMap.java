/*
 * Shows offer locations as markers on a Google Map. onCreate requests the custom title feature,
 * sets the layout and calls addPos. addPos reads the "results" JSON and the optional "zoom" and
 * "title" extras, gets the map from the "mapview" fragment, turns on the my-location layer and
 * adds one marker per result, labelled with its name and address. The camera moves to the first
 * result at the chosen zoom. Resuming logs the map screen, and onStart and onStop call
 * Client.flurryStart and Client.flurryStop.
 */
package au.com.cytelix.common.offer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.LogEvent;
import au.com.cytelix.common.component.U;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

	public class OfferMap extends FragmentActivity
	{
		private GoogleMap mMap;
		private MapController mapController;
		private MyItemizedOverlay itemizedOverlay;
		private Drawable drawable;
		private Bitmap bitmap;
		// set to true if the custom title feature was granted
		private boolean customTitleSupported = false;
		/**
		 * Default zoom, used when the "zoom" extra is missing or empty.
		 */
		private int zoom = 15;
		
		@Override
		public void onCreate(Bundle bundle)
		{
			super.onCreate(bundle);

			try
			{
				// The feature must be requested before setContentView. Its result decides whether
				// setTitles does anything, and an exception leaves it false.
				customTitleSupported = this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			}
			catch (Exception e)
			{
			}

			setContentView(U.getLayout("map"));
			addPos();
		}
		
		@Override
		protected void onResume()
		{
			super.onResume();
			LogEvent.screen(LogEvent.sc_map);
		}

		private void addPos()
		{
			try
			{
				drawable = getResources().getDrawable(U.drawable("marker"));
				itemizedOverlay = new MyItemizedOverlay(drawable);

				Bundle bundle = getIntent().getExtras();
				String results = bundle.getString("results");
				String zooms = bundle.getString("zoom");				
				if (!U.isNull(zooms))
				{
					zoom = U.getInt(zooms);
				}
				
		        // Enable MyLocation Layer of Google Map
				if (mMap == null)
				{
					// When getMap returns null, neither the location layer nor any marker is set
					// up.
					mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(U.getId("mapview"))).getMap();
					
					if (mMap != null)
					{
						mMap.setMyLocationEnabled(true);
						addOverlay(results);
					}
				}

				// Set title for page
				String title = bundle.getString("title");
				setTitles(U.getTitle(title));
			}
			catch (Exception e)
			{
				// Any failure here goes to Client.error with the exception message, and the screen
				// stays as far as it was set up.
				Client.error(e.getMessage());
			}
		}
		
		@Override
		public void onStart()
		{
			super.onStart();
			Client.flurryStart(this);
		}
		
		@Override
		public void onStop()
		{
			super.onStop();
			Client.flurryStop(this);
		}
		
		private void addOverlay(String results)
		{
			try
			{
				JSONObject jsons = new JSONObject(results);
				JSONArray array = (JSONArray)jsons.get("results");

				for (int i = 0; i < array.length(); i++)
				{
					JSONObject obj = (JSONObject)array.get(i);
					// Lat and Lng come as strings and are parsed with U.getDouble. A result
					// without Lng, Lat, Name or Address makes getString throw, which ends the
					// loop, so later results get no marker.
					double lng = U.getDouble(obj.getString("Lng"));
					double lat = U.getDouble(obj.getString("Lat"));
					
					mMap.addMarker(new MarkerOptions()
	                .position(new LatLng(lat, lng))
	                .title(obj.getString("Name"))
	                .snippet(obj.getString("Address"))
	                );
					
					// Only the first result moves the camera; OfferLocationList puts the tapped
					// location first.
					if (i == 0)
					{
						mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		
		/**
		 * Keeps its items in its own list. Each addOverlay call runs populate again so the overlay
		 * sees the new count, and a tap shows the item's title and snippet in a short toast.
		 */
		class MyItemizedOverlay extends ItemizedOverlay<OverlayItem>
		{
			private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

			public MyItemizedOverlay(Drawable defaultMarker)
			{
				// boundCenterBottom anchors the marker drawable at its bottom centre, so the
				// marker's tip sits on the point.
				super(boundCenterBottom(defaultMarker));
			}

			@Override
			protected OverlayItem createItem(int i)
			{
				return mOverlays.get(i);
			}

			public int size()
			{
				return mOverlays.size();
			}

			@Override
			protected boolean onTap(int index)
			{
				OverlayItem item = mOverlays.get(index);
				String title = item.getTitle();
				String snippet = item.getSnippet();
				Toast.makeText(getActivity(), title + "\n" + snippet, Toast.LENGTH_SHORT).show();
				return true;
			}

			public void addOverlay(OverlayItem overlay)
			{
				mOverlays.add(overlay);
				this.populate();
			}
		}

		private Activity getActivity()
		{
			return this;
		}
		
		protected void setTitles(String texts)
		{
			// Without the granted feature the title is not set at all, and no back handler is
			// attached.
			if (customTitleSupported)
			{
				try
				{
					getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, U.getLayout("window_title"));
					TextView window_title = (TextView)findViewById(U.getId("window_title"));
					if (window_title != null)
					{
						window_title.setText(texts);								
					}
					backButton();
				}
				catch (Exception e)
				{
				}
			}
		}
		
		private void backButton()
		{
			ImageView ic_back_arrow = (ImageView)findViewById(U.getId("ic_back_arrow"));
			if (ic_back_arrow != null)
			{
				ic_back_arrow.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// The keyboard is hidden before finishing.
						U.hiddenKey(getActivity());
						finish();
					}
				});
			}
		}

	}
