/*
 * Keeps the device's latest location and reports it, or its loss, to a LocationCallback. start()
 * gets the platform LocationManager, registers listeners on whichever network and GPS providers
 * are enabled, and connects a Google Play API client. Once onConnected runs, fused updates flow
 * through fusedListener into lastLocation and on to the callback. A suspension or failure sets a
 * flag that the next onConnected turns into one onLocationUnavailable call. stop() undoes start()
 * and nulls the manager and client, so calls that read them belong between start() and stop().
 */
package com.valtenor.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Tracks the device location through Google Play location services and the platform location providers
 */

final class BCLocationManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * One lock per field: these guard only the apiClient and locationManager getters and setters,
     * which start(), stop() and the listener callbacks use.
     */
    private final Object apiClientLock = new Object();
    private final Object locationManagerLock = new Object();
    private LocationCallback callback;
    private GoogleApiClient apiClient;
    private LocationManager locationManager;
    private Location lastLocation;
    /**
     * Set to true by onConnectionSuspended or onConnectionFailed, and read and reset by
     * onConnected.
     */
    private Boolean connectionFailed;
    /**
     * Built in start() before connect() and passed to the fused API in onConnected, so onConnected
     * relies on start() having run.
     */
    private LocationRequest locationRequest;

    private Boolean isConnectionFailed() {
        synchronized (connectionFailed){
            return this.connectionFailed;
        }
    }

    private void setConnectionFailed(Boolean connectionFailed) {
        synchronized (this.connectionFailed) {
            this.connectionFailed = connectionFailed;
        }
    }

    public enum BCAuthorizationStatus {
        AUTHORIZED,
        NOT_DETERMINED
    }

    public final void setDistanceFilter(double distanceFilter) {
    }

    /**
     * Not null after construction, because the constructor sets a placeholder and the listeners
     * replace it only with non-null fixes.
     */
    public final Location getLastLocation() {
        synchronized (lastLocation) {
            return this.lastLocation;
        }
    }

    public BCLocationManager(LocationCallback callback) {
        this.connectionFailed = false;
        this.callback = callback;
        // Starts as a placeholder Location with no real fix, so getLastLocation has a value before
        // any update arrives; the check below only swaps in a GPS-provider placeholder.
        this.lastLocation  = new Location(LocationManager.NETWORK_PROVIDER);
        if (lastLocation.getLatitude() == 0 && lastLocation.getLongitude() == 0)
            lastLocation  = new Location(LocationManager.GPS_PROVIDER);
    }

    /**
     * Gets the fused updates registered in onConnected. A non-null fix replaces lastLocation and
     * is then passed to the callback; null updates are dropped.
     */
    private LocationListener fusedListener = new LocationListener() {
        @Override
        public final void onLocationChanged(Location location) {
            if (location != null) {
                synchronized (lastLocation) {
                    lastLocation = location;
                }
                callback.onLocationChanged(location);
            }
        }
    };

    /**
     * The onLocationChanged body is empty, so this listener never changes lastLocation; only
     * provider enable and disable events do anything.
     */
    private android.location.LocationListener gpsListener = new android.location.LocationListener() {
        @Override
        public final void onLocationChanged(Location location) {}
        @Override
        public final void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override
        public final void onProviderEnabled(String provider) {
            if (getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // The Integer.MAX_VALUE arguments are the minimum time in milliseconds (about 24.8
                // days) and the minimum distance in metres between platform updates.
                getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, Integer.MAX_VALUE, Integer.MAX_VALUE, networkListener);
            }
            // Called whether or not GPS is enabled, so every provider enable or disable seen here
            // reports the location as unavailable.
            callback.onLocationUnavailable();
        }
        @Override
        public final void onProviderDisabled(String provider) {
            if (getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, Integer.MAX_VALUE, Integer.MAX_VALUE, networkListener);
            }
            callback.onLocationUnavailable();
        }
    };

    /**
     * Like gpsListener, this only reacts to provider state; it re-requests network-provider
     * updates when the network provider is enabled.
     */
    private android.location.LocationListener networkListener = new android.location.LocationListener() {
        @Override
        public final void onLocationChanged(Location location) {}

        @Override
        public final void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public final void onProviderEnabled(String provider) {
            // Enabling re-registers without notifying the callback, while disabling also reports
            // onLocationUnavailable.
            if (getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                getLocationManager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, Integer.MAX_VALUE, Integer.MAX_VALUE, gpsListener);
            }
        }

        @Override
        public final void onProviderDisabled(String provider) {
            if (getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                getLocationManager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, Integer.MAX_VALUE, Integer.MAX_VALUE, gpsListener);
            }
            callback.onLocationUnavailable();
        }
    };

    private GoogleApiClient getApiClient() {
        synchronized (apiClientLock) {
            return apiClient;
        }
    }

    private void setApiClient(GoogleApiClient apiClient) {
        synchronized (apiClientLock) {
            this.apiClient = apiClient;
        }
    }

    private LocationManager getLocationManager() {
        synchronized (locationManagerLock) {
            return locationManager;
        }
    }

    private void setLocationManager(LocationManager locationManager) {
        synchronized (locationManagerLock) {
            this.locationManager = locationManager;
        }
    }

    /**
     * Reports whether a network or GPS location provider is enabled
     */

    public final BCAuthorizationStatus getAuthorizationStatus() {
        // Returns NOT_DETERMINED only when both network and GPS are off; one enabled provider is
        // enough for AUTHORIZED. This reads the location manager, so start() must have run first.
        if (!getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return BCAuthorizationStatus.NOT_DETERMINED;
        } else {
            return BCAuthorizationStatus.AUTHORIZED;
        }
    }

    /**
     * Returns true only if a service context exists, start() has set the manager, fine-location
     * permission is granted to this package, and network or GPS is enabled. Otherwise it returns
     * false, including after stop().
     */
    public final boolean isLocationAvailable() {
        if (ValteNorSDKService.getServiceContext() != null) {
            PackageManager pm = ValteNorSDKService.getServiceContext().getPackageManager();
            String packageName = ValteNorSDKService.getServiceContext().getPackageName();
            return (getLocationManager() != null &&
                    pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED &&
                    (getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                    getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER)));
        }
        return false;
    }

    /**
     * Registers the platform location listeners and connects to Google Play location services
     */

    public final void start(Context context) {
        // The manager is set first because each provider check below reads it through
        // getLocationManager().
        setLocationManager((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        if(getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
            getLocationManager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, Integer.MAX_VALUE, Integer.MAX_VALUE, gpsListener);
        }
        if (getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, Integer.MAX_VALUE, Integer.MAX_VALUE, networkListener);
        }
        // Registering this object makes onConnected, onConnectionSuspended and onConnectionFailed
        // the client's connection callbacks.
        setApiClient(new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build());
        // The request must exist before connect(), since onConnected hands it to
        // requestLocationUpdates.
        locationRequest = new LocationRequest();
        // 5 * 60 * 1000 = 300000 ms. With the same fastest interval, fused updates come at most
        // once every five minutes.
        locationRequest.setInterval(5 * 60 * 1000);
        locationRequest.setFastestInterval(5 * 60 * 1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // The device must also move at least 1000 metres before an update is delivered.
        locationRequest.setSmallestDisplacement(1000);
        getApiClient().connect();
    }

    /**
     * Removes the fused location updates and the provider listeners, disconnects the API client
     * and releases the location manager and API client
     */

    public final void stop() {
        // Must follow start(). The API client is still needed here, so it is cleared only after
        // the updates are removed; there are fused updates to remove only once it is connected.
        if (getApiClient().isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(getApiClient(), fusedListener);
        getApiClient().disconnect();
        // Both platform listeners are removed before the manager is cleared, because removal goes
        // through the manager.
        getLocationManager().removeUpdates(gpsListener);
        getLocationManager().removeUpdates(networkListener);
        // Once these are null, isLocationAvailable returns false and a new start() is needed
        // before the manager or client is used again.
        setLocationManager(null);
        setApiClient(null);
    }

    @Override
    public final void onConnected(Bundle bundle) {
        // Fused updates start only here, after the client connects, and use the request built in
        // start().
        LocationServices.FusedLocationApi.requestLocationUpdates(getApiClient(), locationRequest, fusedListener);
        // The fused provider's cached fix is reported at once, so the callback need not wait up to
        // five minutes for the first update. A null result is skipped.
        Location loc = LocationServices.FusedLocationApi.getLastLocation(getApiClient());
        if (loc != null) {
            synchronized (lastLocation) {
                lastLocation = loc;
            }
            callback.onLocationChanged(loc);
        }
        // A failure or suspension before this connection is reported once, then the flag is
        // cleared so later connections don't report it again.
        if (isConnectionFailed()) {
            callback.onLocationUnavailable();
            setConnectionFailed(false);
        }
    }

    @Override
    public final void onConnectionSuspended(int i) {
        // Only records the suspension; the callback hears of it at the next onConnected.
        setConnectionFailed(true);
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        setConnectionFailed(true);
    }
}
