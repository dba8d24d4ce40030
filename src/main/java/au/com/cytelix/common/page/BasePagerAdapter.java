/*
 * Pager adapter whose page count and titles both come from the tab_text array, with a fragments
 * array of the same size for subclasses to fill; getFragement returns null past its end.
 */
package au.com.cytelix.common.page;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import au.com.cytelix.common.component.U;

public abstract class BasePagerAdapter extends FragmentPagerAdapter {

	

	protected String[] tab_text = U.getStringArray("tab_text");
	


	/**
	 * Works only because tab_text is declared first, since field initialisers run in declaration
	 * order.
	 */
	protected Fragment[] fragments = new Fragment[tab_text.length];
	public BasePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		return tab_text.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return tab_text[position];
	}
	
	
	
	public Fragment getFragement(int i){
		
		if(i < fragments.length)
			return fragments[i];
		else
			return null;
	}
}
