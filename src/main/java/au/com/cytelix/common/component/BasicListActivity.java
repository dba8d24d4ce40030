/*
 * Gives ListActivity subclasses a progress dialog, a custom window title with a back arrow, and
 * keyboard hiding on finish. Unlike BasicActivity, nothing requests the custom title
 * automatically: a subclass calls customTitle early in onCreate, and the setTitles overloads do
 * nothing until that request has succeeded. The dialog is dismissed on pause and destroy, and the
 * back arrow simply calls finish.
 */
package au.com.cytelix.common.component;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.cytelix.common.CytelixApp;

public class BasicListActivity extends ListActivity
{
	private ProgressDialog progressDialog = null;
	private boolean customTitleSupported = false;

	@Override
	protected void onPause()
	{
		// Runs hideProgress so a dialog shown by showProgress does not stay up once the activity
		// pauses.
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
				synchronized (BasicListActivity.class)
				{
					if (progressDialog == null)
					{
						// When this activity is embedded in another, getParent returns the host,
						// and the dialog is attached to that host's window instead.
						Activity activity = getActivity().getParent();
						if (activity == null)
							activity = getActivity();
						
						progressDialog = ProgressDialog.show(
								activity, "Please wait...",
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
				synchronized (BasicListActivity.class)
				{							
					if (progressDialog != null)
					{
						try {
							progressDialog.dismiss();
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

	public ListActivity getListActivity()
	{
		return this;
	}
	
	protected void customTitle() {
		// requestWindowFeature has to come before setContentView; any exception leaves
		// customTitleSupported false, which makes every setTitles call do nothing.
		try {
			customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		} catch (Exception ex) {
		}
	}
	
	protected void setTitles(int resid) {
		Context context = CytelixApp.getContext();
		String titles = context.getString(resid);
		setTitles(titles);
	}
	
	protected void setTitles(String texts) {
		try{
			if (customTitleSupported) 
			{
				// Unlike BasicActivity, this overload installs the default title layout on every
				// call, and its exceptions are dropped without logging.
				getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, U.getResource("layout","window_title"));
				TextView window_title = (TextView)findViewById(U.getResource("id","window_title"));
				if (window_title != null)
				{
					window_title.setText(U.getTitle(texts));
				}
				backButton();
			}
		} catch (Exception ex) {}
	}
	
	protected void setTitles(String titles, int titleId) {
		if (customTitleSupported) {
			try{
				getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, titleId);
				TextView window_title = (TextView)findViewById(U.getResource("id","window_title"));
				if (window_title != null)
				{
					window_title.setText(U.getTitle(titles));
				}
				backButton();
			} catch (Exception ex) {
				Client.error(ex.getMessage());
			}
		}
	}
	
	/**
	 * Private here, so subclasses cannot replace how the arrow is wired, unlike BasicActivity's
	 * protected version.
	 */
	private void backButton()
	{
		ImageView ic_back_arrow = (ImageView)findViewById(U.getResource("id","ic_back_arrow"));
		if (ic_back_arrow != null)
		{
			ic_back_arrow.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	runOnUiThread(new Runnable() {
						public void run() {
							finish();
						}
					});
			    }
			});
		}
	}
	
	protected void hideBackButton()
	{
		ImageView ic_back_arrow = (ImageView)findViewById(U.getResource("id","ic_back_arrow"));
		if (ic_back_arrow != null)
		{
			ic_back_arrow.setVisibility(ImageView.GONE);
		}
	}

}
