/*
 * Requests a password reset for an email address. The field is prefilled from the cached user's
 * Email__c. reset trims and validates the input, then calls Salesforce.reset on a background task.
 * reset2 runs back on the UI thread and turns the integer result into one of three messages. The
 * screen closes only after the user acknowledges a result of exactly 1.
 */
package au.com.cytelix.common;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import au.com.cytelix.common.component.BasicActivity;
import au.com.cytelix.common.component.U;

import com.android.lang.AsyncTasks;
import com.sforce.android.soap.partner.sobject.SObject;

public class ForgetPassword extends BasicActivity
{
	private String emails;
	/**
	 * Written by the background task and read in reset2 and its dialog. Negative maps to the
	 * no-service message, zero to the unknown-email message, and any positive value to the
	 * email-sent message.
	 */
	private int reset_result;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(U.getLayout("forget_password"));
		setTitles(U.strId("forget_password"));
		
		Button saveBtn = (Button)findViewById(U.getId("save"));
		saveBtn.setOnClickListener(new View.OnClickListener() 
		{
            @Override
			public void onClick(View v) 
            {
            	reset();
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
		
		SObject user = CytelixApp.dbHelper.getUser();
		if(user!=null)
		{
			EditText email = (EditText)findViewById(U.getId("email"));
			email.setText(user.getField("Email__c"));
		}
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) 
    {
    	// Returns false for ACTION_DOWN and true for every other action, so only down events are
    	// left unconsumed by this handler.
    	return (event.getAction() != MotionEvent.ACTION_DOWN);
    }
	
	private void reset()
	{
		EditText email = (EditText)findViewById(U.getId("email"));
		emails = email.getText().toString();
		
		if (!U.isNull(emails)) emails = emails.trim();
        if (U.isNull(emails) || !U.isValidEmail(emails)) 
        {
        	U.pleaseInput(this, U.strId("email"));
            return;
        }
        
        showProgress();
        
		U.startTask(new AsyncTasks() 
        {
		    public void run() 
		    {
		    	Salesforce sf = new Salesforce();
		    	// Runs off the UI thread. The result is kept in a field so the posted Runnable can
		    	// read it in reset2.
		    	reset_result = sf.reset(getActivity(), emails);
		    	
		    	runOnUiThread(new Runnable() 
				{
					public void run() 
					{	
						reset2();
					}
		    	});
			}
		});
	}
	
	private void reset2()
	{
		hideProgress();
		
		int message;
		if(reset_result < 0) message = U.strId("msg_no_service_find");
		else if(reset_result == 0) message = U.strId("email_no_exist");
		else message = U.strId("reset_email_sent");
								
		U.alert(getActivity(), message, new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int whichButton) 
		    {
		    	// Only exactly 1 closes the screen. Other positive values show the sent message
		    	// but keep the screen open.
		    	if(reset_result == 1) finish();
		    }
		});
	}
}
