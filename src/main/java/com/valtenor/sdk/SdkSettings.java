/*
 * Holds the settings that callers set and read from any thread. Single values are volatile fields,
 * and the options map is guarded by the object's lock. The API URL is not stored here; it is
 * looked up from the current context on every request.
 */
package com.valtenor.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's settings for this process: the app token or credentials, the options given through
 * ValteNorSDK.setOptions, and whether the service is purring. Kept in memory only.
 */
final class SdkSettings {

    /**
     * A plain HashMap that is only touched inside the synchronized methods.
     */
    private final Map<String, String> options = new HashMap<String, String>();
    private volatile String appToken;
    private volatile String userName;
    private volatile String password;
    private volatile boolean purring;

    /**
     * Given options replace those of the same name; others stay.
     */
    public synchronized void setOptions(Map<String, String> newOptions) {
        // Null is ignored. Keys can be overwritten but never removed, so an option can be changed
        // only by setting a new value for it.
        if (newOptions != null) {
            options.putAll(newOptions);
        }
    }

    private synchronized String getOption(String name) {
        return options.get(name);
    }

    public String getAppToken() {
        return appToken;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public void setCredentials(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public boolean isPurring() {
        return purring;
    }

    void setPurring(boolean purring) {
        this.purring = purring;
    }

    /**
     * Fetching beacon data over the beacons' own connection is on only with
     * BC_OPTION_CROWD_SOURCE_BEACON_UPDATES set to "true".
     */
    public boolean isRemoteFetchEnabled() {
        // A missing option gives null. parseBoolean reads null, and any text other than "true" in
        // any letter case, as false.
        return Boolean.parseBoolean(getOption(ValteNorSDK.BC_OPTION_CROWD_SOURCE_BEACON_UPDATES));
    }

    /**
     * The beacon API's base URL, ending in "/": the host app's string resource valtenor_api_url.
     * Null before the SDK has a context or when the app has no such resource.
     */
    String getApiUrl() {
        // Uses the same context fallback as the location permission check. getIdentifier returns 0
        // when the resource is absent, which gives null here.
        Context context = ValteNorSDKService.getServiceContext();
        if (context == null) {
            context = ValteNorSDK.getApplicationContext();
        }
        if (context == null) {
            return null;
        }
        int id = context.getResources().getIdentifier("valtenor_api_url", "string", context.getPackageName());
        return id != 0 ? context.getString(id) : null;
    }
}
