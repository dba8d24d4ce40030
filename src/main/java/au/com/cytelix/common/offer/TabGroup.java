/*
 * Holds tab state for a screen built on ActivityTabMenu: a static AtomicBoolean shared by every
 * instance, a TabHost reference, and fav, all and redeem indices 0, 1 and 2. onCreate only calls
 * the superclass.
 */
package au.com.cytelix.common.offer;

import android.os.Bundle;
import android.widget.TabHost;

import java.util.concurrent.atomic.AtomicBoolean;

public class TabGroup extends ActivityTabMenu {

	private static AtomicBoolean isFocus = new AtomicBoolean(false);
	
	/** A reference to the tab host manager */
    private TabHost tabHost = null;
    private int currentTab = 0;
    private int fav_tab = 0;
    private int all_tab = 1;
    private int redeem_tab = 2;
    private String[] tabIcons = null;
    private String[] tabIcon2s = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
