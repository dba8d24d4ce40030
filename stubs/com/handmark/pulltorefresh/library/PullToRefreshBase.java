package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the handmark PullToRefresh base: a vertical layout of a header line and the
 * refreshable view. Dragging down by more than the threshold while the view is at its top shows
 * the header "Loading..." and calls the OnRefreshListener; onRefreshComplete hides the header.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final int PULL_THRESHOLD_DP = 60;

	private final TextView header;
	private final T refreshableView;
	private OnRefreshListener<T> onRefreshListener;
	private boolean refreshing;
	private float downY = -1;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		// The header always keeps this one text. The library's header switches between pull,
		// release and refreshing labels and follows the finger as it is dragged.
		header.setText("Loading...");
		header.setVisibility(View.GONE);
		addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * True when the refreshable view shows its first row at the top.
	 */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	public final void onRefreshComplete() {
		refreshing = false;
		header.setVisibility(View.GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = isReadyForPull() ? event.getY() : -1;
			return false;
		case MotionEvent.ACTION_MOVE:
			return downY >= 0 && event.getY() - downY > 0 && isReadyForPull();
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			boolean pulled = downY >= 0
					&& event.getY() - downY > PULL_THRESHOLD_DP * getResources().getDisplayMetrics().density;
			downY = -1;
			if (pulled && !refreshing) {
				refreshing = true;
				header.setVisibility(View.VISIBLE);
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh(this);
				}
			}
		}
		return true;
	}
}
