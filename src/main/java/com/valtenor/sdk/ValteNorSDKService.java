/*
 * Static fields hold the running service's context and the current scanner, so other SDK code can
 * reach them without binding. onCreate sets the context and onDestroy clears both fields.
 * onStartCommand may run many times, but the beacon manager and the scanner start only when no
 * scanner exists. Scanner events come back through scannerListener: adverts go to the beacon
 * manager, and Bluetooth turning on restarts scanning.
 */
package com.valtenor.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The SDK's service, started by ValteNorSDK.startPurring/startPurringWithAppToken. It takes the
 * app token from EXTRA_APP_TOKEN, has it verified, starts the BLE scanner for the platform
 * (LollipopBleScanner from API 21, JellyBeanBleScanner before) and hands every advert to the
 * BCBeaconManager, which ranges the beacons and reports sites. Operations it is given run on the
 * SDK's operation thread.
 */
public class ValteNorSDKService extends Service implements ServiceInterface {

    /**
     * Receives Bluetooth state, adverts and scan windows from the scanners.
     */
    interface SdkServiceListener {
        void onBluetoothEnabled();

        void onBluetoothDisabled();

        void onBeaconScanned(BeaconScanResult result);

        void onScanStart(String scanID, long timestamp);

        void onScanStop(String scanID, long timestamp);
    }

    /**
     * These are static and volatile so that code outside the service sees the current values from
     * any thread. Both are null whenever the service is not running.
     */
    private static volatile Context serviceContext;
    private static volatile BaseBleScanner scanner;

    /**
     * The running service, or null while it is not running.
     */
    public static Context getServiceContext() {
        return serviceContext;
    }

    static BaseBleScanner getValteNorBLEScanner() {
        return scanner;
    }

    /**
     * The service's callbacks and the foreground/background notices are for visit tracking, which
     * nothing in the app runs: they do nothing.
     */
    static void registerValteNorSDKServiceCallback(String name, IValteNorSDKServiceCallback callback) {
    }

    public static void didEnterForeground() {
    }

    public static void didEnterBackground() {
    }

    private final SdkServiceListener scannerListener = new SdkServiceListener() {
        @Override
        public void onBluetoothEnabled() {
            // A scanner started while Bluetooth was off has not scanned yet.
            BaseBleScanner current = scanner;
            // The field was copied into a local first, so an onDestroy that clears it between the
            // check and the call cannot cause a null dereference.
            if (current != null) {
                current.startScanning();
            }
        }

        @Override
        public void onBluetoothDisabled() {
        }

        @Override
        public void onBeaconScanned(BeaconScanResult result) {
            // Each advert is passed on without filtering, and all ranging happens in the beacon
            // manager.
            SdkCore.SdkComponents.context.getBeaconManager().onBeaconScanned(result);
        }

        @Override
        public void onScanStart(String scanID, long timestamp) {
        }

        @Override
        public void onScanStop(String scanID, long timestamp) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        serviceContext = this;
    }

    /**
     * Each start takes the token from the intent, if any, and has it verified; the scanner and
     * the ranging are started once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SdkCore.SdkComponents components = SdkCore.SdkComponents.context;
        // A null intent, which the system delivers on a sticky restart, or an intent without the
        // extra keeps the current token.
        String appToken = intent != null ? intent.getStringExtra(ValteNorSDK.EXTRA_APP_TOKEN) : null;
        if (!BCAccountManagerUtils.isEmpty(appToken)) {
            ValteNorSDK.setAppToken(appToken);
            components.getApiHeaderStore().updateToken(appToken);
            components.getAppManager().verifyAppToken(this);
        }
        // This is set on every start, even when the scanner is already running.
        components.getSettings().setPurring(true);

        // Stops a second start from creating a second scanner. The beacon manager is started
        // first, so it is running before the first advert can arrive.
        if (scanner == null) {
            components.getBeaconManager().start(this);
            scanner = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new LollipopBleScanner(scannerListener) : new JellyBeanBleScanner(scannerListener);
            scanner.startScanning();
        }
        // START_STICKY asks the system to recreate the service if it is killed, and then to call
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clearing scanner lets the next onStartCommand build a new one.
        if (scanner != null) {
            scanner.stopScanning();
            scanner = null;
        }
        SdkCore.SdkComponents.context.getBeaconManager().stop();
        SdkCore.SdkComponents.context.getSettings().setPurring(false);
        // The context is cleared last, so it is still available while the stop calls above run.
        serviceContext = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A bundle naming the operation type, for the request code given.
     */
    @Override
    public Bundle createRequestBundle(int requestCode, BCOperation.BCOperationType operationType) {
        Bundle bundle = new Bundle();
        bundle.putInt("requestCode", requestCode);
        // The type is stored by enum name, so BCOperationType.valueOf can read it back. The
        // request code goes under the plain key "requestCode".
        bundle.putString(ValteNorSDK.EXTRA_OPERATION_TYPE, operationType.name());
        return bundle;
    }

    /**
     * Each operation type has its own code.
     */
    @Override
    public int getRequestCode(BCOperation.BCOperationType operationType) {
        // The code is the enum ordinal, so codes shift if enum constants are reordered or a new
        // one is added before others.
        return operationType.ordinal();
    }

    @Override
    public void submitOperation(BCOperation operation) {
        // The operation runs on the SDK's single operation thread, after any operation submitted
        // earlier.
        SdkCore.SdkComponents.context.submit(operation);
    }
}
