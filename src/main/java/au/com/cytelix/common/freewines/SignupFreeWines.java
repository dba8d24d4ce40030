/*
 * Collects a signup form, checks it field by field, copies each accepted value onto the locally
 * held user record, then sends a signup request in the background. The checks run as one fixed
 * chain: saveUser calls checkEmail, then checks the mobile, then calls checkBirthday, then checks
 * the home post code. Any failure shows an alert and stops the chain; the alert's button refocuses
 * the failing field or reopens the date picker. When the background call returns, saveUser2 runs
 * on the UI thread and reads the shared signupResult field. It then either offers the login screen
 * for an existing email, or stores pre-loaded offers and starts the main app.
 */
package au.com.cytelix.common.freewines;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import au.com.cytelix.common.Login;
import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.Salesforce;
import au.com.cytelix.common.component.BasicActivity;
import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.DatePickerDialogNoTitle;
import au.com.cytelix.common.component.LogEvent;
import au.com.cytelix.common.component.U;

import com.android.lang.AsyncTasks;
import com.android.lang.PhoneNumberFilter;
import com.facebook.Session;
import com.sforce.android.soap.partner.sobject.SObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignupFreeWines extends BasicActivity {
	static final int DATE_DIALOG_ID = 1; 
	/**
	 * The picker's working date: it starts as today and mDateSetListener updates it, so reopening
	 * the picker starts on the last chosen date.
	 */
	private Calendar birthday_c;
	private EditText birthday;
	
	/**
	 * Loaded in onCreate after deleteAccount runs; the checks write fields into it as each one
	 * passes, and it is saved locally both before and after the signup call.
	 */
	protected SObject user;
	
	/**
	 * Written by the background task and read by saveUser2 on the UI thread; null is reported as
	 * no connection.
	 */
	private JSONObject signupResult = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(U.getLayout("signup_freewines"));
		setTitles(U.strId("signup"));
		
		ImageView ic_back_arrow = (ImageView) findViewById(U.getId("ic_back_arrow"));
		// The arrow is hidden here even though backButton attaches a handler to it when present.
		ic_back_arrow.setVisibility(View.GONE);
		
		CytelixApp.deleteAccount();
		
		user = CytelixApp.dbHelper.getUser();
		
		Button saveBtn = (Button)this.findViewById(U.getId("save"));
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Save does nothing without a stored user, since every check writes into that
				// record.
				if (user!=null){
					saveUser();
				}
			}
		});
		
		Button cancelBtn = (Button)this.findViewById(U.getId("cancelBtn"));
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Cancel goes to the app's initial activity and closes this screen, the same
				// target as the back arrow.
				Intent intent = new Intent(CytelixApp.getContext(), CytelixApp.getInit());
				startActivity(intent);
				finish();
			}
		});
		
		EditText mobile = (EditText)this.findViewById(U.getId("mobile"));
		mobile.addTextChangedListener(new PhoneNumberFilter());
		
		TableRow terms = (TableRow)findViewById(U.getId("terms"));
        terms.setOnClickListener(new View.OnClickListener(){
      		@Override
      		public void onClick(View v) {
      			U.openTerms(getActivity());
      		}
        });
        
        TextView versions = (TextView)findViewById(U.getId("versions"));
        versions.setText(U.getString("register_note")+"\n"+U.getString("version")+": "+Client.getVersionName());
        
        // get the current date
        birthday_c = Calendar.getInstance();
        birthday = (EditText)this.findViewById(U.getId("birthday"));
        // TYPE_NULL keeps the keyboard from opening, so the date can only come from the picker.
        birthday.setInputType(InputType.TYPE_NULL);
        // open the date picker on click or focus
        birthday.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// A tap only opens the picker if the field already has focus; a first tap gives
        		// focus, which the focus listener handles, so one tap does not open two dialogs.
        		if (birthday.hasFocus()){
        			createdDialog(0).show();
        		}
        	}
        });
        
        birthday.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus){
					createdDialog(0).show();
				}
			}        	
        });
        
       
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		LogEvent.screen(LogEvent.sc_register);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Client.flurryStart(this);
	}
	 
	@Override
	public void onStop() {
		super.onStop();
		Client.flurryStop(this);
	}
	
	private boolean checkBirthday(){
		boolean r = false;
		EditText birthday = (EditText)this.findViewById(U.getId("birthday"));
		String birthdays = birthday.getText().toString();
		// An empty birthday gets the same under-18 alert, and its button opens the picker.
		if (U.isNull(birthdays)){
			U.alert(this, U.getString("at_least_18"), new DialogInterface.OnClickListener() { 
      			@Override
    			public void onClick(DialogInterface dialog, int id) {
          			createdDialog(0).show();
    			}
    		});  
		}else{
			// Parsed with the same "dd MMM yyyy" pattern the picker listener writes.
			Long birthdayDate = U.getDate(birthdays,"dd MMM yyyy");
      		
			final Calendar cal1 = Calendar.getInstance();
    		final Calendar cal2 = Calendar.getInstance();
    		cal2.setTimeInMillis(birthdayDate);
    		// Age counts calendar years, less one while this year's birthday is still to come.
    		int year = cal1.get(Calendar.YEAR)-cal2.get(Calendar.YEAR);
    		// Example: today is day 10 of a month and the birthday is day 15 of that month, 18
    		// calendar years earlier; year starts at 18, the months match and 10 < 15, so year
    		// drops to 17 and the signup is refused.
    		if (cal1.get(Calendar.MONTH) < cal2.get(Calendar.MONTH) || (cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
    				&& cal1.get(Calendar.DAY_OF_MONTH) < cal2.get(Calendar.DAY_OF_MONTH)))
    			year--;
    		Client.dump("year="+year);
    		if (year<18){
    			U.alert(this, U.getString("at_least_18"), new DialogInterface.OnClickListener() { 
          			@Override
        			public void onClick(DialogInterface dialog, int id) {
              			createdDialog(0).show();
        			}
        		});  
    		}else{
    			// DOB is stored only once the age check passes.
    			user.setField("DOB__c", U.formatDate(birthdayDate));
    			r = true;
    		}
		}
		
		return r;
	}
		
	private void saveUser(){
		if(checkEmail()){
			EditText mobile = (EditText)this.findViewById(U.getId("mobile"));
			String mobiles = mobile.getText().toString();
			if (U.isNull(mobiles)){
				U.alert(this, U.getString("please_input")+" "+U.getString("mobile"), new DialogInterface.OnClickListener() { 
          			@Override
        			public void onClick(DialogInterface dialog, int id) {
        				EditText mobile = (EditText)findViewById(U.getId("mobile"));
        				mobile.requestFocus();
        			}
        		});
			}else{
				// Stored before the birthday check, so if a later check fails, the fields already
				// accepted stay set on the in-memory user.
				user.setField("Mobile__c", mobile.getText().toString());
				if (checkBirthday()){
					EditText home_post_code = (EditText)this.findViewById(U.getId("home_post_code"));
					String home_post_codes = home_post_code.getText().toString();
					if (U.isNull(home_post_codes)){
						U.alert(this, U.getString("please_input")+" "+U.getString("home_post_code"), new DialogInterface.OnClickListener() { 
		          			@Override
		        			public void onClick(DialogInterface dialog, int id) {
		        				EditText home_post_code = (EditText)findViewById(U.getId("home_post_code"));
		        				home_post_code.requestFocus();
		        			}
		        		});
					}else{
						user.setField("PostCode__c", home_post_code.getText().toString());
		
						// First name, last name and work post code have no checks and are stored
						// as typed, empty included.
						EditText firstname = (EditText)this.findViewById(U.getId("firstname"));
						user.setField("FirstName__c", firstname.getText().toString());
						EditText lastname = (EditText)this.findViewById(U.getId("lastname"));
						user.setField("LastName__c", lastname.getText().toString());
						EditText work_post_code = (EditText)this.findViewById(U.getId("work_post_code"));
						user.setField("WorkPostCode__c", work_post_code.getText().toString());
						
						user.setField("Password__c", "YOUR_FREEWINES_PASSWORD");
		
						// Saved locally before the network call, so the entered fields persist
						// whatever the reply.
						CytelixApp.dbHelper.saveUser(user);
						
						// Hidden again at the start of saveUser2.
						showProgress();
						
						U.startTask(new AsyncTasks() {
							public void run() {
								Salesforce sf = new Salesforce();
								// Only the email, password, udid and region fields are sent in
								// this call.
								signupResult = sf.signup2(CytelixApp.getContext(), user.getField("Email__c"),user.getField("Password__c"), user.getField("udid__c"),user.getField("Region__c"));
								
								// saveUser2 shows dialogs and starts activities, so it is posted
								// back to the UI thread.
								runOnUiThread(new Runnable() {
		        					public void run() {
		        						saveUser2();
		        					}            		
		        				});
							}
						});
					}
				}
			}
		}
	}
	
	private boolean checkEmail(){
		EditText email = (EditText)this.findViewById(U.getId("email"));
		String emails = email.getText().toString();
		if (!U.isNull(emails)){
			// Trimmed before validation and storage, so surrounding spaces do not make an address
			// fail.
			emails = emails.trim();
		}
		if (U.isNull(emails) || !U.isValidEmail(emails)){
			U.alert(this, U.strId("invalid_email"), new DialogInterface.OnClickListener() { 
      			@Override
    			public void onClick(DialogInterface dialog, int id) {
    				EditText email = (EditText)findViewById(U.getId("email"));
    				email.requestFocus();
    			}
    		});
			return false;
		}else{
			user.setField("Email__c", emails);
		}
		
		return true;
	}
	private void saveUser2(){ 
		
		try{
			hideProgress();
			if (signupResult == null){
				U.alert(this, U.strId("no_connection"));
			}else{
				String check_email = U.json(signupResult,"check_email");
				// A check_email of "1" means the address is already registered. The first button
				// opens Login with the email; the second only closes the alert so the user can
				// edit the form.
				if ("1".equals(check_email)){
					U.alert(this, U.strId("email_exist"), new DialogInterface.OnClickListener() { 
		      			@Override
		    			public void onClick(DialogInterface dialog, int id) {
		      				Intent intent = new Intent(CytelixApp.getContext(), Login.class);
		    				Bundle bundle = new Bundle();
		    				EditText email = (EditText)findViewById(U.getId("email"));
		    				// Uses the raw field text, not the trimmed value stored on user.
		    				String emails = email.getText().toString();
		    				bundle.putString("email", emails);
		    				intent.putExtras(bundle);
		    				startActivity(intent);
		    				finish();
		    			}
		    		}, new DialogInterface.OnClickListener() { 
		      			@Override
		    			public void onClick(DialogInterface dialog, int id) {
		    			}
		    		});
				}else{
					// A reply without the pre-load list loads none.
					JSONArray pre_load = signupResult.optJSONArray("pre_load");
					if (pre_load!=null){
						for (int i=0;i<pre_load.length();i++){
							JSONObject preLoadOffer = (JSONObject)pre_load.get(i);
							CytelixApp.saveOfferPreLoad(preLoadOffer);
						}
					}
					
					// Saved again after a successful reply, then this screen finishes so Back does
					// not return to the form.
					CytelixApp.dbHelper.saveUser(user);
					CytelixApp.startMainApp(getActivity(), false);
					finish();
				}
			}			
		}catch(Exception e){
			e.printStackTrace();
		}
	}	
	
	@Override
	protected void backButton(){
		ImageView ic_back_arrow = (ImageView) findViewById(U.getId("ic_back_arrow"));
		if (ic_back_arrow != null) {
	        ic_back_arrow.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	Intent intent = new Intent(CytelixApp.getContext(), CytelixApp.getInit());
					startActivity(intent);
					finish();

		        }
	        });
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    Client.dump("requestCode="+requestCode+ " resultCode="+resultCode);
     	// Every result is logged, then forwarded to the active Facebook session.
     	Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
	
	// the callback received when the user "sets" the date in the dialog
	private DatePickerDialog.OnDateSetListener mDateSetListener =
	    new DatePickerDialog.OnDateSetListener() {

	        public void onDateSet(DatePicker view, int year, 
	                              int monthOfYear, int dayOfMonth) {
	        	
	        	birthday_c.set(Calendar.YEAR, year);
	        	birthday_c.set(Calendar.MONTH, monthOfYear);
	        	birthday_c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	        	
	        	// The same pattern checkBirthday parses back.
	        	SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
	        	birthday.setText(sdf.format(birthday_c.getTime()));
	        }
	    };
	   
	/**
	 * The id is ignored; each call builds a new dialog opened at birthday_c.
	 */
	protected Dialog createdDialog(int id) {
	       DatePickerDialog dialog = new DatePickerDialogNoTitle(this, mDateSetListener, birthday_c.get(Calendar.YEAR), birthday_c.get(Calendar.MONTH), birthday_c.get(Calendar.DAY_OF_MONTH));
	       dialog.setTitle(U.getString("birthday"));
	       return dialog;
	    }
}
