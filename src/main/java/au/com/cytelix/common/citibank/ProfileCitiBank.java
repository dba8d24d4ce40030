/*
 * Lets the stored user edit the profile: email, names, mobile, city and the communications toggle,
 * plus a seven-character BIN in the Citibank app. Saving validates email and BIN, copies the form
 * into the user record and sends it through Salesforce.saveProfile on a worker thread. Only an
 * accepted reply records the change time, stores the user locally and closes the screen. Date and
 * gender pickers fill the birthday and gender fields.
 */
package au.com.cytelix.common.citibank;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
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
import au.com.cytelix.common.component.U;

import com.android.lang.AsyncTasks;
import com.android.lang.PhoneNumberFilter;
import com.sforce.android.soap.partner.sobject.SObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class ProfileCitiBank extends BasicActivity {
	/**
	 * Loaded in loadUser and edited in place by saveUser, so it keeps the form values even when
	 * the server rejects them.
	 */
	private SObject user;
	private EditText birthday;
	private Calendar birthday_c;
	private SObject extra;
	/**
	 * Written by the worker thread in saveUser and read by save2 on the UI thread; null means no
	 * reply.
	 */
	private JSONObject profileResult = null;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(U.getLayout("profile_citibank"));
	    
	    this.setTitles(U.strId("profile"));
	    
	    // If no user is stored this finishes the activity, but the listeners below are still
	    // attached.
	    loadUser();
	    
	    // Watch for button clicks.
        Button saveBtn = (Button) this.findViewById(U.getId("save"));
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
            	saveUser();
            }
        });
        
        
        // Both save buttons run the same saveUser.
        Button save2 = (Button) this.findViewById(U.getId("save2"));
        save2.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
            	saveUser();
            }
        });
        
        Button cancelBtn = (Button) this.findViewById(U.getId("cancelBtn"));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
            	finish();
            }
        });
        
        
        EditText mobile = (EditText)findViewById(U.getId("mobile"));
		// Filters what is typed into the mobile field as a phone number.
		mobile.addTextChangedListener(new PhoneNumberFilter());
		
	    TableRow cytelix_terms = (TableRow) findViewById(U.getId("cytelix_terms"));
	    cytelix_terms.setOnClickListener(new View.OnClickListener(){
		  	 public void onClick(View arg0) {
		  		U.openTerms(getActivity());
		   }
		});

    	// display version
	    TextView versions=(TextView)findViewById(U.getId("versions"));
	    versions.setText(U.getString("agree_term") + "\n" 
	    		+ U.getString("version") + ": " + Client.getVersionName());
	}
    
    @Override
    public void onStart() {
    	super.onStart(); // Always call the superclass method first
    	// The Flurry session starts and stops in step with the activity's onStart and onStop.
    	Client.flurryStart(this);
    }

    @Override
    public void onStop() {
    	super.onStop(); // Always call the superclass method first
    	Client.flurryStop(this);
    }
    
    private void loadUser() {
    	user = CytelixApp.dbHelper.getUser();
    	
    	// Without a stored user the screen closes, and the return keeps the fields below from
    	// reading a null record.
    	if (user == null) {
    		finish();
    		return;
    	}
        
		EditText email = (EditText) findViewById(U.getId("email"));
    	email.setText(user.getField("Email__c"));
    	
    	// BIN rows are made visible only in the Citibank app; elsewhere they stay as the layout
    	// defines them.
    	if(Citibank.isCitibank()){
    		TableRow bin_number_span = (TableRow) this.findViewById(U.getId("bin_number_span"));
        	bin_number_span.setVisibility(View.VISIBLE);
        	
        	TableRow bin_number_line = (TableRow) this.findViewById(U.getId("bin_number_line"));
        	bin_number_line.setVisibility(View.VISIBLE);
        	TableRow bin_number_note_line = (TableRow) this.findViewById(U.getId("bin_number_note_line"));
        	bin_number_note_line.setVisibility(View.VISIBLE);
        	
        	EditText bin_number = (EditText) this.findViewById(U.getId("bin_number"));
        	bin_number.setText(user.getField("BIN__c"));
    	}
    	
		EditText firstname = (EditText) findViewById(U.getId("firstname"));
		firstname.setText(user.getField("FirstName__c"));
		
		EditText lastname = (EditText) findViewById(U.getId("lastname"));
		lastname.setText(user.getField("LastName__c"));
		
		EditText mobile = (EditText) findViewById(U.getId("mobile"));
		mobile.setText(user.getField("Mobile__c"));

		EditText city = (EditText) findViewById(U.getId("city"));
		city.setText(user.getField("City__c"));
		
		ToggleButton acceptMsg = (ToggleButton) findViewById(U.getId("acceptMsg"));
		acceptMsg.setChecked(U.getBoolean(user.getField("ReceiveComms__c")));
		
    }
    
    private boolean isChangeEmail(){
    	// True only when a stored user exists and its email differs from the in-memory record's;
    	// with no stored user it returns false.
    	final String email1 = user.getField("Email__c");
		SObject user2 = CytelixApp.dbHelper.getUser();
		if(user2 != null){
			String email2 = user2.getField("Email__c");
	    	if(!(email1.equals(email2))){
	    		return true;
	    	}
		}
		
		return false;
    }
    
    private void saveUser() {
    	
    	// The password comes from a fresh read of the stored user, so the record sent out carries
    	// the stored password rather than a form value.
    	SObject user2 = CytelixApp.dbHelper.getUser();
    	user.setField("Password__c",user2.getField("Password__c"));
    	
    	// Email
    	EditText email = (EditText) findViewById(U.getId("email"));
    	String emails = email.getText().toString();
    	// Trimming happens only on a non-null value; the result must pass U.isValidEmail or the
    	// save stops, and closing the alert refocuses the email field.
    	if (!U.isNull(emails)) {
    		emails = emails.trim();
		}
    	if(!U.isValidEmail(emails)){
		    U.alert(this, U.strId("invalid_email"),new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id) {
					EditText email = (EditText) findViewById(U.getId("email"));
            		email.requestFocus();
				}
        	});
    		return ;
    	}
    	user.setField("Email__c",emails);
    	
    	if(Citibank.isCitibank()){
    		
        	//bin
        	EditText bin_number = (EditText) findViewById(U.getId("bin_number"));
        	String bins = bin_number.getText().toString();
        	// Length is checked on the raw text, so exactly seven characters are required: six
        	// digits, or seven digits plus a space, show check_bin and refocus the field.
        	if(U.isNull(bins) || bins.length() != 7){
    		    U.alert(this, U.strId("check_bin"),new DialogInterface.OnClickListener(){
    				public void onClick(DialogInterface dialog, int id) {
    					EditText bin_number = (EditText) findViewById(U.getId("bin_number"));
    					bin_number.requestFocus();
    				}
            	});
        		return ;
        	}
        	
        	user.setField("BIN__c",bin_number.getText().toString());
    	}
	    
		//FirstName
		EditText firstname = (EditText) findViewById(U.getId("firstname"));
		// Names, mobile and city are stored exactly as typed, without validation.
		user.setField("FirstName__c",firstname.getText().toString());
		
		//Last LastName
		EditText lastname = (EditText) findViewById(U.getId("lastname"));
		user.setField("LastName__c",lastname.getText().toString());

		//Mobile
		EditText mobile = (EditText) findViewById(U.getId("mobile"));
		user.setField("Mobile__c",mobile.getText().toString());

		//city
		EditText city = (EditText) findViewById(U.getId("city"));
		user.setField("City__c",city.getText().toString());
		
		//acceptMsg
		ToggleButton acceptMsg = (ToggleButton) findViewById(U.getId("acceptMsg"));
		// Stored as the string "true" or "false", the form loadUser reads back through
		// U.getBoolean.
		if(acceptMsg.isChecked()){
			user.setField("ReceiveComms__c","true");
		}else{
			user.setField("ReceiveComms__c","false");
		} 
		
		// The progress indicator stays up until save2 hides it on the UI thread.
		showProgress();
		U.startTask(new AsyncTasks() {
		    public void run() {
				Salesforce sf = new Salesforce(); 
				profileResult = sf.saveProfile(getActivity(),user);
				
			    runOnUiThread(new Runnable() {
					public void run() {
						save2();}
				});
		    }
		});
    }
    
    private void save2(){
    	// Any exception while handling the reply is printed and leaves the screen open.
    	try{
    		hideProgress();
        	
        	// A null result is reported as no connection, and the edits then stay only in memory.
        	if(profileResult == null){
        		U.alert(this,U.strId("no_connection"));
        		return ;
        	}
        	
        	String check_email = U.json(profileResult, "check_email");
        	// The server flags conflicts with "1": check_email for an email used by another
        	// account, and check_bin, checked only in the Citibank app, for a rejected BIN.
        	if("1".equals(check_email)){
        		U.alert(this,U.strId("email_exist_other"));
        		return ;
        	}
        	
        	if(Citibank.isCitibank()){
        		String check_bin = U.json(profileResult, "check_bin");
            	if("1".equals(check_bin)){
            		U.alert(this,U.strId("invalid_bin"));
            		return ;
            	}
        	}
        	
        	Date date = new Date();
	        CytelixApp.lastChangePwdTime = date.getTime();
			
	        // The local copy is written only after every server check has passed.
	        CytelixApp.dbHelper.saveUser(user);
			finish();
			
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Id that onCreateDialog maps to the birthday picker.
     */
    static final int DATE_DIALOG_ID = 1;
    
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// DatePicker months are zero-based like Calendar.MONTH, so they are copied straight in,
		// then shown as day, short month name and four-digit year.
		birthday_c.set(Calendar.YEAR, year);
		birthday_c.set(Calendar.MONTH, monthOfYear);
		birthday_c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
		birthday.setText(sdf.format(birthday_c.getTime()));
		}
	};

	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		switch (id) {
	       	case DATE_DIALOG_ID:
	       		// The picker opens on the date currently held in birthday_c.
	       		dialog = new DatePickerDialogNoTitle(this, mDateSetListener, birthday_c.get(Calendar.YEAR), birthday_c.get(Calendar.MONTH), birthday_c.get(Calendar.DAY_OF_MONTH));
	        	break;
		}
	    return dialog;
	}

	private void selectGender() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String gender = U.getString("gender"); 
		builder.setTitle(gender);
		// The list resource is looked up by name, and the tapped index picks the same entry from
		// U.getStringArray("gender_list") for the gender field.
		int resId = getResources().getIdentifier("gender_list", "array", getPackageName());
	    builder.setItems(resId, new DialogInterface.OnClickListener(){
	    	public void onClick(DialogInterface dialog, int index) {
    			String[] genderl = U.getStringArray("gender_list");
    			String genders = genderl[index];
    			
    			TextView gender = (TextView) findViewById(U.getId("gender"));
    			gender.setText(genders);
    		}
	    });
	    AlertDialog alert = builder.create();
	    alert.show();
	}

}
