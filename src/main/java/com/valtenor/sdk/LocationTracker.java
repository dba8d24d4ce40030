/*
 * Gives static access to a last known location, with no instance and no Android context needed.
 */
package com.valtenor.sdk;

import android.location.Location;

/**
 * The device's last known location, for BCOperation.needsRefresh, which nothing in the app calls:
 * it compiles, and has none.
 */
final class LocationTracker {

    static Location getLastLocation() {
        return null;
    }
}
