/*
 * Creates a new BaseListFragment with an empty arguments bundle for every page position and
 * records it in the inherited fragments array at that index.
 */
package au.com.cytelix.common.page;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class PagerAdapterCytelix extends BasePagerAdapter {
	public PagerAdapterCytelix(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		fragments[position] = new BaseListFragment();
		Bundle args = new Bundle();
		fragments[position].setArguments(args);
		return fragments[position];
	}

}
