package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the modified zxing Android CaptureActivity that the scanner screens extend. The
 * subclass sets the content view and the fields viewfinderView, surfaceView, handler and
 * hasSurface in its onCreate. Each time the screen resumes the stand-in camera (CameraManager)
 * opens on the frame file named by the system property privonix.camera.frame, shows it on the
 * preview surface and decodes it once with zxing core. A code found finishes the screen with
 * RESULT_OK and the String extras "text" (the decoded text) and "format" (the BarcodeFormat
 * name); otherwise the screen stays open. Back finishes with RESULT_CANCELED and no data.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {

	private static final String TAG = "CaptureActivity";

	protected ViewfinderView viewfinderView;
	protected SurfaceView surfaceView;
	protected Handler handler;
	protected boolean hasSurface;
	private CameraManager cameraManager;

	public CameraManager getCameraManager() {
		return cameraManager;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		cameraManager = new CameraManager();
		handler = null;
		hasSurface = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		cameraManager.openDriver();
		if (surfaceView != null) {
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			if (hasSurface) {
				drawPreview(surfaceHolder);
			} else {
				surfaceHolder.addCallback(this);
			}
		}
		handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				decodeFrame();
			}
		});
	}

	@Override
	public void onPause() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		cameraManager.closeDriver();
		if (!hasSurface && surfaceView != null) {
			surfaceView.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			drawPreview(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/**
	 * Shows the camera frame on the preview surface, scaled to fill it.
	 */
	private void drawPreview(SurfaceHolder holder) {
		Bitmap frame = cameraManager.getFrame();
		if (frame == null) {
			return;
		}
		Canvas canvas = holder.lockCanvas();
		if (canvas != null) {
			canvas.drawBitmap(frame, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
			holder.unlockCanvasAndPost(canvas);
		}
	}

	private void decodeFrame() {
		Bitmap frame = cameraManager.getFrame();
		if (frame == null) {
			return;
		}
		int width = frame.getWidth();
		int height = frame.getHeight();
		int[] pixels = new int[width * height];
		frame.getPixels(pixels, 0, width, 0, 0, width, height);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			handleDecode(new MultiFormatReader().decode(bitmap, hints));
		} catch (NotFoundException e) {
			Log.i(TAG, "no code in the frame");
		}
	}

	private void handleDecode(Result rawResult) {
		Log.i(TAG, "decoded " + rawResult.getBarcodeFormat() + ": " + rawResult.getText());
		Intent intent = new Intent();
		intent.putExtra("text", rawResult.getText());
		intent.putExtra("format", rawResult.getBarcodeFormat().toString());
		setResult(RESULT_OK, intent);
		finish();
	}
}
