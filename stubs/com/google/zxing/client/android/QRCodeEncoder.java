package com.google.zxing.client.android;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the modified zxing Android QRCodeEncoder: draws the contents in the given format
 * and size with zxing core's MultiFormatWriter, black on white. encodeAsBitmap returns null when
 * the contents cannot be drawn in that format or size.
 */
public final class QRCodeEncoder {

	private final String contents;
	private final BarcodeFormat format;
	private final int width;
	private final int height;

	public QRCodeEncoder(String contents, BarcodeFormat format, int width, int height) {
		this.contents = contents;
		this.format = format;
		this.width = width;
		this.height = height;
	}

	public Bitmap encodeAsBitmap() {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		BitMatrix matrix;
		try {
			matrix = new MultiFormatWriter().encode(contents, format, width, height, hints);
		} catch (WriterException e) {
			// zxing's encodeAsBitmap passes a WriterException on to its caller, but this stub
			// returns null for it instead.
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
		int matrixWidth = matrix.getWidth();
		int matrixHeight = matrix.getHeight();
		int[] pixels = new int[matrixWidth * matrixHeight];
		for (int y = 0; y < matrixHeight; y++) {
			int offset = y * matrixWidth;
			for (int x = 0; x < matrixWidth; x++) {
				pixels[offset + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
		return bitmap;
	}
}
