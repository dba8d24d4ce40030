/*
 * Runs Bluetooth LE scans through the API 21 scanner and reports each scan record, tagged with a
 * per-session UUID, to the service callback, framing sessions with start and stop calls. In
 * low-power states 0 and 4, a scheduler thread repeats a 3.2 s scan followed by a 32 s pause. In
 * other states, one scan runs continuously while a divide thread opens a new session every 5.5 to
 * 35 s. onStateChanged switches between these modes, and stopScanning ends the scan, open sessions
 * and both threads.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.util.Log;

import java.util.Date;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
final class LollipopBleScanner extends BaseBleScanner
{
	private BluetoothLeScanner bluetoothLeScanner;
	private Thread scanThread;
	private Thread divideThread;

	/**
	 * True while the low-power scheduler loop should continue; onStateChanged also reads it to
	 * tell that scanning is live.
	 */
	private Boolean running = false;

	/**
	 * Loop flag for DivideScanThread; stopScanning clears it.
	 */
	private Boolean dividing = true;

	/**
	 * False between a reported onScanStart and its onScanStop, so each open session is closed only
	 * once.
	 */
	boolean idle = true;

	Boolean isRunning() {
		synchronized (running) {
			return running;
		}
	}

	private void setRunning(boolean value) {
		synchronized (running) {
			running = value;
		}
	}

	boolean isDividing() {
		synchronized (dividing) {
			return dividing;
		}
	}

	private void setDividing(boolean value) {
		synchronized (dividing) {
			dividing = value;
		}
	}

	private ScanCallback scanCallback = new ScanResultCallback();

	public LollipopBleScanner(ValteNorSDKService.SdkServiceListener callback){super(callback);}

	@Override
	public final synchronized void startScanning()
	{
		// Does nothing if a scan or the background loop is already running, or if the adapter is
		// missing or switched off.
		if (getActive() || isRunning())
			return;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
			return;
		bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
		// Low-power states hand all scanning to the scheduler thread, which opens its own
		// sessions. Other states start one continuous scan now and, only if it started, report the
		// session and launch the divide thread.
		if(isLowPowerMode()) {
			setRunning(true);
			registerReceivers();
			scanThread = new BgModeSchedulerThread();
			scanThread.start();
		} else {
			setSessionUuid(UUID.randomUUID());
			if (startScan()) {
				if (callback != null) {
					callback.onScanStart(getSessionUuid().toString(), new Date().getTime());
					idle = false;
				}
				registerReceivers();
				setDividing(true);
				divideThread = new DivideScanThread();
				divideThread.start();
			}
		}
	}

	// starts a scan with the scan mode matching the current state
	boolean startScan() {
		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
			return false;
		}
		ScanSettings.Builder scanSettings = new ScanSettings.Builder();
		// States 0 and 4 scan at low power, 1 and 3 balanced, and any other state at low latency.
		switch (getState()) {
			case 0:
			case 4:
				scanSettings.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
				break;
			case 1:
			case 3:
				scanSettings.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
				break;
			default:
				scanSettings.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
		}
		if (bluetoothLeScanner != null) {
			try {
				// No filters are passed, so every advertisement reaches scanCallback. Active is
				// set only when the call returns; a thrown exception is logged and gives false.
				bluetoothLeScanner.startScan(null, scanSettings.build(), scanCallback);
				setActive(true);
				return true;
			} catch (Exception e) {
				Log.e("ValteNorBLEScannerLollipop", "could not start scanning, " + e.toString());
			}
		}
		return false;
	}

	@Override
	public final synchronized void stopScanning()
	{
		unregisterReceivers();
		stopScan();

		// Sends onScanStop only while a session is open.
		if (callback != null && !idle)
		{
			callback.onScanStop(getSessionUuid().toString(), new Date().getTime());
			idle = true;
		}

		// Clearing this flag ends the DivideScanThread loop at its next check, even if it is not
		// sleeping when interrupted. Clearing running keeps onStateChanged from restarting the
		// background loop after a stop.
		setDividing(false);
		setRunning(false);

		// The divide thread is interrupted only if still alive. The scheduler thread is
		// interrupted unconditionally, which ends it from either sleep.
		if (divideThread != null) {
			if (divideThread.isAlive())
				divideThread.interrupt();
			divideThread = null;
		}

		if (scanThread != null) {
			scanThread.interrupt();
			scanThread = null;
		}
	}

	private void stopScan()
	{
		try {
			if (bluetoothLeScanner != null)
				bluetoothLeScanner.stopScan(scanCallback);
		} catch (Exception e) {
			Log.e("ValteNorBLEScannerLollipop", "could not stop scanning, " + e.toString());
		}
		// Active is cleared even if the stop call failed, so getActive no longer blocks
		// startScanning.
		setActive(false);
	}

	final class BgModeSchedulerThread extends Thread
	{
		public BgModeSchedulerThread()
		{
			super("bgmodeschedulerThread");
			setPriority(Thread.MIN_PRIORITY);
		}

		public final void run()
		{
			// Each cycle opens a session, scans for 3.2 s, stops and reports, then pauses 32 s, a
			// duty of 3200/35200, about 9%. The loop ends once the state leaves low power, running
			// is cleared, or another scan is active at the top of a cycle.
			while (isLowPowerMode() && isRunning() && !getActive()) {
				setSessionUuid(UUID.randomUUID());
				if (callback != null)
					callback.onScanStart(getSessionUuid().toString(), new Date().getTime());
				idle = false;
				startScan();
				try {

					// If interrupted during the scan, the thread reports the session stopped and
					// clears active before ending.
					sleep(3200L);
				}catch (InterruptedException e){
					// interrupted while scanning
					if (callback != null)
						callback.onScanStop(getSessionUuid().toString(), new Date().getTime());
					idle = true;
					setActive(false);
					return;
				}
				stopScan();
				if (callback != null)
					callback.onScanStop(getSessionUuid().toString(), new Date().getTime());
				idle = true;
				try {

					// An interrupt during the pause ends the thread with no callback, since the
					// session was already closed.
					sleep(32000L);
				} catch (InterruptedException e){
					return;
				}
			}
		}
	}

	@Override
	protected final void onStateChanged() {
		// Acts only while a scan or the scheduler loop is live.
		if(getActive() || isRunning()) {
			if (isLowPowerMode()) {
				// stopScanning also clears running, so running is set again before the scheduler
				// restarts.
				stopScanning();
				setRunning(true);
				registerReceivers();
				scanThread = new BgModeSchedulerThread();
				scanThread.start();
			} else {
				// When leaving low power while the scheduler runs, the scheduler is stopped and a
				// divide thread is started unless one exists. Either way the scan is restarted so
				// startScan picks the new mode.
				if (isRunning()) {
					setRunning(false);
					if (scanThread != null) {
						scanThread.interrupt();
						scanThread = null;
					}
					setDividing(true);
					if (divideThread == null) {
						divideThread = new DivideScanThread();
						divideThread.start();
					}
				}
				stopScan();
				startScan();
			}
		}
	}


	private boolean isLowPowerMode() {
		return getState() == 0 || getState() == 4;
	}

	final class DivideScanThread extends Thread {
		public DivideScanThread() {
			super("ScanDivideThread");
			setPriority(Thread.MIN_PRIORITY);
		}

		public final void run() {
			while(isDividing()){
				long duration = 5500;
				// Session period: 35000 ms in states 0 and 4, 7500 ms in 1 and 3, and 5500 ms
				// otherwise.
				switch (LollipopBleScanner.this.getState()) {
					case 0:
					case 4:
						duration = 35000;
						break;

					case 1:
					case 3:
						duration = 7500;
						break;
					default:
				}

				// With a scan active, the open session is closed and a new one with a fresh UUID
				// is opened. The platform scan keeps running, so only the reporting is split.
				if (getActive()) {
					if (!idle){
						if (callback != null)
							callback.onScanStop(getSessionUuid().toString(), new Date().getTime());
						idle = true;
					}
					setSessionUuid(UUID.randomUUID());
					if (callback != null)
						callback.onScanStart(getSessionUuid().toString(), new Date().getTime());
					idle = false;
				}
				try {
					sleep(duration);
				} catch (InterruptedException e) {
					// An interrupt ends the loop.
					Log.e("ValteNorBLEScannerLollipop", e.toString() + "in ScanDivideThread.");
					break;
				}
			}
		}
	}


	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	final class ScanResultCallback extends ScanCallback {

		@Override
		public void onScanFailed(int errorCode) {
		}

		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			// Results without a scan record are dropped. Each kept result is forwarded with the
			// session UUID, the time of receipt, the device address, the RSSI and the raw record
			// bytes.
			if (result != null && result.getScanRecord()!=null) {
				if (callback != null)
					callback.onBeaconScanned(new BeaconScanResult(getSessionUuid(), new Date(), result.getDevice().getAddress(), result.getRssi(), result.getScanRecord().getBytes()));
			}
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			// Batched results go through the same single-result path one by one.
			for (ScanResult result : results) {
				onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
			}
		}
	}
}
