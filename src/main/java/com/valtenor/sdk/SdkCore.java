/*
 * Builds the SDK's long-lived parts once, as fields of one static SdkComponents object, and hands
 * them out through getters. Submitted operations run one by one on a single background thread. API
 * requests take their URL from the settings and their headers from the header store. AppManager
 * records the outcome of the app-token check; its fields are written from the operation callbacks
 * and read from other threads, which is why they are volatile.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothAdapter;
import android.net.Uri;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's shared parts. SdkCore.SdkComponents.context is the one place they are held;
 * CacheManager.Holder leads here too.
 */
final class SdkCore {

    static final class SdkComponents {

        /**
         * Created once through class initialisation, so every part below exists from the first use
         * of SdkComponents. The fields are final and are never replaced; only their state changes.
         */
        static final SdkComponents context = new SdkComponents();

        private final SdkSettings settings = new SdkSettings();
        private final BeaconFetcher beaconFetcher = new BeaconFetcher();
        private final AppManager appManager = new AppManager();
        private final ApiHeaderStore apiHeaderStore = new ApiHeaderStore();
        private final CacheManager cacheManager = new CacheManager();
        private final BCBeaconManager beaconManager = new BCBeaconManager();
        /**
         * Runs operations one at a time, off the caller's thread.
         */
        private final ExecutorService operationExecutor = Executors.newSingleThreadExecutor();

        SdkSettings getSettings() {
            return settings;
        }

        BeaconFetcher getBeaconFetcher() {
            return beaconFetcher;
        }

        AppManager getAppManager() {
            return appManager;
        }

        ApiHeaderStore getApiHeaderStore() {
            return apiHeaderStore;
        }

        CacheManager getCacheManager() {
            return cacheManager;
        }

        BCBeaconManager getBeaconManager() {
            return beaconManager;
        }

        /**
         * The parts of visit tracking and of the management APIs, which nothing in the app runs:
         * there are none.
         */
        DeviceIdentity getDeviceIdentity() {
            return null;
        }

        VisitStore getVisitStore() {
            return null;
        }

        LocationMonitor getLocationProvider() {
            return null;
        }

        VisitUploader getVisitUploader() {
            return null;
        }

        BCAccountManager getAccountManager() {
            return null;
        }

        /**
         * Operations are queued in the order they are submitted and run one at a time, so no two
         * operations from this executor ever overlap. An exception thrown by execute ends only
         * that task, and the executor carries on with a new thread.
         */
        void submit(final BCOperation operation) {
            operationExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    operation.execute();
                }
            });
        }

        /**
         * A request for the API resource at path (relative to the base URL of
         * SdkSettings.getApiUrl), with the query parameters if any, carrying the shared headers.
         */
        HttpRequest createRequest(String path, Map<String, String> query) {
            // The base URL and the path are joined as plain text, and Uri.Builder then encodes the
            // query. For example, path "apps/verify" with the query {a=1} adds "?a=1" after the
            // joined text.
            Uri.Builder builder = Uri.parse(settings.getApiUrl() + path).buildUpon();
            // Parameters are added in the map's iteration order, and a null or empty map adds no
            // query at all.
            if (query != null) {
                for (Map.Entry<String, String> entry : query.entrySet()) {
                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
            }
            // The request from the header store carries the shared headers; only its url is filled
            // in here.
            HttpRequest request = apiHeaderStore.createRequest();
            request.url = builder.build().toString();
            return request;
        }
    }

    /**
     * Beacon data the SDK fetches for itself.
     */
    static final class BeaconFetcher {

        /**
         * Forgets the cached beacons, so they are loaded again for the new app token or account.
         */
        void reset() {
            // Reaches the cache through the shared components rather than CacheManager.Holder;
            // both lead to the same cache manager.
            SdkComponents.context.getCacheManager().getBeaconCache().clear();
        }

        boolean isBluetoothEnabled() {
            // A device with no Bluetooth adapter counts as disabled, the same as an adapter that
            // is switched off.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null && adapter.isEnabled();
        }

        /**
         * No beacon of this build awaits a fetch over its own connection, so there is no command.
         */
        BCBeaconCommand createFetchCommand() {
            return null;
        }
    }

    /**
     * The app the token was verified for, and the outcome of that check.
     */
    static final class AppManager {

        /**
         * Both fields are null until the first answer arrives. Volatile makes a value written by a
         * callback visible to readers on other threads.
         */
        private volatile ValteNorSDK.BCAppTokenVerificationStatus appTokenStatus;
        private volatile BCApp verifiedApp;

        ValteNorSDK.BCAppTokenVerificationStatus getAppTokenStatus() {
            return appTokenStatus;
        }

        BCApp getVerifiedApp() {
            return verifiedApp;
        }

        /**
         * Asks the beacon API for the app of the current token. A reply with the app makes the
         * token VERIFIED; a refusal (HTTP 401 or 403) makes it INVALID; other failures leave the
         * status as it was.
         */
        void verifyAppToken(ServiceInterface service) {
            // The operation is built and passed to dispatchCallbacks together with the listener
            // below. The two fields change only when those callbacks fire.
            BCGetOperation operation = new BCGetOperation();
            operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_VERIFY_APP_WITH_TOKEN);
            operation.setIdentifier("apps/verify");
            operation.dispatchCallbacks(service, new OperationListener() {
                @Override
                public void notifyComplete(Bundle bundle) {
                }

                @Override
                public void notifyFailure(BCOperation operation, BCError error) {
                    // A token that was verified earlier becomes INVALID on a later refusal, but
                    // verifiedApp keeps the app from before.
                    if (error.getCode() == 401 || error.getCode() == 403) {
                        appTokenStatus = ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID;
                    }
                }

                @Override
                public void notifyResult(BCOperation operation, Bundle bundle) {
                    // The app is written before the status. Because both fields are volatile, a
                    // reader that sees VERIFIED also sees this app.
                    verifiedApp = bundle.getParcelable(ValteNorSDK.EXTRA_APP);
                    appTokenStatus = ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED;
                }
            });
        }
    }
}
