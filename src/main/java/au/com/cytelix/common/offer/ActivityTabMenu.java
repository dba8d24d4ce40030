/*
 * A base activity that adds a shared progress dialog and an options menu with sync, settings and
 * messages. showProgress and hideProgress post their work to the UI thread and use the
 * progressDialog field under a class-wide lock. Sync runs CytelixApp.updateDBProc on a background
 * task. On success it flags the find page for an update; otherwise it shows a no-connection alert.
 */
package au.com.cytelix.common.offer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.MessageList;
import au.com.cytelix.common.Setting;
import au.com.cytelix.common.bauer.Bauer;
import au.com.cytelix.common.component.BluecatesActivity;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.page.RequestCode;

import com.android.lang.AsyncTasks;

public class ActivityTabMenu extends BluecatesActivity {
	private ProgressDialog progressDialog = null;
	private boolean updatedt = false;
	public boolean mapMenub = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	protected void onResume() {
		super.onResume();
		CytelixApp.checkResume();
	}
	@Override
	protected void onPause() {
		// The dialog is dismissed before pausing and destroying so that it is not left attached to
		// a window that is going away.
		hideProgress();
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		hideProgress();
		super.onDestroy();
	}
	public void showProgress() {
		runOnUiThread(new Runnable() {
			public void run() { 
				synchronized (ActivityTabMenu.class) {
					// A dialog is created only when none exists, so repeated showProgress calls
					// keep a single dialog.
					if(progressDialog==null){
						progressDialog = ProgressDialog.show(getActivity(), 
								"Please wait...","Retrieving data ...", true);
					}
				}
            }
		});
	}
	public void hideProgress() {
		runOnUiThread(new Runnable() {
			public void run() {  
				synchronized (ActivityTabMenu.class) {
					if(progressDialog!=null){
						// Errors from dismiss are ignored. The field is cleared only when dismiss
						// succeeds.
						try{
							progressDialog.dismiss();
							progressDialog = null;
						}
						catch (Exception e) {
						}
					}
				}
            }
		});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids reuse the RequestCode constants, which onOptionsItemSelected compares
		// against.
		menu.add(0, RequestCode.sync, 0, U.strId("sync")).setIcon(U.drawable("icon_sync"));
		menu.add(0, RequestCode.settings, 0, U.strId("setting")).setIcon(U.drawable("ic_settings"));
		menu.add(0, RequestCode.messages, 0, U.strId("message")).setIcon(U.drawable(
				Bauer.isBauer() ? "ic_message_bauer" : "ic_message_dark"));
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == RequestCode.sync) {
			updateDB();
		} else if (item.getItemId() == RequestCode.settings) {
			startActivity(new Intent(this, Setting.class));
		} else if (item.getItemId() == RequestCode.messages) {
			startActivity(new Intent(this, MessageList.class));
		}
		return true;
	}
	private Activity getActivity(){
		return this;
	}
	private void updateDB(){
		showProgress();
		U.startTask(new AsyncTasks() {
			@Override
			public void run() {
				try {
					// updatedt is written on the background task and read later by the posted
					// Runnable on the UI thread.
					updatedt = CytelixApp.updateDBProc(true);
					if (updatedt) {	
						CytelixApp.setUpdateFindPage(true);
					}
					// hideProgress is posted before the alert Runnable, so the dialog closes
					// before any alert shows.
					hideProgress();
					runOnUiThread(new Runnable() {
						public void run() {
							if(!updatedt)U.alert(getActivity(), U.strId("no_connection"));
						}
					});
				} catch (Exception e) {
					// When the update throws, the dialog closes but no alert is shown.
					hideProgress();
					e.printStackTrace();
				}
			}
		});
	}
}
