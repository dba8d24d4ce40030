package com.google.zxing.client.android.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

/**
 * Stand-in for zxing's Android CameraManager: there is no camera. Opening it reads the frame from
 * the image file named by the system property privonix.camera.frame (none when the property is
 * unset or the file is not an image); the torch is only logged.
 */
public final class CameraManager {

	private static final String TAG = "CameraManager";
	private static final String FRAME_PROPERTY = "privonix.camera.frame";

	private Bitmap frame;

	public void openDriver() {
		String path = System.getProperty(FRAME_PROPERTY);
		frame = path == null ? null : BitmapFactory.decodeFile(path);
		Log.i(TAG, "camera opened, frame " + path + (frame == null ? " (none)" : ""));
	}

	public void closeDriver() {
		frame = null;
	}

	/**
	 * The current frame, or null when the camera shows nothing.
	 */
	public Bitmap getFrame() {
		return frame;
	}

	/**
	 * This stub only logs, while zxing's CameraManager.setTorch switches the camera flash into
	 * torch mode.
	 */
	public void setTorch(boolean newSetting) {
		Log.i(TAG, "torch " + (newSetting ? "on" : "off"));
	}
}
