/*
 * Re-activates a stored user with an email and a new password, in three UI-thread steps joined by
 * background tasks. saveUser validates the email and asks queryeEmail whether it is taken.
 * saveUser2 reads that integer: a taken email leads to Login, otherwise the password pair is
 * checked. The user is then saved locally with the new email, password and Enabled__c, and
 * CytelixApp.updateDBProc runs. saveUser3 opens MainActivity on success, or offers to clear the
 * stored password and start over from saveUser.
 */
package au.com.cytelix.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import au.com.cytelix.common.component.BasicActivity;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.page.MainActivity;

import com.android.lang.AsyncTasks;
import com.sforce.android.soap.partner.sobject.SObject;

import java.util.Date;

public class ReturnUser extends BasicActivity {

	private SObject user;
	/**
	 * Result of CytelixApp.updateDBProc(false), written on the background task and read by
	 * saveUser3.
	 */
	private boolean updatet;
	
	/**
	 * Written by the background task in saveUser and read by saveUser2 on the UI thread.
	 */
	private int result;
	/**
	 * Kept in fields so the background tasks can read the trimmed email and the entered password.
	 */
	private String emails;
	private String passwords;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(U.getLayout("return_user"));
		setTitles(U.strId("returning_user"));
		
		Button saveBtn = (Button) findViewById(U.getId("save"));
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Save is ignored when no stored user was found in onCreate.
				if (user != null) {
					saveUser();
				}
			}
		});
		
		Button cancelBtn = (Button) findViewById(U.getId("cancelBtn"));
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel starts the activity class returned by CytelixApp.getInit() and closes
				// this one.
				Intent intent = new Intent(CytelixApp.getContext(), CytelixApp.getInit());
				startActivity(intent);
				finish();
			}
		});
		
		user = CytelixApp.dbHelper.getUser();
		if (user != null) {
			EditText email = (EditText) findViewById(U.getId("email"));
			email.setText(user.getField("Email__c"));
		}
	}
	
	/**
	 * An empty or malformed email shows an alert that refocuses the field. A valid one shows
	 * progress, which stays up until saveUser2 or saveUser3 hides it.
	 */
	private void saveUser() {
		EditText email = (EditText) findViewById(U.getId("email"));
		this.emails = email.getText().toString();
		if (!U.isNull(emails)) {
			emails = emails.trim();
		}
		if(U.isNull(emails) || !U.isValidEmail(emails)) {
			U.alert(this, U.strId("invalid_email"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							EditText email = (EditText) findViewById(U.getId("email"));
							email.requestFocus();
						}
					});
		} else {
			this.showProgress();
			U.startTask(new AsyncTasks() {
				@Override
				public void run() {
					Salesforce sf = new Salesforce();
					result = sf.queryeEmail(getActivity(), emails);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							saveUser2();
						}
					});
				}
			});
		}
	}
	
	/**
	 * Progress is hidden in every branch except the last, where the save task keeps it showing
	 * until saveUser3 hides it.
	 */
	private void saveUser2() {
		// result: negative = query failed, 1 = email already registered
		if (result < 0) {
			hideProgress();
			U.alert(this, U.strId("no_connection"));
		} else if(result == 1) {
			hideProgress();
			U.alert(this, U.strId("email_exist"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Confirming sends the typed email to Login under the key "email"; it
							// is read again from the field, untrimmed.
							Intent intent = new Intent(CytelixApp.getContext(), Login.class);
							Bundle bundle = new Bundle();
							EditText email = (EditText) findViewById(U.getId("email"));
							String emails = email.getText().toString();
							bundle.putString("email", emails);
							intent.putExtras(bundle);
							startActivity(intent);
							finish();
						}
					}, 
					new DialogInterface.OnClickListener() {
						// The second listener does nothing, so that choice only closes the alert
						// and stays on this screen.
						public void onClick(DialogInterface dialog, int id) {
						}
					});
		} else {
			EditText password = (EditText) findViewById(U.getId("password"));
			this.passwords = password.getText().toString();
			// Passwords shorter than six characters are rejected: "abc12" fails and "abc123"
			// passes.
			if(U.isNull(passwords) || passwords.length() < 6) {
				U.alert(this, U.strId("password_must"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								EditText password = (EditText) findViewById(U.getId("password"));
								password.requestFocus();
							}
						});
				hideProgress();
			} else {
				EditText confirm_password = (EditText) findViewById(U.getId("confirm_password"));
				String confirm_passwords = confirm_password.getText().toString();
				// The confirmation must match exactly, including case and spaces.
				if(!passwords.equals(confirm_passwords)) {
					U.alert(this, U.strId("password_no_match"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									EditText confirm_password = (EditText) findViewById(U.getId("confirm_password"));
									confirm_password.requestFocus();
								}
							});
					hideProgress();
				} else {
					this.showProgress();
					U.startTask(new AsyncTasks() {
						@Override
						public void run() {
							// The stored user is updated and saved before updateDBProc runs, so
							// the local record holds the new credentials even when that call
							// reports failure.
							user.setField("Email__c", emails);
							user.setField("Password__c", passwords);
							user.setField("Enabled__c", "true");
							CytelixApp.dbHelper.saveUser(user);
							updatet = CytelixApp.updateDBProc(false);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									saveUser3();
								}
							});
						}
					});
				}
			}
		}
	}
	
	private void saveUser3() {
		hideProgress();
		// On success lastChangePwdTime gets the current time before MainActivity is started.
		if(this.updatet) {
			Date date = new Date();
			CytelixApp.lastChangePwdTime = date.getTime();
			
			CytelixApp.startMain(this.getActivity(), MainActivity.class);
			finish();
		} else {
			U.alert(this.getActivity(), U.strId("msg_no_service_find"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// On failure the stored password is cleared and saved, then saveUser
							// runs again, repeating the email query and every check.
							SObject user = CytelixApp.dbHelper.getUser();
							user.setField("Password__c", "");
							CytelixApp.dbHelper.saveUser(user);
							saveUser();
						}
					});
		}
	}
}
