/*
 * Runs a shorter sign-up form that asks only for email and password. Save runs the same ordered
 * checks as the full form (email, password length, confirmation), each writing onto the user
 * record. A background task then sends email, password, udid__c and Region__c through signup2 and
 * stores the outcome in signupResult before signupUser(false) runs on the UI thread. The back
 * arrow is hidden, so cancel leads back to the start activity, and activity results reach the
 * Facebook session only when Bauer.isBauer() holds.
 */
package au.com.cytelix.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import au.com.cytelix.common.bauer.Bauer;
import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.FacebookActivity;
import au.com.cytelix.common.component.LogEvent;
import au.com.cytelix.common.component.U;

import com.android.lang.AsyncTasks;
import com.facebook.Session;

public class Signup2 extends FacebookActivity {
	
	final static int DATE_DIALOG_ID = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(U.getLayout("signup2"));
		setTitles(U.strId("signup"));
		ImageView ic_back_arrow = (ImageView)findViewById(U.getId("ic_back_arrow"));
		ic_back_arrow.setVisibility(View.GONE);
		// The account is cleared before the user is loaded, and a null user makes save do nothing.
		CytelixApp.deleteAccount();
		user = CytelixApp.dbHelper.getUser();
		Button saveBtn = (Button)findViewById(U.getId("save"));
		saveBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (user != null)
					saveUser();
			}
			
		});
		Button cancelBtn = (Button) findViewById(U.getId("cancelBtn"));
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CytelixApp.getContext(), CytelixApp.getInit());
				startActivity(intent);
				finish();
			}
		});
		
		
		EditText confirm_password = (EditText)findViewById(U.getId("confirm_password"));
		// Warns on focus loss when both passwords are filled and differ; the save path checks
		// again.
		confirm_password.setOnFocusChangeListener(new OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false) {
					EditText password = (EditText) findViewById(U.getId("password"));
					String passwords = password.getText().toString();
					EditText confirm_password = (EditText)findViewById(U.getId("confirm_password"));
					String confirm_passwords = confirm_password.getText().toString(); 
					if (U.isNull(passwords) || U.isNull(confirm_passwords)) {
						// nop
					} else {
						if (!passwords.equals(confirm_passwords)) {
							U.alert(getActivity(),
									U.strId("password_no_match"),
								new DialogInterface.OnClickListener() {
									@Override public void onClick(DialogInterface dialog, int id) {
										EditText confirm_password = (EditText)findViewById(U.getId("confirm_password"));
										confirm_password.requestFocus();
									}
								});
						}
					}
				}
			}
		});
		TableRow terms = (TableRow)findViewById(U.getId("terms"));
		terms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				U.openTerms(getActivity());
			}

		});
		TextView versions = (TextView)findViewById(U.getId("versions"));
		// Puts the agreement text on one line and the version name on the next.
		versions.setText(U.getString("agree_term")+"\n"+U.getString("version")+": "+Client.getVersionName());
	}
	
	/**
	 * Stops at the first failed check. Region__c and udid__c are sent as they were on the loaded
	 * user, since this form sets neither.
	 */
	private void saveUser() {
		boolean result = checkEmail();
		if (result) {
			result = checkPassword();
			if (result) {
				result = checkConfirmPassword();
				if (result) {
					showProgress();
					U.startTask(
							new AsyncTasks() {
							@Override
							public void run(){
								Salesforce sf = new Salesforce();
								
								signupResult = sf.signup2(CytelixApp.getContext(),
										user.getField("Email__c"),
										user.getField("Password__c"),
										user.getField("udid__c"),
										user.getField("Region__c"));
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										signupUser(false);
									}
								});
							}
						}
					);
				}
			}
		}
	}
	
	/**
	 * Trims surrounding spaces before validating and stores the trimmed address in Email__c only
	 * when it is valid.
	 */
	private boolean checkEmail(){
		EditText email = (EditText)findViewById(U.getId("email"));
		String emails = email.getText().toString();
		if (U.isNull(emails) == false) {
			emails = emails.trim();
		}
		if (U.isNull(emails) || U.isValidEmail(emails) == false) {
			U.alert(this,
					U.strId("invalid_email"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						EditText email = (EditText)findViewById(U.getId("email"));
						email.requestFocus();
					}
				});
			return false;
		} else {
			user.setField("Email__c", emails);
			return true;
		}
	}
	
	private boolean checkPassword(){
		EditText password = (EditText) findViewById(U.getId("password"));
		String passwords = password.getText().toString();
		// Needs at least six characters: "abc12" fails, "abc123" passes.
		if (U.isNull(passwords) || passwords.length() < 6) {
			hideProgress();
			U.alert(this, U.strId("password_must"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						EditText password = (EditText) findViewById(U
								.getId("password"));
						password.requestFocus();
					}
				});
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Exact comparison. Password__c is written only on a match, and the background call in
	 * saveUser reads it from there.
	 */
	private boolean checkConfirmPassword(){
		EditText password = (EditText) findViewById(U.getId("password"));
		String passwords = password.getText().toString();
		EditText confirm_password = (EditText)findViewById(U.getId("confirm_password"));
		String confirm_passwords = confirm_password.getText().toString(); 
		if (!passwords.equals(confirm_passwords)) {
			hideProgress();
			U.alert(this, U.strId("password_no_match"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						EditText confirm_password = (EditText) findViewById(U.getId("confirm_password"));
						confirm_password.requestFocus();
					}
				});
			return false;
		} else {
			user.setField("Password__c", passwords);
			return true;
		}
	}

	/**
	 * Forwards results to the active Facebook session only when Bauer.isBauer() is true, logging
	 * the request code first.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (Bauer.isBauer()) {
			Client.dump("requestCode=" + requestCode);
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Logs a register screen view each time the activity resumes.
		LogEvent.screen(LogEvent.sc_register);
	}

}
