/*
 * BLE scanner built on BluetoothAdapter.startLeScan, with a duty cycle run on two background
 * threads. The queue thread repeats a cycle: scan for getSleepDelay() (3000 ms), stop, then wait
 * getScanDuration(), which depends on the base class mode. The restart thread checks every 100 ms
 * and, once onStateChanged has set restartRequested, replaces the queue thread so the new mode's
 * timing applies right away. Each scan gets a fresh session UUID, which is reported through
 * onScanStart and onScanStop and carried by every BeaconScanResult. startScanning and stopScanning
 * create and tear down both threads, guarded by the base class active flag.
 */
package com.valtenor.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.Date;
import java.util.UUID;

final class JellyBeanBleScanner extends BaseBleScanner {
    // thread running the scan queue
    static volatile Thread queueThread = null;
    private volatile Boolean restartRequested;
    boolean isRestartRequested() { synchronized (restartRequested) { return restartRequested; } }
    void setRestartRequested(boolean value) { synchronized (restartRequested) { restartRequested = value; } }

    // thread restarting the scan queue on request
    private static volatile Thread restartThread = null;
    // held while the queue thread is replaced and while stopScanning clears the flags
    private final Object restartLock = new Object();
    private volatile Boolean queueActive;
    boolean isQueueActive() { synchronized (queueActive) { return queueActive; } }
    void setQueueActive(boolean value) { synchronized (queueActive) { queueActive = value; } }
    boolean isRestartActive()
    {
        synchronized (restartActive) { return restartActive; }
    }
    private volatile Boolean restartActive;
    private void setRestartActive(boolean value) { synchronized (restartActive) { restartActive = value; } }

    // Repeatedly starts a scan, stops it after getSleepDelay() and waits getScanDuration() before the next one
    Runnable queueRunnable = new Runnable() {

        @Override
        public final void run() {
            // Each pass scans for 3000 ms and then waits. Mode 0 gives 3000 + 29400 = 32.4 s per
            // cycle, modes 1 and 2 give 3000 + 700 = 3.7 s, and modes 3 and 4 give 3000 + 9800 =
            // 12.8 s. Every interrupt clears queueActive and sets the interrupt flag again, so the
            // loop ends.
            while (isQueueActive() == true) {
                // Without location authorization, it waits 3000 ms and checks again without
                // scanning.
                if (LocationUtils.isAuthorized() == false) {
                    try {
                        Thread.sleep(getSleepDelay());
                    } catch (InterruptedException e) {
                        setQueueActive(false);
                        Thread.currentThread().interrupt();
                        break;
                    }
                    continue;
                }

                // If the adapter is missing or off, or the start is refused, it waits 3000 ms and
                // tries again without stopping any scan.
                if (beginLeScan() == false) {
                    try {
                        Thread.sleep(getSleepDelay());
                    } catch (InterruptedException e) {
                        setQueueActive(false);
                        Thread.currentThread().interrupt();
                        break;
                    }
                    continue;
                }

                try {
                    Thread.sleep(getSleepDelay());
                } catch (InterruptedException e) {
                    // An interrupt during the scan stops the scan before the thread exits, so the
                    // callback is not left registered.
                    endLeScan();
                    setQueueActive(false);
                    Thread.currentThread().interrupt();
                    break;
                }

                if (endLeScan() == false) {
                    try {
                        Thread.sleep(getSleepDelay());
                    } catch (InterruptedException e) {
                        setQueueActive(false);
                        Thread.currentThread().interrupt();
                        break;
                    }
                    continue;
                }

                // If authorization was lost during the scan, the idle wait is skipped. The next
                // pass then waits at the authorization check.
                if (LocationUtils.isAuthorized() == false)
                    continue;

                try {
                    Thread.sleep(getScanDuration());
                } catch (InterruptedException e) {
                    setQueueActive(false);
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    };

    // Restarts the queue thread whenever a restart was requested
    Runnable restartRunnable = new Runnable() {

        @Override
        public final void run() {
            while (isRestartActive() == true) {
                // Held while the queue thread is replaced, so stopScanning never sees it half done
                // and no new queue thread starts after a stop.
                synchronized (restartLock) {
                    // Both flags are checked again under the lock, so a stopScanning call that
                    // cleared restartActive while this thread slept prevents a new queue thread
                    // from starting.
                    if (isRestartActive() == true && isRestartRequested() == true) {
                        setQueueActive(false);

                        if (queueThread != null) {
                            queueThread.interrupt();
                            // Polls every 10 ms until the interrupted queue thread has left its
                            // loop, so the old thread is gone before the new one starts.
                            while (queueThread.isAlive()) {
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    Log.e("ValteNorBLEScannerJellyBean", "mScanScheduleRestartProcessor interrupted");
                                }
                            }
                            queueThread = null;
                        }

                        if (queueThread == null)
                        {
                            // queueActive is set before start because the loop checks it before
                            // its first scan.
                            setQueueActive(true);
                            queueThread = new Thread(queueRunnable, "ScanScheduleQueueProcessor");
                            queueThread.setPriority(Thread.MIN_PRIORITY);
                            queueThread.start();
                        }

                        setRestartRequested(false);
                    }
                }

                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    // stopScanning interrupts this thread after clearing restartActive, so the
                    // while check ends the loop.
                    setRestartRequested(false);
                    Thread.currentThread().interrupt();
                }
            }
        }
    };

    @Override
    protected final void onStateChanged() {
        // Only sets a flag. The restart thread picks it up within about 100 ms, so callers on the
        // main thread, such as the receivers and the handler, never wait for a thread to exit.
        setRestartRequested(true);
    }

    /**
     * Ble Scan Callback
     * This is called per LE Scan and passes each result to the service callback
     */
    @SuppressLint("NewApi")
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        public final void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (callback != null) {
                // Builds one result for each advertisement reported by startLeScan, with the
                // current scan's session UUID, the device address, the RSSI and the raw scan
                // record.
                BeaconScanResult result = new BeaconScanResult(getSessionUuid(), new Date(), device.getAddress(), rssi, scanRecord);
                callback.onBeaconScanned(result);
            }
        }
    };

    public JellyBeanBleScanner(ValteNorSDKService.SdkServiceListener callback) {
        super(callback);

        restartRequested = false;
        queueActive = false;
        restartActive = false;
    }

    @SuppressLint("NewApi")
    @Override
    public final void startScanning()
    {
        if (getActive() == false)
        {
            ValteNorSDKService.getServiceContext();

            // The adapter is set before registerReceivers because the Bluetooth state receiver
            // reads it.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            registerReceivers();

            if (queueThread == null)
            {
                setQueueActive(true);
                queueThread = new Thread(queueRunnable, "ScanScheduleQueueProcessor");
                queueThread.setPriority(Thread.MIN_PRIORITY);
                queueThread.start();
            }

            if (restartThread == null)
            {
                setRestartActive(true);
                restartThread = new Thread(restartRunnable, "ScanScheduleRestartProcessor");
                restartThread.setPriority(Thread.MIN_PRIORITY);
                restartThread.start();
            }

            setActive(true);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public final void stopScanning()
    {
        if (getActive() == true)
        {
            ValteNorSDKService.getServiceContext();
            unregisterReceivers();

            // Under restartLock, the restart thread cannot start a new queue thread between
            // clearing the flags and the interrupts.
            synchronized (restartLock) {
                setQueueActive(false);
                setRestartActive(false);
                setRestartRequested(false);

                if (queueThread != null) { queueThread.interrupt(); }
                if (restartThread != null) { restartThread.interrupt(); }
            }

            // Waits in 10 ms steps until both threads have exited, and only then clears the
            // fields, so a later startScanning creates new threads.
            while (queueThread.isAlive() || restartThread.isAlive())
            {
                try { Thread.sleep(10); }
                catch (InterruptedException e) { Log.e("ValteNorBLEScannerJellyBean", "stopScanning interrupted"); }
            }

            queueThread = null;
            restartThread = null;

            if (bluetoothAdapter != null)
            {
                // stopLeScan is called only while the adapter is on. Afterwards bluetoothAdapter
                // is cleared, so beginLeScan and endLeScan fail until startScanning sets it again.
                if (bluetoothAdapter.isEnabled())
                    bluetoothAdapter.stopLeScan(leScanCallback);

                bluetoothAdapter = null;
            }

            setActive(false);
        }
    }

    // same delay in every mode
    long getSleepDelay()
    {
        synchronized (state)
        {
            switch (state)
            {
                case 0:
                    break;
                case 1:
                case 2:
                    break;
                case 3:
                case 4:
                    break;
                default:
                    break;
            }
        }

        return 3000;
    }

    long getScanDuration()
    {
        synchronized (state)
        {
            switch (state)
            {
                // Mode 0 waits longest between scans, modes 1 and 2 shortest, and modes 3 and 4 in
                // between.
                case 0: return 29400;
                case 1:
                case 2: return 700;
                case 3:
                case 4: return 9800;
            }
        }

        // Any other mode value gets the same wait as mode 0.
        return 29400;
    }

    @SuppressLint("NewApi")
    boolean beginLeScan()
    {
        boolean swapSuccess = false;

        if ((bluetoothAdapter != null) && bluetoothAdapter.isEnabled()) {
            try {
                // A new session UUID is set before startLeScan, so every result from this scan
                // carries it. onScanStart is reported even if the start then fails.
                UUID sessionUuid = UUID.randomUUID();
                setSessionUuid(sessionUuid);

                if (callback != null)
                    callback.onScanStart(sessionUuid.toString(), new Date().getTime() );

                // When startLeScan returns false, stopLeScan clears the callback and the method
                // returns false, so the queue loop waits and tries again.
                if (!bluetoothAdapter.startLeScan(leScanCallback))
                    bluetoothAdapter.stopLeScan(leScanCallback);
                else
                    swapSuccess = true;

            } catch (Exception e) {
                Log.e("ValteNorBLEScannerJellyBean", "Could not start scanning: " + e.toString());
            }
        }

        return swapSuccess;
    }

    @SuppressLint("NewApi")
    boolean endLeScan()
    {
        boolean swapSuccess = false;

        if ((bluetoothAdapter != null) && bluetoothAdapter.isEnabled()) {
            try {
                // onScanStop reports the current scan's session UUID before the scan stops. The
                // method returns false when the adapter is missing or off, and the queue loop then
                // waits 3000 ms and starts the next scan without the idle wait.
                if (callback != null)
                    callback.onScanStop(getSessionUuid().toString(), new Date().getTime());

                bluetoothAdapter.stopLeScan(leScanCallback);
                swapSuccess = true;

            } catch (Exception e) {
                Log.e("ValteNorBLEScannerJellyBean", "Could not stop scanning: " + e.toString());
            }
        }

        return swapSuccess;
    }

}
