/*
 * A listener with one method for each outcome, so implementers handle a fix and the lack of one
 * separately.
 */
package com.valtenor.sdk;

import android.location.Location;

/**
 * Receives location fixes from BCLocationManager, and notice when no location can be had.
 */
interface LocationCallback {
    void onLocationChanged(Location location);

    void onLocationUnavailable();
}
