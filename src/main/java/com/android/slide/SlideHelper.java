/*
 * Hands a picture and three layout settings from one activity to the next through static fields,
 * so prepare must run in the calling activity before the sliding one calls activate, and a later
 * prepare replaces the earlier one. activate must also come before open or close, which both use
 * the cover it finds. Both animate the cover with a TranslateAnimation and pin the end position
 * through its margins, because the animation alone moves only what is drawn.
 */
package com.android.slide;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

/**
 * Slides the calling screen aside to show a panel behind it. prepare() takes a picture of the
 * view with the given id in the calling activity and keeps it with the panel settings; in the
 * sliding activity activate() sets the slideout layout and puts the picture in its cover
 * image, open() moves the cover right by width, close() moves it back and then finishes the
 * sliding activity. Tapping the cover closes it. The panel's own views sit in the slideout
 * layout's placeholder (slideout_placeholder), which this class leaves alone.
 */
public class SlideHelper {

	private static final int DURATION = 300;

	/**
	 * Static so that it outlives the calling activity; it holds the last picture until the next
	 * prepare.
	 */
	private static Bitmap sCoverBitmap = null;
	private static int sWidth;
	private static int sSlideout;
	private static int sCover;

	private Activity mActivity;
	private ImageView mCover;

	public static void prepare(Activity activity, int id, int width, int slideout,
			int slideout_placeholder, int slidedout_cover) {
		View view = activity.findViewById(id);
		// The drawing cache is on only while the picture is taken.
		view.setDrawingCacheEnabled(true);
		sCoverBitmap = Bitmap.createBitmap(view.getDrawingCache());
		view.setDrawingCacheEnabled(false);
		sWidth = width;
		sSlideout = slideout;
		sCover = slidedout_cover;
	}

	public SlideHelper(Activity activity) {
		mActivity = activity;
	}

	public void activate() {
		mActivity.setContentView(sSlideout);
		mCover = (ImageView)mActivity.findViewById(sCover);
		mCover.setImageBitmap(sCoverBitmap);
		mCover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
	}

	public void open() {
		// Moves from x 0 to sWidth pixels over 300 ms.
		Animation anim = new TranslateAnimation(0, sWidth, 0, 0);
		anim.setDuration(DURATION);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// With no fillAfter the cover would jump back when the animation ends; the margins
				// hold it at sWidth, and the negative right margin keeps its width unchanged.
				mCover.setAnimation(null);
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mCover.getLayoutParams();
				params.setMargins(sWidth, 0, -sWidth, 0);
				mCover.setLayoutParams(params);
			}
		});
		mCover.startAnimation(anim);
	}

	public void close() {
		// Margins go back to 0 first and the animation starts from sWidth, so the cover stays put
		// at the switch and then slides home.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mCover.getLayoutParams();
		params.setMargins(0, 0, 0, 0);
		mCover.setLayoutParams(params);
		Animation anim = new TranslateAnimation(sWidth, 0, 0, 0);
		anim.setDuration(DURATION);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// With no transition, the calling activity, whose picture the cover showed,
				// appears without a visible jump.
				mActivity.finish();
				mActivity.overridePendingTransition(0, 0);
			}
		});
		mCover.startAnimation(anim);
	}
}
