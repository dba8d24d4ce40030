/*
 * Keeps a ceiling size. Whenever the size, the text or the ceiling changes, it steps down one
 * pixel at a time from the ceiling until the text's width fits the padded width and the line
 * height fits the padded height.
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text until it fits its box on one line. The size given to
 * setTextSize is the largest it uses.
 */
public class AutoTextView extends TextView {

	private float maxSize;

	public AutoTextView(Context context) {
		super(context);
		maxSize = getTextSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		// The ceiling is read back in pixels, whatever unit the caller used.
		maxSize = getTextSize();
		fit(getWidth(), getHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit(w, h);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		fit(getWidth(), getHeight());
	}

	private void fit(int w, int h) {
		int width = w - getPaddingLeft() - getPaddingRight();
		int height = h - getPaddingTop() - getPaddingBottom();
		// Before layout the box is 0 by 0, so nothing is fitted until onSizeChanged.
		if (width <= 0 || height <= 0)
			return;
		String text = getText().toString();
		TextPaint paint = new TextPaint(getPaint());
		float size = maxSize;
		paint.setTextSize(size);
		// Ceiling 40 px, text 300 px wide at 40 in a 270 px box: the steps stop near 36, where the
		// width comes down to about 270. The size never goes below 1.
		while (size > 1 && (paint.measureText(text) > width || paint.descent() - paint.ascent() > height)) {
			size--;
			paint.setTextSize(size);
		}
		// Calls the parent directly, so the ceiling is not overwritten and fit is not entered
		// again.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
