/*
 * Keeps a scan mode from 0 to 4 that the scanners read when they time their scans, and changes it
 * on three inputs: acquire and release counts, screen on and off broadcasts, and a timer on the
 * main looper. setState arms a delayed cycleRunnable for modes 1 and 3 and calls applyState only
 * when the mode really changes. applyState stores the mode and calls the onStateChanged hook, but
 * not while the screen is off. Bluetooth adapter broadcasts are passed to the listener and, when
 * the adapter is on, also call onStateChanged.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * abstract class to handle shared state, toggling, and screen off logic between scanner implementations
 */
abstract class BaseBleScanner {
    // scan mode, one of 0 to 4
    protected volatile Integer state;
    protected final int getState() { synchronized (state) { return state; } }
    /**
     * A pending cycle is always removed first, so only the newest delay can fire; for example,
     * setState(1) followed by setState(4) within 19.6 s cancels the mode 1 re-evaluation. The
     * timer is re-armed even when value equals the current mode, which is how refreshState
     * restarts the 19.6 s window.
     */
    protected final void setState(int value) {
        handler.removeCallbacks(cycleRunnable);
        if (value == 1)
            handler.postDelayed(cycleRunnable, 19600L);
        else if (value == 3)
            handler.postDelayed(cycleRunnable, 39200L);
        // Setting the mode it already has skips applyState, so onStateChanged is not called and
        // the scanner is not restarted.
        if (getState() != value) {
            applyState(value);
        }
    }
    // re-evaluates mode 1 and falls back from mode 3 to mode 0 once their delay has passed
    private Runnable cycleRunnable = new Runnable() {
        @Override
        public final void run() {
            // Runs on the main looper once the delay has passed. If the mode changed in the
            // meantime to anything but 1 or 3, it does nothing.
            if (getState() == 1) {
                evaluateState();
            }
            else if (getState() == 3) {
                setState(0);
            }
        }
    };

    private volatile Boolean active;
    protected final boolean getActive() { synchronized (active) { return active; } }
    protected final void setActive(boolean value) { synchronized (active) { active = value; } }

    private volatile Boolean screenOff;
    private boolean getScreenOff() { synchronized (screenOff) { return screenOff; } }
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive (Context context, Intent intent) {
            // applyState(0) runs while screenOff is still false, so the drop to mode 0 takes
            // effect. After that, applyState ignores every change until the screen comes back on.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                applyState(0);
                synchronized (screenOff) { screenOff = true; }
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // The flag is cleared before setState(1), because applyState would otherwise
                // discard the change to mode 1.
                synchronized (screenOff) { screenOff = false; }
                setState(1);
            }
        }
    };

    private volatile UUID sessionUuid;
    protected final UUID getSessionUuid() { synchronized (sessionUuid) { return sessionUuid; } }
    protected final void setSessionUuid(UUID value) { synchronized (sessionUuid) { sessionUuid = value; } }

    private volatile Boolean enabled;
    public final boolean getEnabled() { synchronized (enabled) { return enabled; } }
    public final void setEnabled(boolean value) { synchronized (enabled) { enabled = value; } }

    protected BluetoothAdapter bluetoothAdapter;
    protected ValteNorSDKService.SdkServiceListener callback;
    private Context context;
    private Handler handler;

    /**
     * Notifies the callback of Bluetooth adapter state changes and reapplies the state once Bluetooth is enabled.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Decides from bluetoothAdapter.isEnabled() and not from the intent extras, so
            // bluetoothAdapter must be set before the receiver is registered.
            if (bluetoothAdapter.isEnabled()) {
                if (callback != null)
                    callback.onBluetoothEnabled();
                // The mode stays the same, but the hook lets the scanner restart now that the
                // adapter is on.
                onStateChanged();
            }
            else {
                if (callback != null)
                    callback.onBluetoothDisabled();
            }
        }
    };

    private volatile Integer refCount;
    private int getRefCount() { synchronized (refCount) { return refCount; } }
    private void setRefCount(int value) { synchronized (refCount) { refCount = value; } }

    /**
     * Starts in mode 1 without arming the cycle timer. The first setState or refreshState call
     * arms it.
     */
    public BaseBleScanner(ValteNorSDKService.SdkServiceListener callback) {
        this.callback = callback;
        state = 1;
        handler = new Handler(Looper.getMainLooper());
        active = false;
        screenOff = false;
        sessionUuid = UUID.randomUUID();
        enabled = true;
        refCount = 0;
        context = ValteNorSDKService.getServiceContext();
    }

    public final synchronized void acquire()
    {
        int newRefCount = getRefCount();
        setRefCount(newRefCount + 1);

        // newRefCount holds the count before the increment, so this is true only on the change
        // from 0 to 1. Later acquires only count, and a release at zero does nothing, which keeps
        // the count from going negative.
        if (newRefCount == 0 && getRefCount() > 0)
            refreshState();
    }

    public final synchronized void release()
    {
        int newRefCount = getRefCount();
        if (newRefCount > 0)
        {
            newRefCount--;
            setRefCount(newRefCount);

            if (getRefCount() == 0)
                refreshState();
        }
    }

    /**
     * In mode 1 this restarts the 19.6 s timer, so the new count is used when the timer fires. In
     * any other mode it re-evaluates at once; for example, enabled in mode 0 followed by acquire
     * gives mode 4.
     */
    public final void refreshState()
    {
        if (getState() == 1)
            setState(1);
        else
            evaluateState();
    }

    private void applyState(int value) {
        // While the screen is off, the new value is dropped, not queued. The screen-on broadcast
        // later forces mode 1.
        if (getScreenOff() == false) {
            synchronized (state) { state = value; }
            onStateChanged();
        }
    }

    private void evaluateState() {
        // The choice depends only on enabled and the count. Enabled with holders gives 4 and
        // enabled with none gives 0; disabled with holders gives 2 and disabled with none gives 3,
        // which falls back to 0 after 39.2 s.
        if (getEnabled()) {
            if (getRefCount() > 0)
                setState(4);
            else
                setState(0);
        }
        else {
            if (getRefCount() > 0)
                setState(2);
            else
                setState(3);
        }
    }

    protected final void registerReceivers() {
        // Unregistering first keeps a second call from registering each receiver twice.
        unregisterReceivers();
        context = ValteNorSDKService.getServiceContext();
        IntentFilter screenReceiverFilter = new IntentFilter();
        screenReceiverFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenReceiverFilter.addAction(Intent.ACTION_SCREEN_OFF);

        context.registerReceiver(screenReceiver, screenReceiverFilter);
        context.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    protected final void unregisterReceivers() {
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and catching it lets this run before any registration. Clearing context
        // makes a repeated call do nothing.
        if (context != null) {
            try {
                context.unregisterReceiver(screenReceiver);
            } catch (IllegalArgumentException e) {}

            try {
                context.unregisterReceiver(bluetoothStateReceiver);
            } catch (IllegalArgumentException e) {}

            context = null;
        }
    }

    protected abstract void onStateChanged();

    public abstract void startScanning();

    public abstract void stopScanning();
}
