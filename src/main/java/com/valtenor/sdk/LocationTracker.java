package com.valtenor.sdk;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known location.
 */
final class LocationTracker {

    /**
     * The passive provider's last fix, or null without a service context, without location
     * permission, or with no fix yet.
     */
    static Location getLastLocation() {
        Context context = ValteNorSDKService.getServiceContext();
        if (context == null || !LocationUtils.isAuthorized()) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null ? manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER) : null;
    }
}
