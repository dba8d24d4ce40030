package com.valtenor.sdk;

import android.location.Location;

/**
 * Tells the scanners whether location may be used (BLE scans need it) and gives visits their
 * location.
 */
class LocationMonitor {

    static boolean isAvailable() {
        return LocationUtils.isAuthorized();
    }

    Location getCurrentLocation() {
        return LocationTracker.getLastLocation();
    }
}
