/*
 * Base fragment that forwards progress calls to the hosting ActivityTabMenu; subclasses keep their
 * inflated layout in rootView.
 */
package au.com.cytelix.common.page;

import android.support.v4.app.Fragment;
import android.view.View;

import au.com.cytelix.common.offer.ActivityTabMenu;

public class BaseFragment extends Fragment {
	
	
	protected View rootView;

	
	public BaseFragment() {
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
	 * The host must be an ActivityTabMenu, or the cast throws ClassCastException; a detached
	 * fragment gets null, so the progress calls then fail.
	 */
	protected ActivityTabMenu getMainActivity() {
		
		final ActivityTabMenu activity = (ActivityTabMenu)this.getActivity();
		
		return activity;
		
	}
	

}
