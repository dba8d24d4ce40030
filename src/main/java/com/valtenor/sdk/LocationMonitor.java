/*
 * A non-final class, so a subclass can supply a location by overriding getCurrentLocation.
 */
package com.valtenor.sdk;

import android.location.Location;

/**
 * Gives visits their location, for visit tracking, which nothing in the app runs: it has none.
 */
class LocationMonitor {

    Location getCurrentLocation() {
        return null;
    }
}
