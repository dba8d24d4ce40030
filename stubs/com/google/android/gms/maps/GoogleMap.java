package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services maps' GoogleMap: no tiles are drawn. It keeps the markers placed,
 * the camera target and the "my location" setting, and SupportMapFragment lists them as text.
 */
public final class GoogleMap {

	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private CameraUpdate camera;
	private boolean myLocationEnabled;
	private Runnable onChange;

	GoogleMap() {
	}

	/**
	 * Returns nothing, whereas Play services' addMarker returns the Marker it placed.
	 */
	public void addMarker(MarkerOptions options) {
		markers.add(options);
		changed();
	}

	public void moveCamera(CameraUpdate update) {
		camera = update;
		changed();
	}

	/**
	 * Needs no location permission here, whereas Play services throws SecurityException without
	 * one.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		changed();
	}

	void setOnChange(Runnable onChange) {
		this.onChange = onChange;
	}

	private void changed() {
		if (onChange != null) {
			onChange.run();
		}
	}

	/**
	 * What the map shows: the camera line, the my-location line, then each marker's title and
	 * snippet.
	 */
	String describe() {
		StringBuilder text = new StringBuilder();
		if (camera != null) {
			text.append("Camera: ").append(camera.target).append(" zoom ").append(camera.zoom).append('\n');
		}
		text.append("My location: ").append(myLocationEnabled ? "on" : "off").append('\n');
		for (MarkerOptions marker : markers) {
			text.append('\n').append(marker.getTitle()).append('\n').append(marker.getSnippet()).append('\n');
		}
		return text.toString();
	}
}
