/*
 * Renders a barcode bitmap across the top of the view, with the content text centred in a 50dp
 * band beneath it. onSizeChanged records the view size that onDraw later reads. Every onDraw call
 * re-encodes the bitmap through QRCodeEncoder.
 */
package com.google.zxing.client.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.google.zxing.BarcodeFormat;

public class BarcodeView extends View {

	private int viewWidth;
	private int viewHeight;
	private String content;
	private BarcodeFormat format;
	private Bitmap bitmap = null;
	
	public BarcodeView(Context context, String _content, BarcodeFormat _format) {
		super(context);
		
		this.content = _content;
		this.format = _format;
	}
	
	@Override
	protected void onSizeChanged (int xNew, int yNew, int xOld, int yOld)
	{
		super.onSizeChanged(xNew, yNew, xOld, yOld);
		
		viewWidth = xNew;
		viewHeight = yNew;
	}
	
	  @Override
	  protected void onDraw(Canvas canvas) {
		  super.onDraw(canvas);	
			
		  // draw barcode
		  QRCodeEncoder encode = new QRCodeEncoder(this.content, this.format, viewWidth, viewHeight - dipToPixels(50));
		  bitmap = encode.encodeAsBitmap();
		  
		  // When no bitmap is produced, the barcode is skipped but the text below is still drawn.
		  if (bitmap != null) {	    	
			  canvas.drawBitmap(bitmap, 0, 0, null);
		  }
		  
		// draw barcode information
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setTextSize(dipToPixels(20));    
		p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
		float text_width = p.measureText(this.content);  
		// For a 1080px view and 300px of text, x is (1080-300)/2 = 390. Text wider than the view
		// gives a negative x.
		float start_position_x = (viewWidth - text_width) / 2;
			
		p.setTextAlign(Paint.Align.LEFT);
		// The baseline sits at the middle of the bottom band. At 3x density, 50dp is 150px, so a
		// 1000px view puts it at 1000-75 = 925.
		canvas.drawText(this.content, start_position_x, viewHeight - dipToPixels(50)/2 , p);
	  }
	  
	public int dipToPixels(int dipValue) {
	    DisplayMetrics metrics = getResources().getDisplayMetrics();
	    float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	    // The cast drops any fraction, so 20dp at a density of 1.33 becomes 26px.
	    return (int) pixels;
	}
}
