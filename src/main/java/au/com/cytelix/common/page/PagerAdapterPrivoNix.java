/*
 * Supplies the fragment for each of four pager positions, building a fresh instance on every
 * getItem call and storing it in the inherited fragments array before returning it.
 */
package au.com.cytelix.common.page;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import au.com.cytelix.common.bauer.Earn;
import au.com.cytelix.common.bauer.MyStamp;

public class PagerAdapterPrivoNix extends BasePagerAdapter {

	public PagerAdapterPrivoNix(FragmentManager fm) {
		super(fm);
	}


	@Override
	public Fragment getItem(int postion) {
		Fragment f = null;
		// Positions 1 and 2 both build an Earn fragment and differ only in the "type" argument, 0
		// or 1; any position outside 0 to 3 matches no case and returns null.
		switch(postion){
		case 0: {
				fragments[0] = new MyStamp();
				f = fragments[0];
			}
			break;
		case 1: {
				fragments[1] = new Earn();
				Bundle b = new Bundle();
				b.putInt("type", 0);
				fragments[1].setArguments(b);
				f = fragments[1];
			}
			break;
		case 2: {
				fragments[2] = new Earn();
				Bundle b = new Bundle();
				b.putInt("type", 1);
				fragments[2].setArguments(b);
				f = fragments[2];
			}
			break;
		case 3: {
				fragments[3] = new MoreView();
				f = fragments[3];
			}
			break;
		}
		return f;
	}
}
