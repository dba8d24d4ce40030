/*
 * Maps four pager positions to new fragments and stores each in the inherited fragments array.
 * Positions 0 and 1 are FindView pages with type 1 and type 0, position 2 is a SearchView and
 * position 3 is a MoreView. Any other position returns null.
 */
package au.com.cytelix.common.page;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class PagerAdapterFreeWine extends BasePagerAdapter {
	public PagerAdapterFreeWine(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		Bundle args;
		switch(position){
			case 0:
				fragments[0] = new FindView();
                args = new Bundle();
                args.putInt("type", 1);
                fragments[0].setArguments(args);
				return fragments[0];
			case 1:
		      	fragments[1] = new FindView();
                args = new Bundle();
                args.putInt("type", 0);
                fragments[1].setArguments(args);
		      	return fragments[1];
			case 2:
				fragments[2] = new SearchView();
		      	return fragments[2];
			case 3:
				fragments[3] = new MoreView();
				return fragments[3];
		}
		return null;
	}

}
