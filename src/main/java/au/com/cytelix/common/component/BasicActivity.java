/*
 * Adds an optional custom window title, a back arrow and a progress dialog to BasicMsgActivity.
 * onCreate requests the custom-title window feature, and the setTitles overloads act only if that
 * request succeeded: they install a title layout, set its text through U.getTitle and wire the
 * back arrow to finish. showProgress and hideProgress override the parent's, so the parent's
 * onPause and onDestroy dismiss this class's dialog.
 */
package au.com.cytelix.common.component;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.cytelix.common.CytelixApp;

public class BasicActivity extends BasicMsgActivity
{
	protected ImageView icon;
	protected TextView title;
	private boolean customTitleSupported = false;
	private ProgressDialog progressDialog = null;
	/**
	 * Must be false before onCreate runs to skip requesting the custom title; every setTitles call
	 * then does nothing.
	 */
	protected boolean titleb = true;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// The window feature has to be requested before any content view is set, so subclasses
		// call setContentView after super.onCreate.
		if (titleb) {
			try {
				customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			} catch (Exception ex) {
				Client.error(ex.getMessage());
			}
		}
	}

	protected void setTitles(int resid) {
		Context context = CytelixApp.getContext();
		String titles = context.getString(resid);
		setTitles(titles);
	}

	protected void setTitles(int resid, int titleId) {
		if (customTitleSupported) {
			try{
				getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, titleId);
				TextView window_title = (TextView)findViewById(U.getResource("id","window_title"));
				// A resid of 0 installs the layout but leaves the title text as the layout has it.
				if (window_title != null && resid >0 )
				{
					Context context = CytelixApp.getContext();
					String titles = context.getString(resid);
					window_title.setText(U.getTitle(titles));
				}
				backButton();
			} catch (Exception ex) {
				Client.error(ex.getMessage());
			}
		}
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

	public void setTitles(String texts)
	{
		if (customTitleSupported) {
			try{
				TextView window_title = (TextView)findViewById(U.getResource("id","window_title"));
				// The default title layout is installed only when no title view exists yet, so
				// later calls just replace the text.
				if (window_title == null)
				{
					getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, U.getResource("layout","window_title"));
					window_title = (TextView)findViewById(U.getResource("id","window_title"));
				}
				if (window_title != null)
				{
					window_title.setText(U.getTitle(texts));
				}
				backButton();
			} catch (Exception ex) {
				Client.error(ex.getMessage());
			}
		}
	}

	protected void backButton()
	{
		ImageView ic_back_arrow = (ImageView)findViewById(U.getResource("id","ic_back_arrow"));
		if (ic_back_arrow != null)
		{
			ic_back_arrow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// onClick already runs on the UI thread, where runOnUiThread runs the Runnable
					// at once.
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

	protected void showProgress()
	{
		runOnUiThread(new Runnable() {
			public void run() 
			{
				synchronized (BasicMsgActivity.class)
				{							
					// The null check means repeated calls show a single dialog until hideProgress
					// clears the field.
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
						try{
							progressDialog.dismiss();
							progressDialog = null;
						}catch(Exception ex){}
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
