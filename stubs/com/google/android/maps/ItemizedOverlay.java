package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps add-on (v1) ItemizedOverlay: holds the items that populate() reads
 * from the subclass; nothing is drawn, so the default marker is not kept. OfferMap builds one but
 * never attaches it to a map.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> {

	private final List<Item> items = new ArrayList<Item>();

	/**
	 * Extends nothing here, whereas the add-on's ItemizedOverlay is an Overlay that a MapView can
	 * draw.
	 */
	public ItemizedOverlay(Drawable defaultMarker) {
	}

	/**
	 * Sets the bounds so that the marker's bottom centre is its point.
	 */
	protected static Drawable boundCenterBottom(Drawable balloon) {
		int width = balloon.getIntrinsicWidth();
		int height = balloon.getIntrinsicHeight();
		balloon.setBounds(-width / 2, -height, width - width / 2, 0);
		return balloon;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected boolean onTap(int index) {
		return false;
	}

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}
}
