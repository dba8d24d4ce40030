/*
 * A permission check that works before and while the service runs, using whichever context is
 * available.
 */
package com.valtenor.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Location permission check.
 */
final class LocationUtils {

    /**
     * True when the app holds fine or coarse location permission. False before the SDK has a
     * context.
     */
    static boolean isAuthorized() {
        // The running service's context is tried first, and the SDK's application context is the
        // fallback.
        Context context = ValteNorSDKService.getServiceContext();
        if (context == null) {
            context = ValteNorSDK.getApplicationContext();
        }
        if (context == null) {
            return false;
        }
        // Either permission is enough, so holding coarse location alone returns true.
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
               context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
