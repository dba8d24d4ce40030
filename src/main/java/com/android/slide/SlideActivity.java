/*
 * Activity that shows a slide-out panel through SlideHelper. The static prepare passes the layout
 * ids and width to SlideHelper.prepare. onCreate builds the helper, activates it and opens the
 * panel, and the back key closes the panel.
 */
package com.android.slide;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

public class SlideActivity extends Activity {
    private SlideHelper mSlideoutHelper;

    public static void prepare(
            Activity activity,
            int id,
            int width,
            int slideout,
            int slideout_placeholder,
            int slidedout_cover) {
        SlideHelper.prepare(activity, id, width,
                slideout, slideout_placeholder, slidedout_cover);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is created after super.onCreate and must be activated before it is opened.
        mSlideoutHelper = new SlideHelper(this);
        mSlideoutHelper.activate();
        mSlideoutHelper.open();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // The back key goes to the helper's close and is marked handled, so the default back
        // handling never runs; other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mSlideoutHelper.close();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
