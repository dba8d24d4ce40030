/*
 * Shows the stored user's profile in a form, checks the edits and sends them to the server in the
 * background. loadUser fills the form from the SObject held by the local database helper. The
 * birthday field is set only through a date picker whose starting date lives in birthday_c.
 * saveUser checks email, mobile, birthday and home post code in that order, then copies the rest
 * of the form into user. It then calls saveProfile on a background task and hands the outcome to
 * save2 on the UI thread through the shared profileResult field.
 */
package au.com.cytelix.common.freewines;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.Salesforce;
import au.com.cytelix.common.component.BasicActivity;
import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.DatePickerDialogNoTitle;
import au.com.cytelix.common.component.LogEvent;
import au.com.cytelix.common.component.U;

import com.android.lang.AsyncTasks;
import com.android.lang.PhoneNumberFilter;
import com.sforce.android.soap.partner.sobject.SObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class ProfileFreeWines extends BasicActivity
{
	static final int DATE_DIALOG_ID = 1;
	
	/**
	 * Date the picker opens on; loadUser seeds it from DOB__c and mDateSetListener updates it, so
	 * reopening the picker shows the last chosen date.
	 */
	private Calendar birthday_c;
	private EditText birthday;
	/**
	 * The record being edited; saveUser writes form values into it, the background task sends it,
	 * and save2 stores it locally only when the server accepts it.
	 */
	private SObject user;
	/**
	 * Written by the background task and read by save2 on the UI thread; null there means no
	 * usable response and shows no_connection.
	 */
	private JSONObject profileResult = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(U.getLayout("profile"));
		
		setTitles(U.strId("profile"));
		
		birthday_c = Calendar.getInstance();
		birthday=(EditText)findViewById(U.getId("birthday"));
		// With no input type the soft keyboard is not offered, so the birthday can only be set
		// through the picker.
		birthday.setInputType(InputType.TYPE_NULL);
		birthday.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// The focus listener opens the picker on the tap that gives the field focus; this
				// covers later taps while it keeps focus, so one tap opens one picker.
				if(birthday.hasFocus()){
				createdDialog(0).show();
				}
		    }
		});
		birthday.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					createdDialog(0).show();
				}
			}
		});

		
		
		// birthday_c must already exist here, because loadUser sets its time from DOB__c.
		loadUser();

		Button saveBtn=(Button)findViewById(U.getId("save"));
		saveBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				saveUser();
			}			
		});
		
		// Both save buttons run the same saveUser.
		Button save2=(Button)findViewById(U.getId("save2"));
		save2.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				saveUser();
			}			
		});
		
		Button cancelBtn=(Button)findViewById(U.getId("cancelBtn"));
		cancelBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				finish();
			}			
		});
		
		//Mobile
		EditText mobile=(EditText)findViewById(U.getId("mobile"));
		mobile.addTextChangedListener(new PhoneNumberFilter());
		
		TableRow cytelix_terms=(TableRow)findViewById(U.getId("cytelix_terms"));
		cytelix_terms.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{				
				U.openTerms(getActivity());
			}
		});
		
		//versions
		TextView versions = (TextView) findViewById(U.getId("versions"));		
		// Shows the agree_term text, a newline, then the version label and the app's version name.
		versions.setText(U.getString("agree_term")+"\n"+
		U.getString("version")+" "+Client.getVersionName());

	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		LogEvent.screen(LogEvent.sc_profile);
	}  

	@Override
	public void onStart() 
	{
	  super.onStart();
	  Client.flurryStart(this);
	}
	
	@Override
	public void onStop() 
	{
	  super.onStop();
	  Client.flurryStop(this);
	}
	
	/**
	 * If no user is stored the screen closes without filling the form. DOB__c is shown with the
	 * pattern "dd MMM yyyy", which checkBirthday later parses back.
	 */
	private void loadUser()
	{
		user=CytelixApp.dbHelper.getUser();
		if(user==null){
			finish();
			return;
		}
		EditText email=(EditText)findViewById(U.getId("email"));
		email.setText(user.getField("Email__c"));
		
		EditText mobile=(EditText)findViewById(U.getId("mobile"));
		mobile.setText(user.getField("Mobile__c"));
		
		EditText firstname=(EditText)findViewById(U.getId("firstname"));
		firstname.setText(user.getField("FirstName__c"));
		
		EditText lastname=(EditText)findViewById(U.getId("lastname"));
		lastname.setText(user.getField("LastName__c"));
		
		EditText birthday=(EditText)findViewById(U.getId("birthday"));
		Long birthdayl = U.getDate(user.getField("DOB__c"));
		birthday_c.setTimeInMillis(birthdayl);
		birthday.setText(U.formatDate(birthdayl, "dd MMM yyyy"));
		
		EditText home_post_code=(EditText)findViewById(U.getId("home_post_code"));
		home_post_code.setText(user.getField("PostCode__c"));
		
		EditText work_post_code=(EditText)findViewById(U.getId("work_post_code"));
		work_post_code.setText(user.getField("WorkPostCode__c"));
		
		ToggleButton acceptMsg=(ToggleButton)findViewById(U.getId("acceptMsg"));
		// ReceiveComms__c is read as text and turned into the toggle state; saveUser writes it
		// back as "true" or "false".
		acceptMsg.setChecked(U.getBoolean(user.getField("ReceiveComms__c")));
	}
	
	/**
	 * Compares the email on the in-memory user, which saveUser overwrites with the edited value,
	 * against the one in the database; gives false when nothing is stored.
	 */
	private boolean isChangeEmail()
	{
		String email1 = user.getField("Email__c");
		SObject user2=CytelixApp.dbHelper.getUser();
		if(user2==null){
			return false;
		}else{
			String email2 = user2.getField("Email__c");
			if(!email1.equals(email2)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true only when the field is filled and the age is at least 18; only then
	 * is DOB__c written. On failure the alert's button reopens the picker.
	 */
	private boolean checkBirthday(){
		boolean ret = false;
		EditText birthday=(EditText)findViewById(U.getId("birthday"));
		String  birthdays = birthday.getText().toString();
		// An empty field gets the same at_least_18 alert as an under-age date.
		if(U.isNull(birthdays)){
			U.alert(this, U.getString("at_least_18"), new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					createdDialog(0).show();
				}
				
			});
		}else{
			Long birthdayDate = U.getDate(birthdays, "dd MMM yyyy");
			Calendar  cal1 = Calendar.getInstance();	
			Calendar  cal2 = Calendar.getInstance();
			cal2.setTimeInMillis(birthdayDate);
			// Calendar years are subtracted, less one while this year's birthday is still to come.
			// For example, born 1 June 2000 gives 17 on 31 May 2018 and 18 from 1 June 2018.
			int year = cal1.get(Calendar.YEAR) - cal2.get(Calendar.YEAR);
			if (cal1.get(Calendar.MONTH) < cal2.get(Calendar.MONTH) || (cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
					&& cal1.get(Calendar.DAY_OF_MONTH) < cal2.get(Calendar.DAY_OF_MONTH)))
				year--;
			Client.dump("year="+year);
			if(year<18){
				U.alert(this, U.getString("at_least_18"), new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						createdDialog(0).show();
					}
					
				});
			}else{
				// Stored through the one-argument U.formatDate, not the "dd MMM yyyy" display
				// pattern.
				user.setField("DOB__c",  U.formatDate(birthdayDate)); 
				ret = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * Each failed check shows an alert whose button focuses the bad field (the birthday check
	 * reopens the picker) and returns. Fields that passed earlier have already been written into
	 * user, so the in-memory record can be partly updated, but nothing is sent or saved. The
	 * optional fields are copied and the request started only after every check passes.
	 */
	private void saveUser()
	{
		SObject user2=CytelixApp.dbHelper.getUser();
		// Copies the stored password onto the record being sent, so the profile goes out with the
		// password from the database.
		user.setField("Password__c", user2.getField("Password__c"));
		
		//Email
		EditText email=(EditText)findViewById(U.getId("email"));
		String emails = email.getText().toString();
		if(!U.isNull(emails)){
			// The trimmed value is the one validated and stored.
			emails = emails.trim();
		}
		if(!U.isValidEmail(emails)){
			U.alert(this, U.strId("invalid_email"), new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					EditText email=(EditText)findViewById(U.getId("email"));
					email.requestFocus();
				}
				
			});
			return;
		}
		user.setField("Email__c",emails);
		
		//Mobile
		EditText mobile=(EditText)findViewById(U.getId("mobile"));
		String mobiles = mobile.getText().toString();
		if(U.isNull(mobiles)){
			U.alert(this, U.getString("please_input")+" "+U.getString("mobile"), new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					EditText mobile=(EditText)findViewById(U.getId("mobile"));
					mobile.requestFocus();
				}
				
			});
			return;
		}
		// The mobile number is stored as typed, without trimming.
		user.setField("Mobile__c", mobile.getText().toString());
		
		//Birthday
		if(!checkBirthday())
		{
			return;
		}
		
		//home_post_code
		EditText home_post_code=(EditText)findViewById(U.getId("home_post_code"));
		String home_post_codes = home_post_code.getText().toString();
		if(U.isNull(home_post_codes)){
			U.alert(this, U.getString("please_input")+" "+U.getString("home_post_code"), new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					EditText home_post_code=(EditText)findViewById(U.getId("home_post_code"));
					home_post_code.requestFocus();
				}
				
			});
			return;
		}
		user.setField("PostCode__c", home_post_code.getText().toString());
		
		EditText firstname=(EditText)findViewById(U.getId("firstname"));
		// First name, last name and work post code are copied without checks, so empty values are
		// allowed.
		user.setField("FirstName__c", firstname.getText().toString());
		
		EditText lastname=(EditText)findViewById(U.getId("lastname"));
		user.setField("LastName__c", lastname.getText().toString());
		
		EditText work_post_code=(EditText)findViewById(U.getId("work_post_code"));
		user.setField("WorkPostCode__c", work_post_code.getText().toString());
		
		ToggleButton acceptMsg=(ToggleButton)findViewById(U.getId("acceptMsg"));
		if(acceptMsg.isChecked()){
			user.setField("ReceiveComms__c", "true");
		}else{
			user.setField("ReceiveComms__c", "false");
		}

		// The progress indicator stays up until save2 hides it on the UI thread.
		showProgress();
		U.startTask(new AsyncTasks()
		{
			@Override
			public void run()
			{
				Salesforce sf=new Salesforce();				
				// saveProfile runs off the UI thread. Its result goes into the field, and save2 is
				// posted back because it shows dialogs and closes the screen.
				profileResult=sf.saveProfile(getActivity(), user);	
				
			    runOnUiThread(new Runnable() {

			          public void run() {
			        	  save2();
			          }
			        });
			}
		});
	}
	
	/**
	 * If check_email is "1" the email alert appears and the screen stays open. Otherwise it
	 * records the current time in lastChangePwdTime, saves user to the local database, logs the
	 * save and closes. An exception is printed and leaves the screen open.
	 */
	private void save2(){
		try
		{
			hideProgress();
			
			if(profileResult==null){
				U.alert(this, U.strId("no_connection"));
			}else{
				String check_email=U.json(profileResult, "check_email");
				if("1".equals(check_email)){
					U.alert(this, U.strId("email_exist_other"));
				}else{
					java.util.Date date=new java.util.Date();
					CytelixApp.lastChangePwdTime=date.getTime();
					
					CytelixApp.dbHelper.saveUser(user);
					LogEvent.event(LogEvent.ev_profile_save);
					LogEvent.setProfile();
					finish();
				}
			}
		}	catch (Exception e)
		{
			e.printStackTrace();				
		}
	}
	
	/**
	 * The picker's month is zero-based like Calendar.MONTH, so it goes straight into birthday_c;
	 * for example 2000, 5, 1 shows as "01 Jun 2000" in an English locale.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() 
	{
         public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
         	birthday_c.set(Calendar.YEAR, year);
    		birthday_c.set(Calendar.MONTH, monthOfYear);
    		birthday_c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
    		SimpleDateFormat  sdf = new SimpleDateFormat("dd MMM yyyy");  
    		birthday.setText(sdf.format(birthday_c.getTime()));  
     }
	};	
	
	/**
	 * The id is ignored; each call builds a new dialog titled with the birthday string and opened
	 * at birthday_c's date.
	 */
	protected Dialog createdDialog(int id) {
		DatePickerDialog daDialog= new DatePickerDialogNoTitle(this,
				mDateSetListener,
				birthday_c.get(Calendar.YEAR),
				birthday_c.get(Calendar.MONTH),
				birthday_c.get(Calendar.DAY_OF_MONTH));	
		
		daDialog.setTitle(U.getString("birthday"));
		
		return daDialog;
	}
}
