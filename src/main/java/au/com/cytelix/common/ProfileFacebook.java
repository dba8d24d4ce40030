/*
 * Lets the user change only the ReceiveComms__c setting. loadUser reads the stored user and sets
 * the toggle, and saveUser writes the toggle back as "true" or "false" and uploads the user on a
 * background task. save2 then handles the reply on the UI thread. The user is saved locally and
 * the screen closed only when profileResult is non-null; a null reply shows the no_connection
 * alert and keeps the screen open.
 */
package au.com.cytelix.common;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import au.com.cytelix.common.component.BasicActivity;
import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.LogEvent;
import au.com.cytelix.common.component.U;

import com.android.lang.AsyncTasks;
import com.sforce.android.soap.partner.sobject.SObject;

import java.util.Date;

import org.json.JSONObject;

public class ProfileFacebook extends BasicActivity {
	private SObject user;
	/**
	 * Set by the background task and read by save2 after runOnUiThread posts it.
	 */
	private JSONObject profileResult = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(U.getLayout("profile_facebook"));
		setTitles(U.strId("profile"));
		
		loadUser();

		Button saveBtn = (Button) findViewById(U.getId("save"));
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveUser();
			}
		});

		Button cancelBtn = (Button) findViewById(U.getId("cancelBtn"));
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView versions = (TextView) findViewById(U.getId("versions"));
        versions.setText(U.getString("agree_term") + "\n" +
        		U.getString("version") + ": " + Client.getVersionName());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Logs the screen view on every resume, not only on creation.
		LogEvent.screen(LogEvent.sc_profile_fb);
	}

	/**
	 * With no stored user the activity finishes and the toggle is left unset.
	 */
	private void loadUser() {
		this.user = CytelixApp.dbHelper.getUser();

		if (this.user == null) {
			finish();
			return;
		}
		
		ToggleButton acceptMsg = (ToggleButton) findViewById(U.getId("acceptMsg"));
		acceptMsg.setChecked(U.getBoolean(user.getField("ReceiveComms__c")));
	}

	private void saveUser() {
		ToggleButton acceptMsg = (ToggleButton) findViewById(U.getId("acceptMsg"));
		if (acceptMsg.isChecked()) {
			user.setField("ReceiveComms__c", "true");
		} else {
			user.setField("ReceiveComms__c", "false");
		}

		this.showProgress();
		U.startTask(new AsyncTasks() {
			@Override
			public void run() {
				Salesforce sf = new Salesforce();
				profileResult = sf.saveProfile(getActivity(), user);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						save2();
					}
				});
			}
		});
	}

	/**
	 * Any non-null reply counts as success: no check_email or check_bin values are inspected here.
	 * Exceptions are printed and swallowed.
	 */
	private void save2() {
		try {
			hideProgress();
			if (profileResult == null) {
				U.alert(this, U.strId("no_connection"));
			} else {
				Date date = new Date();
				CytelixApp.lastChangePwdTime = date.getTime();
				
				CytelixApp.dbHelper.saveUser(user);
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
