/*
 * Reads the typed password and checks it against the server in a background task, using the stored
 * user's email and this device's ID. On success it writes the password into the local user record
 * and closes with RESULT_OK. The typed text is kept in passwords, so done() saves exactly what the
 * server accepted, also after a retry.
 */
package au.com.cytelix.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import au.com.cytelix.common.component.BasicActivity;
import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.U;

import com.android.lang.AsyncTasks;
import com.sforce.android.soap.partner.sobject.SObject;

import java.util.Date;

/**
 * Asks for the password again when the server refuses the stored one. CytelixApp starts it from
 * the main tab with extra cmd=login and request code 99. The password is checked with the
 * server's login for the stored email; once accepted it is saved and the screen returns
 * RESULT_OK. Cancel returns without a result.
 */
public class Password extends BasicActivity {

	private SObject user;
	/**
	 * Code from the last login call: negative means no connection, 0 accepted, 2 the account is
	 * bound to another device, any other positive a refused password.
	 */
	private int result;
	private String passwords;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(U.getLayout("password"));
		setTitles(U.strId("login"));

		user = CytelixApp.dbHelper.getUser();

		Button saveBtn = (Button) findViewById(U.getId("save"));
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});

		Button cancelBtn = (Button) findViewById(U.getId("cancelBtn"));
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void login() {
		EditText password = (EditText) findViewById(U.getId("password"));
		passwords = password.getText().toString();
		// An empty field only shows a prompt; nothing is sent.
		if (U.isNull(passwords)) {
			U.pleaseInput(this, U.strId("password"));
			return;
		}
		// The first attempt never asks to move the account; only the dialog for result 2 sends
		// "1".
		check("0");
	}

	/**
	 * update "1" moves the account to this device when the server says it is used on another
	 * (result 2), as Login does.
	 */
	private void check(final String update) {
		showProgress();
		U.startTask(new AsyncTasks() {
			@Override
			public void run() {
				// The field's value itself is never sent, only "" or "1".
				String facebook = U.isNull(user.getField("FacebookLogin__c")) ? "" : "1";
				Salesforce sf = new Salesforce();
				result = sf.login(getActivity(), user.getField("Email__c"), passwords, CytelixApp.dbHelper.getAndroidId(), update, facebook);
				Client.dump("password login=" + result);
				hideProgress();
				// 2 is tested before the general positive case, so a device mismatch offers a
				// retry instead of the wrong-password message.
				if (result < 0) {
					U.alert(getActivity(), U.strId("no_connection"));
				} else if (result == 2) {
					U.alert(getActivity(), U.strId("udid_no_match"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Runs the whole check again with the same typed password; the other
							// button does nothing and leaves this screen open.
							check("1");
						}
					}, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
				} else if (result > 0) {
					U.alert(getActivity(), U.strId("incorrect_password"));
				} else {
					done();
				}
			}
		});
	}

	private void done() {
		CytelixApp.lastChangePwdTime = new Date().getTime();
		CytelixApp.lastLoginTime = 0; // the next check logs in with the accepted password
		SObject user = CytelixApp.dbHelper.getUser();
		user.setField("Password__c", passwords);
		CytelixApp.dbHelper.saveUser(user);
		// The result and finish are posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setResult(RESULT_OK, new Intent());
				finish();
			}
		});
	}
}
