/*
 * Handles the opening of an offer notification. It clears all notifications and finishes at once
 * when there are no extras or no "offerId". With a main screen already running,
 * CytelixApp.openPage shows the offer there. Otherwise a background task logs in and starts
 * MainActivity with the id under "OpenOfferLoc", or starts the init activity when login fails. In
 * both branches the activity finishes right after dispatching.
 */
package au.com.cytelix.common.offer;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.page.MainActivity;

import com.android.lang.AsyncTasks;

public class OfferMessage extends Activity
{	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(U.getLayout("offer_message"));

		try
		{
			// clear all notifications
			NotificationManager notifManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			notifManager.cancelAll();

			// get offerId from the intent extras
			Bundle bundle = getIntent().getExtras();
			if (bundle == null)
			{
				finish();
				return;
			}
			else
			{	
				String offerId = bundle.getString("offerId");
				if (U.isNull(offerId))
				{
					finish();
					return;
				}
				else
				{
					MainActivity main = CytelixApp.getMainTab();
					if (main == null)
					{
						U.startTask(new AsyncTasks()
						{
							public void run()
							{
								try
								{
									// Declared final so the UI runnable below can read the login
									// result.
									final boolean logint = CytelixApp.login();
									
									runOnUiThread(new Runnable()
									{
										public void run()
										{
											if (logint)
											{
												Intent intent = new Intent(CytelixApp.getContext(), MainActivity.class);
												// FLAG_ACTIVITY_NEW_TASK is needed because the
												// activity is started from a Context obtained
												// through CytelixApp.getContext() rather than from
												// this activity.
												intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												Bundle bundleMain = new Bundle();
												bundleMain.putString("OpenOfferLoc", offerId);
												intent.putExtras(bundleMain);
												CytelixApp.getContext().startActivity(intent);
											}
											else
											{
												Intent intent = new Intent(CytelixApp.getContext(), CytelixApp.getInit());
												intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												CytelixApp.getContext().startActivity(intent);
											}
										}
									});
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						});
					}
					else
					{
						CytelixApp.openPage(main, offerId, "", "");						
					}
					
					// done
					done();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	
	private void done()
	{
		finish();
	}
}
