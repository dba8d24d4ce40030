/*
 * List-fragment counterpart of BaseFragment: it forwards progress calls to the hosting
 * ActivityTabMenu and keeps the inflated layout in rootView.
 */
package au.com.cytelix.common.page;

import android.support.v4.app.ListFragment;
import android.view.View;

import au.com.cytelix.common.offer.ActivityTabMenu;

public class BaseListFragment extends ListFragment {
	
	
	protected View rootView;

	
	public BaseListFragment() {
		super();
	}


	
	protected void showProgress(){
		
		ActivityTabMenu activity = getMainActivity();
		
		activity.showProgress();
	}

	protected void hideProgress(){
		
		ActivityTabMenu activity = getMainActivity();
		
		activity.hideProgress();
	}

	/**
	 * The host must be an ActivityTabMenu, or the cast throws ClassCastException; when detached
	 * this returns null, and the progress calls then fail.
	 */
	protected ActivityTabMenu getMainActivity() {
		
		final ActivityTabMenu activity = (ActivityTabMenu)this.getActivity();
		
		return activity;
		
	}
	

}
