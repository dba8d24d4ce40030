package com.google.zxing.client.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the modified zxing Android ViewfinderView: a transparent view over the camera
 * preview that draws the frames the scanner screens give it with addDrewable (their bounds are
 * already set).
 */
public final class ViewfinderView extends View {

	private final List<GradientDrawable> drawables = new ArrayList<GradientDrawable>();

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addDrewable(GradientDrawable drawable) {
		drawables.add(drawable);
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		for (GradientDrawable drawable : drawables) {
			drawable.draw(canvas);
		}
	}
}
