/*
 * Exercises LollipopBleScanner once it has reached its low power loop. Before that, scan and
 * location permissions are granted, the Bluetooth LE feature is present, the adapter is on and
 * ValteNorSDKService is created. One case checks that stop and release leave no screen-on receiver
 * registered. The other starts the scanner again during the pause between scans and expects
 * exactly one thread named bgmodeschedulerThread. The @After stops the scanner and destroys the
 * service, so no loop runs on into the next test.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LollipopBleScannerTest {

	private ServiceController<ValteNorSDKService> service;
	private LollipopBleScanner scanner;

	/** Stopped in the low power loop, the scanner starts nothing again when its state changes next. */
	@Test
	public void staysStoppedAfterAStopInLowPower() {
		startInLowPower();
		scanner.stopScanning();
		scanner.release();
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).size());
	}

	/** Started again while the low power loop pauses between scans, the scanner keeps its one loop. */
	@Test
	public void keepsOneLoopWhenStartedAgainInLowPower() throws Exception {
		startInLowPower();
		// Real time, not looper time, so the loop thread is between scans when startScanning comes
		// again.
		Thread.sleep(3500);
		scanner.startScanning();
		int loops = 0;
		// A second loop would show as a second live thread with this name.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			loops += thread.getName().equals("bgmodeschedulerThread") ? 1 : 0;
		}
		assertEquals(1, loops);
	}

	@After
	public void stop() {
		scanner.stopScanning();
		service.destroy();
	}

	/** Starts a scanner with Bluetooth on and takes it to the low power loop (state 4). */
	private void startInLowPower() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		service = Robolectric.buildService(ValteNorSDKService.class).create();
		scanner = new LollipopBleScanner(null);
		scanner.startScanning();
		scanner.acquire();
		// Advances the main looper by 20 seconds of virtual time, so the posted steps that reach
		// the low power loop run before the test goes on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
	}
}
