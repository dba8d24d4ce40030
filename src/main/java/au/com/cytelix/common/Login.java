/*
 * Signs a user in through Salesforce with an email and password and stores the account locally
 * once it is accepted. login() checks the form and starts a background task whose result code,
 * kept in result, is read by login2(). login2() either alerts, offers a device-mismatch retry, or
 * calls login3(), which saves the credentials, refreshes customer data and posts the outcome to
 * the UI thread. The emails and passwords fields carry the submitted values through these steps,
 * so login() must run first.
 */
package au.com.cytelix.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.cytelix.common.bauer.Bauer;
import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.FacebookActivity;
import au.com.cytelix.common.component.LogEvent;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.freewines.FreeWines;

import com.android.lang.AsyncTasks;

public class Login extends FacebookActivity{

	private int result;
	private String emails;
	private String passwords;
	private EditText email;
	private EditText password;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(U.getLayout("login"));
	    setTitles(U.strId("login"));
		
		user = CytelixApp.dbHelper.getUser();
		 
		email = (EditText) findViewById(U.getId("email"));		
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
				// Cancel goes to the app's start activity and finishes this one instead of
				// returning to the caller.
				Intent intent = new Intent(CytelixApp.getContext(), CytelixApp.getInit());
				startActivity(intent);
				finish();
			}
		});
		
		if(!FreeWines.isWineApp()) {
			TextView forget_password = (TextView) findViewById(U.getId("forget_password"));
			if(forget_password != null) {
				forget_password.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(CytelixApp.getContext(), ForgetPassword.class);
						startActivity(intent);
					}
				});
			}
		}
		
		// An email passed in the intent takes priority over the last address that signed in; this
		// local only prefills the field, and the emails field is set later in login().
		String emails;
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			emails = bundle.getString("email");
		} else {
			emails = CytelixApp.dbHelper.getApp("last_login");
		}
		if(!U.isNull(emails)) {
			email.setText(emails);
			// With an address known, the keyboard opens on the password field after 200 ms; Bauer
			// and FreeWines builds skip this.
			if(!Bauer.isBauer() && !FreeWines.isFreeWines()) {
				password = (EditText) findViewById(U.getId("password"));
				password.postDelayed(new Runnable() {
					public void run() {
						U.showKey(getActivity(), password);
					}
				}, 200);
			}
		} else {
			// Without an address the keyboard opens on the email field instead, except in Bauer
			// builds.
			if(!Bauer.isBauer()) {
				email = (EditText) findViewById(U.getId("email"));
				email.postDelayed(new Runnable() {
					public void run() {
						U.showKey(getActivity(), email);
					}
				}, 200);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		LogEvent.screen(LogEvent.sc_login);
	}	
	
	private void login() {
		EditText email = (EditText) findViewById(U.getId("email"));
		emails = email.getText().toString();
		if(!U.isNull(emails))
			emails = emails.trim();
		if(U.isNull(emails)) {
			String please_input = CytelixApp.getContext().getString(U.strId("please_input"));
			String email_str = U.getString("email");
			U.alert(this, please_input + " " + email_str);
		}  else {
			// FreeWines sign-in never reads a password field; a fixed value is sent instead.
			if(FreeWines.isFreeWines()) {
				passwords = "FREEWINES_PASSWORD_PLACEHOLDER";
			} else {
				EditText password = (EditText) findViewById(U.getId("password"));
				passwords = password.getText().toString();
				if(U.isNull(passwords)) {
					String please_input = CytelixApp.getContext().getString(U.strId("please_input"));
					String password_str = CytelixApp.getContext().getString(U.strId("password"));
					U.alert(this, please_input + " " + password_str);
					return;
				}
			}
			showProgress();
			// The first attempt passes "0" as the flag that login2() resends as "1" after the user
			// accepts the device-mismatch prompt.
			U.startTask(new AsyncTasks() {
				@Override
				public void run() {
					Salesforce sf = new Salesforce();
					result = sf.login(getActivity(), emails, passwords, CytelixApp.dbHelper.getAndroidId(), "0", "");
					Client.dump("login="+result);
					login2();
				}
			});
		} 
	}
	
	/**
	 * Dispatches on the login result: a negative value means no connection, 1 an email mismatch
	 * and 2 a different device; 0 and any other value are treated as success and go to login3().
	 */
	private void login2() {
		if(result < 0) {
			hideProgress();
			U.alert(this, U.strId("no_connection"));
		} else if(result == 1) {
			hideProgress();
			U.alert(this, U.strId("email_no_match"));
		} else if(result == 2) {
			hideProgress();
			// Confirming the device prompt retries with the flag set to "1"; a 0 reply proceeds,
			// and any other reply is dispatched here again, so a second 2 shows the prompt once
			// more. The negative button does nothing, so progress stays hidden and the form stays
			// usable.
			U.alert(this, U.strId("udid_no_match"), new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int id) {
	        		showProgress();
	        		U.startTask(new AsyncTasks() {
	    				@Override
	    				public void run() {
	    					Salesforce sf = new Salesforce();
	    					result = sf.login(getActivity(), emails, passwords, CytelixApp.dbHelper.getAndroidId(), "1", "");
	    					Client.dump("login2="+result);
	    					if(result == 0) {
	    						login3();
	    					} else {
	    						login2();
	    					}
	    				}
	    			});
	        	}
	        }, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int id) {
	        		
	        	}
	        });
		} else {
			login3();
		}
	}
	
	private void login3() {
		CytelixApp.dbHelper.saveApp("last_login", emails);
		user.setField("Email__c", emails);
		user.setField("Password__c", passwords);
		user.setField("Enabled__c", "true");
		CytelixApp.dbHelper.saveUser(user);
		// Only when queryCustomer(false) returns true is loginUpdate() run and the login
		// completed; otherwise a no-connection alert follows, even though the credentials are
		// already saved.
		updatet = CytelixApp.queryCustomer(false);
		if(updatet) {
			CytelixApp.loginUpdate();
		}
		// login3() is reached from the task's run(), so the outcome is posted to the UI thread
		// before any views are touched.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(!updatet) {
					hideProgress();
					U.alert(getActivity(), U.strId("no_connection"));
				} else {
					loginDone();
				}
			} 
		});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			return false;
		return true; // No further processing by parent activities
	}
	
	@Override
	protected void backButton() {
		ImageView ic_back_arrow = (ImageView) findViewById(U.getId("ic_back_arrow"));
		if(ic_back_arrow != null) {
			ic_back_arrow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(CytelixApp.getContext(), CytelixApp.getInit());
					startActivity(intent);
					finish();
				}
			});
		}
	}

}
