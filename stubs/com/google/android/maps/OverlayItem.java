package com.google.android.maps;

/**
 * Stand-in for the Google Maps add-on (v1) OverlayItem: a title and snippet. OfferMap's v1
 * overlay is never given items, so only the getters it reads are here.
 */
public class OverlayItem {

	protected String mTitle;
	protected String mSnippet;

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}
}
