/*
 * Runs the sign-up form: it validates the entered email and password, writes the form values into
 * the locally stored user record, and sends the sign-up to Salesforce on a background task. The
 * `user` record is loaded once in onCreate and then changed by the check methods and by saveUser.
 * `signupResult` is written by the background task and read by saveUser2, which is posted back to
 * the UI thread. On a good reply, saveUser2 stores any pre-load offers, records the password time
 * and the app flags, opens the main screen if needed and finishes.
 */
package au.com.cytelix.common.citibank;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import au.com.cytelix.common.Login;
import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.Salesforce;
import au.com.cytelix.common.bauer.Bauer;
import au.com.cytelix.common.component.BasicActivity;
import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.page.MainActivity;

import com.android.lang.AsyncTasks;
import com.android.lang.PhoneNumberFilter;
import com.sforce.android.soap.partner.sobject.SObject;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignupCitiBank extends BasicActivity {
	static final int DATE_DIALOG_ID = 1;
	/**
	 * Loaded from the local database in onCreate. The save button does nothing while it is null.
	 * checkEmail writes Email__c into it and checkConfirmPassword writes Password__c.
	 */
	private SObject user;
	/**
	 * Set by the background sign-up task and read by saveUser2. It stays null when no reply came
	 * back, and saveUser2 then shows the no-connection alert.
	 */
	private JSONObject signupResult = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(U.getLayout("signup_citibank"));
		setTitles(U.strId("signup"));

		ImageView ic_back_arrow = (ImageView)findViewById(U.getId("ic_back_arrow"));
		// Hidden on this screen, though backButton still attaches a click handler to it if the
		// view exists.
		ic_back_arrow.setVisibility(View.GONE);
		
		user = CytelixApp.dbHelper.getUser();
		
		Button saveBtn = (Button)findViewById(U.getId("save"));
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (user!=null)
					saveUser();
			}
		});
		
		Button cancelBtn = (Button)findViewById(U.getId("cancelBtn"));
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel starts the activity returned by CytelixApp.getInit() and finishes this
				// one, so the form is not left on the back stack.
				Intent intent = new Intent(CytelixApp.getContext(), CytelixApp.getInit());
				startActivity(intent);
				finish();
			}
		});
		
		EditText confirm_password = (EditText)findViewById(U.getId("confirm_password"));
		confirm_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Gives early feedback when the confirm field loses focus, and only when both
				// fields are non-empty. saveUser repeats the check through checkConfirmPassword,
				// so this alert alone does not block saving.
				if (!hasFocus) {
					EditText password = (EditText)findViewById(U.getId("password"));
					String passwords = password.getText().toString();
					
					EditText confirm_password = (EditText)findViewById(U.getId("confirm_password"));
					String confirm_passwords = confirm_password.getText().toString();
					if (!U.isNull(passwords) && !U.isNull(confirm_passwords) && 
							!passwords.equals(confirm_passwords)) {
							U.alert(getActivity(),
									U.strId("password_no_match"),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
											EditText confirm_password = (EditText)findViewById(U.getId("confirm_password"));
											// After the alert is dismissed, focus goes back to the
											// confirm field so the user can retype it.
											confirm_password.requestFocus();	
										}
									});
						}
					
				}
			}
		});
		
		EditText mobile = (EditText)findViewById(U.getId("mobile"));
    	// Attaches PhoneNumberFilter as a text watcher, so it runs on each change to the mobile
    	// field.
    	mobile.addTextChangedListener(new PhoneNumberFilter());
    	
    	ToggleButton acceptMsg = (ToggleButton)findViewById(U.getId("acceptMsg"));
    	// Opt-in starts checked. saveUser turns its state into ReceiveComms__c.
    	acceptMsg.setChecked(true);
    	
    	// BIN rows are shown only when Citibank.isCitibank() is true. saveUser tests the same flag
    	// to require the BIN and to send it.
    	if (Citibank.isCitibank()) {
    		TableRow bin_number_space_line = (TableRow)findViewById(U.getId("bin_number_space_line"));
    		bin_number_space_line.setVisibility(View.VISIBLE);
    		
    		TableRow bin_number_line = (TableRow)findViewById(U.getId("bin_number_line"));
    		bin_number_line.setVisibility(View.VISIBLE);
    		
    		TableRow bin_number_note_line = (TableRow)findViewById(U.getId("bin_number_note_line"));
    		bin_number_note_line.setVisibility(View.VISIBLE);
    	}

    	TableRow terms = (TableRow)findViewById(U.getId("terms"));
    	terms.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			U.openTerms(getActivity());
 			}
		});
    	
    	TextView versions = (TextView)findViewById(U.getId("versions"));
    	// Shows the agreement text, a line break, then the version label, ": " and the version
    	// name from Client.
    	versions.setText(U.getString("agree_term") + "\n" + U.getString("version") + ": " + Client.getVersionName());
	}
	
	@Override
    public void onStart()
    {
        super.onStart();
        // Paired with Client.flurryStop in onStop, so the calls cover only the time the screen is
        // started.
        Client.flurryStart(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Client.flurryStop(this);
    }
    
    private void saveUser() {
    	// The checks are chained, so each runs only if the one before it passed and at most one
    	// alert appears. If email and password are both bad, only the email alert shows.
    	boolean b = true;
    	
    	b = checkEmail();
    	
    	if (b) {
    		b = checkPassword();
    	}
    	
    	if (b) {
    		b = checkConfirmPassword();
    	}
		
		if (!b)
			return;
    	
    	if (Citibank.isCitibank()) {
	    	EditText bin_number = (EditText)findViewById(U.getId("bin_number"));
			String bins = bin_number.getText().toString();
			// The BIN must be exactly 7 characters. For example, "123456" (6) and "12345678" (8)
			// are both rejected. Only the length is checked here, not whether the characters are
			// digits.
			if (U.isNull(bins) || bins.length() != 7) {
				U.alert(this,
						U.strId("check_bin"),
						new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog,int id) {
				    			EditText bin_number = (EditText)findViewById(U.getId("bin_number"));
				    			bin_number.requestFocus();
				    		}
				    	});
				return;
			}
    	}
		
		// BIN__c is copied only after the length check above passed. The background task later
		// reads it back from `user`.
		if (Citibank.isCitibank()) {
			EditText bin_number = (EditText)findViewById(U.getId("bin_number"));
			user.setField("BIN__c", bin_number.getText().toString());
		}

    	EditText firstname = (EditText)findViewById(U.getId("firstname"));
    	user.setField("FirstName__c", firstname.getText().toString());

    	EditText lastname = (EditText)findViewById(U.getId("lastname"));
    	user.setField("LastName__c", lastname.getText().toString());

    	EditText mobile = (EditText)findViewById(U.getId("mobile"));
    	user.setField("Mobile__c", mobile.getText().toString());
    	
    	// City is not stored for Bauer builds.
    	if (!Bauer.isBauer()) {
	    	EditText city = (EditText)findViewById(U.getId("city"));
	    	user.setField("City__c", city.getText().toString());
    	}
    	
    	ToggleButton acceptMsg = (ToggleButton)findViewById(U.getId("acceptMsg"));
    	// ReceiveComms__c is stored as the string "true" or "false", not as a boolean.
    	if (acceptMsg.isChecked())
    		user.setField("ReceiveComms__c", "true");
    	else
    		user.setField("ReceiveComms__c", "false");
    	
    	// The entered details are saved locally before the network call. They stay saved even if
    	// the sign-up then fails or there is no connection.
    	CytelixApp.dbHelper.saveUser(user);
    	
    	showProgress();
    	
    	// The network call runs off the UI thread. Both sign-up variants send email, password,
    	// udid__c and Region__c read back from `user`, and the Citibank one also sends BIN__c. The
    	// result is stored in the field first and then saveUser2 is posted to the UI thread,
    	// because it touches views and dialogs.
    	U.startTask(new AsyncTasks() {
			@Override
			public void run() {
				Salesforce sf = new Salesforce();
				if (Citibank.isCitibank())
					signupResult = sf.signupCitibank(CytelixApp.getContext(), 
			    			user.getField("Email__c"), user.getField("Password__c"), user.getField("udid__c"), user.getField("Region__c"),
			    			user.getField("BIN__c"));
				else
					signupResult = sf.signup2(CytelixApp.getContext(), 
							user.getField("Email__c"), user.getField("Password__c"), user.getField("udid__c"), user.getField("Region__c"));
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						saveUser2();
					}
				});
			}
    	});
	}
    
    private boolean checkEmail() {
    	boolean b = true;

    	EditText email = (EditText)findViewById(U.getId("email"));
    	String emails = email.getText().toString();
    	if (!U.isNull(emails)) {
    		// Trimming happens only after the null check. The trimmed value is the one validated
    		// and stored as Email__c.
    		emails = emails.trim();
    	}
    	if (U.isNull(emails) || !U.isValidEmail(emails)) {
    		U.alert(this,
    				U.strId("invalid_email"),
    				new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog,int id) {
		    				EditText email = (EditText)findViewById(U.getId("email"));
		    				email.requestFocus();
		    			}
		    		});
    		b = false;
    	} else {
    		user.setField("Email__c", emails);
    	}
    	
    	return b;
    }
    
    private boolean checkPassword() {
    	boolean b = true;
    	EditText password = (EditText)findViewById(U.getId("password"));
    	String passwords = password.getText().toString();
    	// A password needs at least 6 characters. For example, "abc12" is rejected and "abc123"
    	// passes. The text is not trimmed, so spaces count. Nothing is stored here; the password
    	// reaches `user` only in checkConfirmPassword.
    	if (U.isNull(passwords) || passwords.length() < 6)
		{
    		b = false;
			hideProgress();
			
			U.alert(this,
        			U.strId("password_must"),
		    		new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog,int id) {
		    				EditText password = (EditText)findViewById(U.getId("password"));
		    				password.requestFocus();
		    			}
		    		});
		}
    	
    	return b;
    }
    
    private boolean checkConfirmPassword() {
    	boolean b = true;
    	EditText password = (EditText)findViewById(U.getId("password"));
    	String passwords = password.getText().toString();
    	EditText confirm_password = (EditText)findViewById(U.getId("confirm_password"));
    	String confirm_passwords = confirm_password.getText().toString();
    	// This is an exact, case-sensitive comparison. Two empty fields would match, but
    	// checkPassword has already rejected an empty password before this runs.
    	if (!passwords.equals(confirm_passwords))
		{
    		b = false;
			hideProgress();
			U.alert(this,
        			U.strId("password_no_match"),
		    		new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog,int id) {
		    				EditText confirm_password = (EditText)findViewById(U.getId("confirm_password"));
		    				confirm_password.requestFocus();
		    			}
		    		});
		} else {
			// Password__c is set only when both password checks have passed.
			user.setField("Password__c", passwords);
		}
    	
    	return b;
    }
    
    private void saveUser2() {
    	try {
    		hideProgress();
    		
    		// A null result means the background call produced no reply.
    		if (signupResult==null) {
    			U.alert(this, U.strId("no_connection"));
    		} else {
    			String check_email = U.json(signupResult, "check_email");
    			// check_email "1" means the address is already registered. The first listener
    			// opens Login with the typed email and finishes this screen. The second does
    			// nothing, which leaves the form open for editing.
    			if ("1".equals(check_email)) {
    				U.alert(this,
	    					U.strId("email_exist"),
	    					new DialogInterface.OnClickListener() {
	    	    				public void onClick(DialogInterface dialog,int id) {
	    	    					Intent intent = new Intent(CytelixApp.getContext(), Login.class);
	    		    				Bundle bundle = new Bundle();
	    		    				
	    		    				EditText email = (EditText)findViewById(U.getId("email"));
	    	        		    	// This re-reads the raw field text, not the trimmed value
	    	        		    	// stored in `user`.
	    	        		    	String emails = email.getText().toString();
	    		    				
	    			    			bundle.putString("email", emails);
	    			    			intent.putExtras(bundle);
	    			    			
	    							startActivity(intent);
	    				    		finish();
	    					    }
	    		    		},
    	    				new DialogInterface.OnClickListener() {
    		    				public void onClick(DialogInterface dialog,int id) {
    	    					}
    	    				});
    			} else {
    				if (Citibank.isCitibank()) {
	    				String check_bin = U.json(signupResult, "check_bin");
	    				// check_bin "1" means the BIN was refused. The return keeps the form open,
	    				// although the local record already holds that BIN from saveUser.
	    				if ("1".equals(check_bin)) {
	    					U.alert(this, U.strId("invalid_bin"));
	    					return;
	    				}
    				}
    				
    				// A reply without the pre-load list loads none.
    				JSONArray pre_load = signupResult.optJSONArray("pre_load");
    				if (pre_load != null) {
    					for (int i=0; i<pre_load.length(); i++) {
    						// Each element is cast to JSONObject. A non-object element throws,
    						// which is caught below, so the remaining offers and the rest of the
    						// success steps are skipped.
    						JSONObject preLoadOffer = (JSONObject)pre_load.get(i);
    						CytelixApp.saveOfferPreLoad(preLoadOffer);
    					}
    				}
    				
    				Date date = new Date();
    				// This records when the password was set, for use elsewhere through
    				// CytelixApp.
    				CytelixApp.lastChangePwdTime = date.getTime();

    				// The user is saved again after a successful reply, followed by the app flags
    				// "logout" = "false" and "splash" = "1".
    				CytelixApp.dbHelper.saveUser(user);
    				CytelixApp.dbHelper.saveApp("logout", "false");
    				
					CytelixApp.dbHelper.saveApp("splash", "1");
					// MainActivity is started only when no main tab exists. Otherwise finishing
					// this activity alone leaves the existing one in place.
					if (CytelixApp.getMainTab() == null) {
						Intent intent = new Intent(CytelixApp.getContext(), MainActivity.class);
						startActivity(intent);
					}

    				finish();
    			}
    		}
    	} catch (Exception e) {
    		// Any failure while handling the reply is printed and swallowed. The progress
    		// indicator has already been hidden at the start of the try block.
    		e.printStackTrace();
		}
    }
    
    private void selectGender() {
    	// Builds a list dialog from the "gender_list" array resource, looked up by name. The
    	// tapped index selects the same array entry, which is written into the gender text view.
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        String gender = U.getString("gender");
        builder.setTitle(gender);
        
        int resId = getResources().getIdentifier("gender_list", "array", getPackageName());
        builder.setItems(resId,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int index) {
                            int resId = getResources().getIdentifier("gender_list", "array", getPackageName());
                        	TextView gender = (TextView)findViewById(U.getId("gender"));
                            String genders = getResources().getStringArray(resId)[index];
                            gender.setText(genders);
                        }
                    });

        AlertDialog alert = builder.create();
        alert.show();
    }
    
    @Override
	protected void backButton() {
		// The null check covers layouts without a back arrow. The handler mirrors the cancel
		// button and returns to the init activity.
		ImageView ic_back_arrow = (ImageView)findViewById(U.getId("ic_back_arrow"));
		if (ic_back_arrow != null) {
			ic_back_arrow.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Intent intent = new Intent(CytelixApp.getContext(), CytelixApp.getInit());
					startActivity(intent);
					finish();
				}
			});
		}
	}
    
    
}
