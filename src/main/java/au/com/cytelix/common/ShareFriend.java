/*
 * Takes an email address, typed or filled from the contacts picker, and validates it. It then
 * calls Salesforce.shareFriend on a background task with the stored user's id. The task leaves its
 * numeric outcome in the result field and hands over to Next2 on the UI thread. Next2 shows an
 * error alert, or on 0 opens the share email and returns RESULT_OK. The fields emails and result
 * carry data from Next through the task to Next2.
 */
package au.com.cytelix.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import au.com.cytelix.common.component.BasicActivity;
import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.page.RequestCode;

import com.android.lang.AsyncTasks;
import com.sforce.android.soap.partner.sobject.SObject;

public class ShareFriend extends BasicActivity {
	private EditText email;
	/**
	 * -1 means no user or no connection, 0 success, and 1 and 2 map to their own alerts. Other
	 * values hide the progress and show nothing.
	 */
	private int result;
	/**
	 * Trimmed address set by Next, then read by the task and by Next2.
	 */
	private String emails;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(U.getLayout("share_friend"));
		setTitles(U.strId("share_friend"));	
		
		Button next = (Button)findViewById(U.getId("next"));
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Next();						
			}
		});		
		
		email = (EditText)findViewById(U.getId("email"));		
		Button contact = (Button)findViewById(U.getId("contact"));
		contact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getContact();			
			}
		});		
	}

	
	private void getContact() {
		U.startTask(new AsyncTasks(){
			
    		@Override
    		public void run() { 
    			// startActivityForResult is posted through runOnUiThread, so the picker opens on
    			// the UI thread whichever thread the task uses.
    			runOnUiThread(new Runnable() {
        			public void run() {
        				Intent intentContact = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
        				// The request code must match the check in onActivityResult.
        				startActivityForResult(intentContact, RequestCode.select_contacts);
        			}
        		});
    		}
		 });
	}
	
	private void Next() {		
		email = (EditText) findViewById(U.getId("email"));
		emails = email.getText().toString();
		// Trimming before validation means surrounding spaces do not make an address fail.
		if (U.isNull(emails) == false) {
			emails = emails.trim();				
		}
		if (U.isNull(emails) == true || U.isValidEmail(emails) == false) {
			U.alert(this, U.getString("invalid_email"), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			    	EditText email = (EditText) findViewById(U.getId("email"));
					email.requestFocus();
			    }
			});
			return;
		}
		// Next2 hides this progress indicator on every path.
		showProgress();
		
		U.startTask(new AsyncTasks(){
			
    		@Override
    		public void run() {
    			Salesforce sf = new Salesforce();
				SObject user = CytelixApp.dbHelper.getUser();
				// With no stored user or no id, no network call is made and the no_connection
				// alert follows.
				if (user == null || U.isNull(user.getId())) {
					result = -1;
				}
				else {
					result = sf.shareFriend(getActivity(), emails, user.getId());
				}
				Client.dump("result=" + result);
				// Next2 touches views and shows dialogs, so it is posted to the UI thread.
				runOnUiThread(new Runnable() {
        			public void run() {
        				Next2();
        			}
        		});
            }
        });		
	}	

	private void Next2() {
		hideProgress();
				
		if (result < 0) {
			U.alert(this, U.strId("no_connection"));
			return;
		}

		if (result == 1) {
			U.alert(this, U.strId("invliad_customer"));
			return;
		}
		
		if (result == 2) {
			U.alert(this, U.strId("email_exist_send"));
			return;
		}
				
		if (result == 0) {
			String title = U.getString("share_email_title");
			String content = U.getString("share_email_content");
			U.emailHtml(this, emails, title, content);
			
			// The caller receives RESULT_OK with a send extra of 1 after the email is handed off.
			Intent intent = new Intent();
			intent.putExtra("send", "1");
			setResult(RESULT_OK, intent);

			finish();
			return;
		}
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode== RequestCode.select_contacts){
			if(resultCode == RESULT_OK){
				Cursor cursor = null;
				try {
					// The picked contact URI's last segment is its contact id, used to query that
					// contact's email rows. Only the first email found fills the field; with none,
					// the field is left as it was. Any exception is printed and ignored, and the
					// finally block closes the cursor.
					Uri result = data.getData();
					String id = result.getLastPathSegment();
					cursor = getContentResolver().query(
							ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
							ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
							new String[] { id }, null);
					int emailIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA); 
					if (cursor.moveToFirst()) {
						String emails = cursor.getString(emailIdx);
						email = (EditText) findViewById(U.getId("email"));
						email.setText(emails);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}
	};
	
}
