/*
 * Shows a splash screen and then routes the user to the next screen. On the first start only, a
 * background task polls until the database helper exists and reports ready, then runs init on the
 * UI thread. init saves a default enabled user if none is stored. A disabled user is routed at
 * once; otherwise init starts a countdown that routes after splashTime milliseconds, or sooner
 * after a touch. closeActivity reads the stored user and app settings to pick the next activity,
 * or shows a disabled-customer dialog and stays on this screen.
 */
package au.com.cytelix.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import au.com.cytelix.common.component.BasicMsgActivity;
import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.page.MainActivity;
import au.com.cytelix.common.page.RequestCode;

import com.android.lang.AsyncTasks;
import com.sforce.android.soap.partner.sobject.SObject;

public class Splash extends BasicMsgActivity {

	/**
	 * Cleared on the UI thread by a touch-down and read by the countdown task, hence volatile;
	 * once false, the countdown loop ends and routing follows at once.
	 */
	protected volatile boolean active = true;
	private boolean started = false;
	/**
	 * Replaced in onCreate by the parsed splash_time string resource; the countdown advances in
	 * 100 ms steps.
	 */
	protected int splashTime = 200; // time to display the splash screen in ms

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(U.getLayout("splash"));
		String st = U.getString("splash_time");
		splashTime = U.getInt(st);
	}

	@Override
	public void onStop() {
		super.onStop();
		Client.flurryStop(this);
	}

	private void init() {
		SObject user = CytelixApp.dbHelper.getUser();

		boolean enable = true;
		// When no user is stored, an enabled one is saved, so the Enabled__c reads below and in
		// closeActivity find a value.
		if (user == null) {
			user = new SObject();
			user.setField("Enabled__c", "true"); // all areas are enabled
			CytelixApp.dbHelper.saveUser(user);
		}

		if (user != null)
			enable = U.getBoolean(user.getField("Enabled__c"));

		// For a disabled user, queryCustomer(false) runs on the UI thread between showProgress and
		// hideProgress. closeActivity then shows the hawk dialog if Enabled__c is still false.
		if (!enable) {
			showProgress();
			CytelixApp.queryCustomer(false);
			hideProgress();
			closeActivity();
		} else {

			// A failed region check sets AU and saves it before the countdown starts.
			if (!CytelixApp.checkRegion()) {
			    user.setField("Region__c", "AU"); // default region
			    CytelixApp.dbHelper.saveUser(user);
			}

			U.startTask(new AsyncTasks() {
				@Override
				public void run() {
					try {
						// The counter only advances while active. With splashTime 200, the loop
						// sleeps twice (counter 100, then 200) and exits; a touch ends it after
						// the current sleep.
						int counter = 0;
						while (active && (counter < splashTime)) {
							Thread.sleep(100);
							if (active) {
								counter += 100;
							}
						}

						// Called from the task thread here but from the UI thread on the disabled
						// path; hawk posts its view work through runOnUiThread, so either caller
						// works.
						closeActivity();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Client.flurryStart(this);
		// Only the first start waits and routes; a return to this screen leaves that task running.
		if (started) return;
		started = true;
		U.startTask(new AsyncTasks() {
			@Override
			public void run() {
				try {
					// wait until the database is ready
					boolean init = false;
					// Polls every 100 ms until dbHelper is set and checkDB returns true, with no
					// timeout.
					while (!init) {
						if ((CytelixApp.dbHelper == null) || (!CytelixApp.dbHelper.checkDB())) {
							Thread.sleep(100);
						} else {
							init = true;
						}
					}

					// init reads views and starts activities, so it is posted to the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							init();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Swaps the progress line for the message line and shows a dialog: close does nothing, and
	 * contact opens an email whose body wraps the profile info between the hawk_detail strings.
	 */
	private void hawk() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LinearLayout ml = (LinearLayout) findViewById(U.getId("message_line"));
				ml.setVisibility(View.VISIBLE);
				ml = (LinearLayout) findViewById(U.getId("progress_line"));
				ml.setVisibility(View.GONE);

				U.alert(getActivity(), U.strId("cust_disabled"),
						U.strId("close"), U.strId("contact"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Cancel
							}
						}, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Contact
								String hawk_email = U.getString("hawk_email");
								String hawk_subject = U.getString("hawk_subject");
								String hawk_detail = U.getString("hawk_detail")
										+ CytelixApp.getProfileInfo() + U.getString("hawk_detail_instate");
								U.email(getActivity(), hawk_email, hawk_subject, hawk_detail);
							}
						});
			}
		});
	}

	/**
	 * A disabled user gets the hawk dialog and no navigation. With the splash setting present and
	 * a user id, a missing email or password opens ReturnUser, logout "true" opens Login, and
	 * anything else opens MainActivity. Otherwise the app's init activity opens. finish drops the
	 * splash from the back stack.
	 */
	private void closeActivity() {
		Intent openActivity = null;
		String splash = null;
		SObject user = null;

		user = CytelixApp.dbHelper.getUser();

		if ((user != null) && !U.getBoolean(user.getField("Enabled__c"))) {
			hawk();
			return;
		}

		splash = CytelixApp.dbHelper.getApp("splash");
		if ((splash != null) && (!U.isNull(user.getId()))){
				if (U.isNull(user.getField("Email__c")) || U.isNull(user.getField("Password__c"))) {// show return buttons
				    openActivity = new Intent(CytelixApp.getContext(), ReturnUser.class);
				    // if client logout
				}else if ("true".equals(CytelixApp.dbHelper.getApp("logout"))){
					  openActivity = new Intent(CytelixApp.getContext(), Login.class);
				} else { // immediately show main menu
					openActivity = new Intent(CytelixApp.getContext(), MainActivity.class);
				}
		} else { // immediately return to the init activity
			openActivity = new Intent(CytelixApp.getContext(), CytelixApp.getInit());
		}

		startActivity(openActivity);
		finish();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a touch-down ends the wait; returning true consumes every touch event.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			active = false;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with no Intent data is ignored before the request code is checked.
		if (data == null) {
			return;
		}

		// Request select_region returns an "option" index into region_list. An index past the end
		// is ignored; otherwise the region is updated and routing re-runs through init.
		switch (requestCode) {
		case RequestCode.select_region:
			if (resultCode == Activity.RESULT_OK) {
				String temp = data.getExtras().getString("option");
				if (!U.isNull(temp)) {
					int region_ctl = U.getInt(temp);
					String[] regions = U.getStringArray("region_list");
					if (region_ctl < regions.length) {
						CytelixApp.updateRegion(regions[region_ctl]);
						init();
					}
				}
			}
			break;
		}
		return;
	}
}
