/*
 * Base activity that shows at most one "Please wait" progress dialog and dismisses it when the
 * activity pauses or is destroyed. Both dialog methods post to the UI thread, so they can be
 * called from background threads. Finishing first passes the activity to U.hiddenKey.
 */
package au.com.cytelix.common.component;

import android.app.Activity;
import android.app.ProgressDialog;

public class BasicMsgActivity extends Activity
{	
	private ProgressDialog progressDialog = null;
	
	@Override
	protected void onPause()
	{
		hideProgress();
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		hideProgress();
		super.onDestroy();
	}

	public void finish()
	{
		U.hiddenKey(this.getActivity());
		super.finish();
	}

	protected void showProgress()
	{
		runOnUiThread (new Runnable() {
			public void run() 
			{
				synchronized (BasicMsgActivity.class)
				{							
					if (progressDialog == null)
					{
						progressDialog = ProgressDialog.show(
								getActivity(), "Please wait...",
								"Retrieving data ...", true);
					}
				}
			}
		});
	}

	protected void hideProgress()
	{
		runOnUiThread(new Runnable() {
			public void run() 
			{
				synchronized (BasicMsgActivity.class)
				{							
					if (progressDialog != null)
					{
						try {
							progressDialog.dismiss();
							// The field is cleared only after dismiss returns, so a dismiss that
							// throws leaves it set.
							progressDialog = null;
						} catch (Exception ex) {}
					}
				}
			}
		});
	}

	public Activity getActivity()
	{
		return this;
	}
	
}
