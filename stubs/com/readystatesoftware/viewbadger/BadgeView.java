package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for android-viewbadger's BadgeView: a small red rounded label over its target view.
 * The target is wrapped in a FrameLayout at its place in its parent, and the badge sits in a
 * corner (or the centre) of it, hidden until show().
 */
public class BadgeView extends TextView {

	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_CENTER = 5;

	private int badgePosition = POSITION_TOP_RIGHT;
	private int badgeMargin;

	public BadgeView(Context context, View target) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		badgeMargin = (int) (5 * density);
		int padding = (int) (5 * density);
		setPadding(padding, 0, padding, 0);
		setTextColor(Color.WHITE);
		setTypeface(Typeface.DEFAULT_BOLD);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.parseColor("#CCFF0000"));
		background.setCornerRadius(8 * density);
		setBackgroundDrawable(background);
		setVisibility(View.GONE);

		ViewParent parent = target.getParent();
		if (parent instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) parent;
			int index = group.indexOfChild(target);
			ViewGroup.LayoutParams params = target.getLayoutParams();
			group.removeView(target);
			FrameLayout container = new FrameLayout(context);
			group.addView(container, index, params);
			container.addView(target);
			container.addView(this);
		}
		applyPosition();
	}

	public void setBadgePosition(int layoutPosition) {
		badgePosition = layoutPosition;
		applyPosition();
	}

	public void setBadgeMargin(int badgeMargin) {
		this.badgeMargin = badgeMargin;
		applyPosition();
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	private void applyPosition() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (badgePosition == POSITION_CENTER) {
			params.gravity = Gravity.CENTER;
		} else {
			// Here every position except POSITION_CENTER lands top right, while the library puts
			// its top-left and bottom positions in their own corners.
			params.gravity = Gravity.RIGHT | Gravity.TOP;
			params.setMargins(0, badgeMargin, badgeMargin, 0);
		}
		setLayoutParams(params);
	}
}
