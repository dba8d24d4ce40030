/*
 * Lets the signed-in user change the password held on the locally cached user record. Pressing
 * save runs changePassword. It checks the old password against the cached Password__c field and
 * requires a new password of at least six characters that matches the confirmation. It then
 * uploads the updated record on a background task. On success it records the change time, saves
 * the new password locally and closes. Leaving the old-password field runs the same old-password
 * check early.
 */
package au.com.cytelix.common;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import au.com.cytelix.common.component.BasicActivity;
import au.com.cytelix.common.component.U;

import com.android.lang.AsyncTasks;
import com.sforce.android.soap.partner.sobject.SObject;

import java.util.Date;

public class ChangePassward extends BasicActivity
{
	/**
	 * Set by changePassword and read by the background task, which uploads this same object.
	 */
	private SObject user = null;
	private String new_passwords;
	/**
	 * Written by the background task and read in the runOnUiThread block that the task posts
	 * afterwards, so the read always follows the write.
	 */
	private boolean result;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(U.getLayout("change_password"));
		setTitles(U.strId("change_password"));
		
		Button saveBtn = (Button)findViewById(U.getId("save"));
		saveBtn.setOnClickListener(new View.OnClickListener() 
		{
            @Override
			public void onClick(View v) 
            {
            	changePassword();
            }
		});
		
		Button cancelBtn = (Button)findViewById(U.getId("cancelBtn"));
		cancelBtn.setOnClickListener(new View.OnClickListener() 
		{
            @Override
			public void onClick(View v) 
            {
    			finish();
            }
		});
		
		// This focus check only warns when the field is left; it does not block saving, which is
		// why changePassword repeats the same comparison.
		EditText old_password = (EditText)findViewById(U.getId("old_password"));
		old_password.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if(!hasFocus)
				{
					EditText old_password = (EditText)findViewById(U.getId("old_password"));
					String old_passwords = "" + old_password.getText().toString();
					if (U.isNull(old_passwords)) 
					{
						U.alert(getActivity(), U.strId("ask_old_password")); 
				        return;
					}
					else
					{
						// Only a mismatch is reported; when no cached user exists the comparison
						// is silently skipped.
						SObject user = CytelixApp.dbHelper.getUser();
						if(user!=null)
						{
		    				if(!old_passwords.equals(user.getField("Password__c")))
		    				{
		    					U.alert(getActivity(), U.strId("incorrect_password")); 
		    				}
						}
					}
				}
			}
		});
	}
	
	/**
	 * Checks run in a fixed order and each failure shows one alert and stops. For example, an
	 * empty old password never reaches the length test. If getUser returns null, pressing save
	 * does nothing.
	 */
	private void changePassword()
	{
		user = CytelixApp.dbHelper.getUser();
		if(user!=null)
		{
			EditText old_password = (EditText)findViewById(U.getId("old_password"));
			String old_passwords = old_password.getText().toString();
			if (U.isNull(old_passwords)) 
			{
				U.alert(getActivity(), U.strId("ask_old_password")); 
		        return;
			}
			else if(!old_passwords.equals(user.getField("Password__c")))
    		{
    			U.alert(this, U.strId("incorrect_password")); 
    		}
			else
			{
				EditText new_password = (EditText)findViewById(U.getId("new_password"));
				new_passwords = new_password.getText().toString();
				// Length rule: "abcde" (5 characters) is rejected and "abcdef" (6) passes. The
				// dialog's button returns focus to the new-password field.
				if (U.isNull(new_passwords) || new_passwords.length() < 6) 
				{
					U.alert(this, U.strId("password_must"), new DialogInterface.OnClickListener() 
					{
					    public void onClick(DialogInterface dialog, int id) 
					    {
					       EditText new_password = (EditText)findViewById(U.getId("new_password"));
					       new_password.requestFocus();
					    }
					});
					return;
				}
				
				EditText confirm_password = (EditText)findViewById(U.getId("confirm_password"));
				String confirm_passwords = confirm_password.getText().toString();
				
				if(!new_passwords.equals(confirm_passwords))
				{
					U.alert(this, U.strId("new_password_no_match"), new DialogInterface.OnClickListener() 
					{
					    public void onClick(DialogInterface dialog, int id) 
					    {
					       EditText confirm_password = (EditText)findViewById(U.getId("confirm_password"));
					       confirm_password.requestFocus();
					    }
					});
				}
				else
				{
					// The new value goes onto the in-memory object before upload so uploadCustomer
					// sends it. The database copy changes only after a successful upload.
					user.setField("Password__c", new_passwords);
					
					showProgress();
					
					U.startTask(new AsyncTasks() 
					{
					    public void run() 
					    {
					    	result = CytelixApp.uploadCustomer(user);
					    		
					    	runOnUiThread(new Runnable() 
							{
								public void run() 
								{	
									hideProgress();
									
									if(result)
									{
										Date date= new Date();
										// Stores the current time in epoch milliseconds in the
										// app-wide lastChangePwdTime.
										CytelixApp.lastChangePwdTime = date.getTime();
						    			
										// Reloads the user from the database instead of reusing
										// user, copies only the password onto it, then saves it.
										SObject user2 = CytelixApp.dbHelper.getUser();
						    			user2.setField("Password__c", new_passwords);
						    			CytelixApp.dbHelper.saveUser(user2);
										
										finish();
									}
									else
									{
										// On failure the screen stays open so the user can retry;
										// the alert's listener does nothing.
										U.alert(getActivity(), U.strId("msg_no_service_find"), new DialogInterface.OnClickListener() 
										{
										    public void onClick(DialogInterface dialog, int whichButton) 
										    {
										    }
										});
									}
								}
					    	});
					    }
					});
				}
			}
		}
	}
}
