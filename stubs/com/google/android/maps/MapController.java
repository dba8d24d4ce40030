package com.google.android.maps;

/**
 * Stand-in for the Google Maps add-on (v1) MapController: OfferMap only declares a field of this
 * type and never assigns it.
 */
public class MapController {
}
