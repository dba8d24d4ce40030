package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Stand-in for Play services maps' SupportMapFragment: its view is a plain scrolling text that
 * lists what the app put on the GoogleMap (camera target, my-location setting, each marker's title
 * and snippet), refreshed on every change.
 */
public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();
	private TextView text;

	/**
	 * Returns the map even before onCreateView, whereas Play services' getMap gives null until the
	 * map is ready.
	 */
	public GoogleMap getMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView scroll = new ScrollView(inflater.getContext());
		text = new TextView(inflater.getContext());
		text.setPadding(16, 16, 16, 16);
		scroll.addView(text);
		map.setOnChange(new Runnable() {
			@Override
			public void run() {
				text.setText(map.describe());
			}
		});
		text.setText(map.describe());
		return scroll;
	}
}
