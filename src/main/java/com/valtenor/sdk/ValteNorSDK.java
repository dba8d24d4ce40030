/*
 * Static entry point for host apps. It defines broadcast action names and the intent extra and
 * option keys, starts and stops the background service, stores the app token and credentials, and
 * reports overall status. Changing a token or credentials that are already set resets the beacon
 * fetcher's cache before the new values are stored. The context is held only weakly, so
 * stopPurring does nothing unless a start method ran earlier and the context is still reachable.
 * getStatus combines the purring setting, token verification, network, location and Bluetooth
 * checks.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.Map;

public class ValteNorSDK {

    @SuppressWarnings( "unused" )
    private static final String  TAG = "ValteNorSDK";
    @SuppressWarnings( "unused" )
    public static final boolean DBG = false;

    /**
     * Holds the context exactly as passed to a start method, so it does not keep it from being
     * garbage collected.
     */
    private static WeakReference<Context> mWeakApplicationContext;
    /**
     * Helper function to retrieve the application context
     *
     * @return application context
     */
    public static Context getApplicationContext() {
        // Returns null before any start call or once the referenced context has been collected.
        return mWeakApplicationContext != null ? mWeakApplicationContext.get() : null;
    }

    /**
     * Broadcast action names; senders and receivers match on the exact string.
     */
    public static final String ACTION_DID_ENTER_BACKGROUND = "com.valtenor.sdk.ACTION_DID_ENTER_BACKGROUND";

    public static final String ACTION_DID_CACHE_SITE = "com.valtenor.sdk.ACTION_DID_CACHE_SITE";

    public static final String ACTION_DID_REMOVE_CACHED_SITE = "com.valtenor.sdk.ACTION_DID_REMOVE_CACHED_SITE";

    public static final String ACTION_DID_START_VALTENOR_SDK_SERVICE = "com.valtenor.sdk.ACTION_DID_START_VALTENOR_SDK_SERVICE";

    /**
     * Key under which startPurringWithAppToken puts the token on the service intent.
     */
    public static final String EXTRA_APP_TOKEN = "ValteNorSDK_APP_TOKEN";

    public static final String EXTRA_SITE_ID = "ValteNorSDK_SITE_ID";

    public static final String EXTRA_STATUS = "ValteNorSDK_STATUS";

    public static final String EXTRA_ERROR = "ValteNorSDK_ERROR";

    public static final String EXTRA_SCAN_RECORD = "ValteNorSDK_SCAN_RECORD";

    public static final String EXTRA_RSSI = "ValteNorSDK_RSSI";

    public static final String EXTRA_DEVICE = "ValteNorSDK_DEVICE";

    /**
     * Unlike the other extras, this value has no "ValteNorSDK_" prefix. Senders and receivers
     * match on the exact string, so changing it breaks them.
     */
    public static final String EXTRA_BEACON_VERSION = "EXTRA_BEACON_VERSION";

    public static final String EXTRA_BEACON_FIRMWARE = "ValteNorSDK_BEACON_FIRMWARE";

    public static final String EXTRA_OPERATION_TYPE = "ValteNorSDK_OPERATION_TYPE";

    public static final String EXTRA_APP = "ValteNorSDK_APP";

    public static final String EXTRA_APPS = "ValteNorSDK_APPS";

    public static final String EXTRA_SITE = "ValteNorSDK_SITE";

    public static final String EXTRA_SITES = "ValteNorSDK_SITES";

    public static final String EXTRA_MICRO_LOCATION = "ValteNorSDK_MICRO_LOCATION";

    public static final String EXTRA_MICRO_LOCATIONS = "ValteNorSDK_MICRO_LOCATIONS";

    public static final String EXTRA_BEACON = "ValteNorSDK_BEACON";

    public static final String EXTRA_BEACONS = "ValteNorSDK_BEACONS";

    public static final String EXTRA_BEACON_REGION = "ValteNorSDK_BEACON_REGION";

    public static final String EXTRA_BEACON_REGIONS = "ValteNorSDK_BEACON_REGIONS";

    public static final String EXTRA_EVENT = "ValteNorSDK_EVENT";

    public static final String EXTRA_EVENTS = "ValteNorSDK_EVENTS";

    public static final String EXTRA_CATEGORIES = "ValteNorSDK_CATEGORIES";

    public static final String EXTRA_CATEGORY = "ValteNorSDK_CATEGORY";

    public static final String EXTRA_JSON_DATA = "ValteNorSDK_JSON_DATA";

    public static final String EXTRA_PLATFORM_TYPES = "ValteNorSDK_PLATFORM_TYPES";

    public static final String EXTRA_SITE_ACCESS_TYPES = "ValteNorSDK_SITE_ACCESS_TYPES";

    public static final String EXTRA_MARKERS = "ValteNorSDK_MARKERS";

    public static final String EXTRA_BEACON_LOUDNESSES = "ValteNorSDK_BEACON_LOUDNESSES";

    public static final String EXTRA_BEACON_MODES = "ValteNorSDK_BEACON_MODES";

    public static final String EXTRA_PERSON = "ValteNorSDK_PERSON";

    public static final String EXTRA_TEAM = "ValteNorSDK_TEAM";

    public static final String EXTRA_TEAMMATES = "ValteNorSDK_TEAMMATES";

    public static final String EXTRA_TEAM_INVITE = "ValteNorSDK_TEAM_INVITE";

    public static final String EXTRA_TEAMS = "ValteNorSDK_TEAMS";

    public static final String EXTRA_TEAM_INVITES = "ValteNorSDK_TEAM_INVITES";

    public static final String EXTRA_BEACON_VISIT = "ValteNorSDK_BEACON_VISIT";

    public static final String EXTRA_BEACON_VISITS = "ValteNorSDK_BEACON_VISITS";

    public static final String EXTRA_TARGET_SPEEDS = "ValteNorSDK_TARGET_SPEEDS";

    public static final String EXTRA_UUID = "ValteNorSDK_UUID";

    public static final String EXTRA_ALERTS = "ValteNorSDK_ALERTS";

    public static final String EXTRA_APP_INSIGHTS = "ValteNorSDK_APP_INSIGHTS";

    public static final String EXTRA_SITE_INSIGHTS = "ValteNorSDK_SITE_INSIGHTS";

    public static final String EXTRA_BEACON_INSIGHTS = "ValteNorSDK_BEACON_INSIGHTS";

    public static final String EXTRA_CATEGORY_INSIGHTS = "ValteNorSDK_CATEGORY_INSIGHTS";

    public static final String EXTRA_TEAM_INSIGHTS = "ValteNorSDK_TEAM_INSIGHTS";

    /**
     * Keys for the map given to setOptions. Each value equals the constant's own name.
     */
    public static final String BC_OPTION_USE_LOCAL_STORAGE = "BC_OPTION_USE_LOCAL_STORAGE";

    public static final String BC_OPTION_USE_STAGE_API = "BC_OPTION_USE_STAGE_API";

    public static final String BC_OPTION_DISCOVER_BEACONS_NEARBY = "BC_OPTION_DISCOVER_BEACONS_NEARBY";

    public static final String BC_OPTION_BEACON_VISIT_TRACKING_ENABLED = "BC_OPTION_BEACON_VISIT_TRACKING_ENABLED";

    public static final String BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP = "BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP";

    public static final String BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP = "BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP";

    public static final String BC_OPTION_CROWD_SOURCE_BEACON_UPDATES = "BC_OPTION_CROWD_SOURCE_BEACON_UPDATES";

    public static final String BC_OPTION_USE_ENERGY_SAVER_SCAN_STRATEGY = "BC_OPTION_USE_ENERGY_SAVER_SCAN_STRATEGY";

    public static final String BC_OPTION_CACHE_ALL_BEACONS_FOR_APP = "BC_OPTION_CACHE_ALL_BEACONS_FOR_APP";

    public static final String BC_OPTION_USE_RSSI_SMOOTHING = "BC_OPTION_USE_RSSI_SMOOTHING";

    /**
     * Values travel as strings because setOptions takes a Map of String to String.
     */
    public static final String BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS = "BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS";

    public static void setOptions( Map<String, String> options ) {
        SdkCore.SdkComponents.context.getSettings().setOptions( options );
    }

    public static void setAppToken( String appToken ) {
        SdkSettings settings = SdkCore.SdkComponents.context.getSettings();

        // Resets only when a token is already stored and differs from the new one. Stored "a" with
        // new "b" resets, new "a" does not, and nothing stored (isEmpty) never resets. A null new
        // token with a stored one also resets, because equals(null) is false.
        boolean resetCache = !BCAccountManagerUtils.isEmpty( settings.getAppToken() ) && !settings.getAppToken().equals( appToken );

        if ( resetCache ) {
            SdkCore.SdkComponents.context.getBeaconFetcher().reset();
        }

        // Stored in every case, after any reset, so the fetcher never runs against the new token
        // with the old cache.
        settings.setAppToken( appToken );
    }

    public static void setCredentialsWithUserName( String userName, String password ) {
        SdkSettings settings = SdkCore.SdkComponents.context.getSettings();

        // Both the stored user name and the stored password must be non-empty and differ from the
        // new ones. Changing only the password under the same user name leaves the cache in place.
        boolean resetCache = !BCAccountManagerUtils.isEmpty( settings.getUserName() ) && !settings.getUserName().equals( userName );
        resetCache = resetCache && !BCAccountManagerUtils.isEmpty( settings.getPassword() ) && !settings.getPassword().equals( password );

        if ( resetCache ) {
            SdkCore.SdkComponents.context.getBeaconFetcher().reset();
        }

        // Credentials are stored whether or not the cache was reset.
        settings.setCredentials( userName, password );
    }

    public static void startPurring( Context context ) {
        // Set before startService so stopPurring can later build the stop intent from the same
        // context.
        mWeakApplicationContext = new WeakReference<>( context );
        Intent intent = new Intent( context, ValteNorSDKService.class );
        context.startService( intent );
    }

    public static void startPurringWithAppToken( Context context, String appToken ) {
        mWeakApplicationContext = new WeakReference<>( context );
        Intent intent = new Intent( context, ValteNorSDKService.class );
        // Same as startPurring except the token rides along on the intent under EXTRA_APP_TOKEN.
        intent.putExtra( EXTRA_APP_TOKEN, appToken );

        context.startService( intent );
    }

    public static void stopPurring() {
        // Returns silently when no start method ran or the context has been collected, so the
        // service is not stopped.
        if ( mWeakApplicationContext == null ) {
            return;
        }

        Context context = mWeakApplicationContext.get();
        if ( context == null ) {
            return;
        }

        Intent intent = new Intent( context, ValteNorSDKService.class );
        context.stopService( intent );
    }

    public static void didEnterForeground() {
        // Forwarded only while ValteNorSDKService.getServiceContext() is non-null; otherwise the
        // call has no effect.
        if ( ValteNorSDKService.getServiceContext() != null ) {
            ValteNorSDKService.didEnterForeground();
        }
    }

    public static void didEnterBackground() {
        // Same guard as didEnterForeground.
        if ( ValteNorSDKService.getServiceContext() != null ) {
            ValteNorSDKService.didEnterBackground();
        }
    }

    public static BCStatus getStatus() {
        // The purring setting decides NEVER_PURRED before any other check runs.
        if ( !SdkCore.SdkComponents.context.getSettings().isPurring() ) {
            return BCStatus.BC_STATUS_NEVER_PURRED;
        }

        BCAppTokenVerificationStatus appTokenVerificationStatus = getAppTokenVerificationStatus();
        // NOT_PROVIDED and INVALID tokens always give PURRING_WITH_ERRORS. For example, a verified
        // token with network and location but Bluetooth off also gives PURRING_WITH_ERRORS.
        if ( ( appTokenVerificationStatus == BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED ||
               appTokenVerificationStatus == BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED ) &&
             isNetworkReachable() &&
             isLocationAuthorized() &&
             isBluetoothEnabled() ) {
            return BCStatus.BC_STATUS_PURRING;
        }

        return BCStatus.BC_STATUS_PURRING_WITH_ERRORS;
    }

    public static BCAppTokenVerificationStatus getAppTokenVerificationStatus() {
        // An empty stored token is reported as NOT_PROVIDED without asking the app manager.
        if ( BCAccountManagerUtils.isEmpty( SdkCore.SdkComponents.context.getSettings().getAppToken() ) ) {
            return BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_PROVIDED;
        }

        if ( SdkCore.SdkComponents.context.getAppManager().getAppTokenStatus() == null ) {
            // A null status from the app manager is treated as NOT_VERIFIED, which getStatus still
            // counts as purring.
            return BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED;
        }

        return SdkCore.SdkComponents.context.getAppManager().getAppTokenStatus();
    }

    /**
     * Checks whether or not the network is reachable.
     *
     * @return true if the network is reachable
     */
    public static boolean isNetworkReachable() {
        // Returns false without checking the network when not purring or when there is no service
        // context.
        if ( SdkCore.SdkComponents.context.getSettings().isPurring() && ValteNorSDKService.getServiceContext() != null ) {
            return BCAccountManagerUtils.isNetworkAvailable( ValteNorSDKService.getServiceContext() );
        }

        return false;
    }

    public static boolean isLocationAuthorized() {
        // Unlike the network and Bluetooth checks, this does not depend on the purring setting.
        return LocationUtils.isAuthorized();
    }

    public static boolean isBluetoothEnabled() {
        // Short-circuits to false when not purring, so the fetcher is not asked.
        return SdkCore.SdkComponents.context.getSettings().isPurring() && SdkCore.SdkComponents.context.getBeaconFetcher().isBluetoothEnabled();
    }

    public static BCApp getCurrentApp() {
        return SdkCore.SdkComponents.context.getAppManager().getVerifiedApp();
    }

    /**
     * Results of getStatus, which checks them in this order: never purred, purring, or purring
     * with errors.
     */
    public enum BCStatus {
        BC_STATUS_NEVER_PURRED,
        BC_STATUS_PURRING,
        BC_STATUS_PURRING_WITH_ERRORS
    }

    public enum BCAppTokenVerificationStatus {
        BC_APP_TOKEN_VERIFICATION_STATUS_NOT_PROVIDED,
        BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED,
        BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED,
        /**
         * getAppTokenVerificationStatus returns this only when the app manager reports it; none of
         * the method's own checks produce it.
         */
        BC_APP_TOKEN_VERIFICATION_STATUS_INVALID
    }
}
