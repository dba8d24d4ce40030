/*
 * Email-and-password login screen for the subscription whose index arrives in the "subscription"
 * intent extra. onCreate wires the views, pre-fills the last used email and raises the keyboard.
 * The save button runs login(), which checks the two fields, copies them onto the stored user and
 * calls Salesforce signup2 on a background task. saveUser2 then handles the response on the UI
 * thread: customer id, CustExtra rows, eligibility and pre-loaded offers, ending in loginDone().
 * Cancel and the back arrow both start the app's initial activity and close this one.
 */
package au.com.cytelix.common.dinewithwine;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.Salesforce;
import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.FacebookActivity;
import au.com.cytelix.common.component.LogEvent;
import au.com.cytelix.common.component.U;

import com.android.lang.AsyncTasks;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginDineWithWine extends FacebookActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(U.getLayout("login"));
		setTitles(U.strId("login"));
		// The launching intent must carry extras. The same index picks the matching entry in both
		// subscription_list here and subscription_forgotpw later. Each lookup is skipped when the
		// array is missing or too short: index 2 needs a length of at least 3.
		subscriptionIdx = U.getInt( getIntent().getExtras().getString("subscription") );
		TextView subText = (TextView)findViewById(U.getId("subscription"));
		String[] subscriptionl = U.getStringArray("subscription_list");
		if(subscriptionl!=null && subscriptionl.length > subscriptionIdx)
			subText.setText( subscriptionl[subscriptionIdx] );

		// The user record comes from the local database, and login() later writes the typed
		// credentials onto it.
		user = CytelixApp.dbHelper.getUser();
		email  = (EditText) findViewById(U.getId("email"));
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
				Intent intent = new Intent(CytelixApp.getContext(), CytelixApp.getInit());
				startActivity(intent);
				finish();
			}
		});
		// If an email is remembered, only the password is left to type, so the keyboard goes to
		// the password box; otherwise it goes to the email box.
		String emails = CytelixApp.dbHelper.getApp("last_login");
		if(!U.isNull(emails))
		{
			email.setText(emails);
			// The password member is only set on this branch. login() finds both fields again by
			// id, so it does not depend on these members.
			password = (EditText) findViewById(U.getId("password"));
			password.postDelayed(new Runnable() {
				public void run() {
					U.showKey(getActivity(), password);
				}
			}, 200L);
		}else
		{
			email  = (EditText) findViewById(U.getId("email"));
			email.postDelayed(new Runnable() {
				public void run() {
					U.showKey(getActivity(), email);
				}
			}, 200L);
		}
		TableRow privacy_policy = (TableRow) findViewById(U.getId("privacy_policy"));
		privacy_policy.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				CytelixApp.openWeb(getActivity(), U.getString("privacy_link"), U.getString("privacy_policy"));
			}});
		TableRow forget_password = (TableRow) findViewById(U.getId("forget_password"));
		forget_password.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				String[] subscription_forgotpw = U.getStringArray("subscription_forgotpw");
				if(subscription_forgotpw!=null && subscription_forgotpw.length > subscriptionIdx)
					CytelixApp.openWeb(getActivity(), subscription_forgotpw[subscriptionIdx], U.getString("forget_password"));
			}});
		ToggleButton acceptMsg = (ToggleButton)findViewById(U.getId("acceptMsg"));
		acceptMsg.setChecked(true);
		TextView versions = (TextView)findViewById(U.getId("versions"));
		versions.setText(U.getString("version") + ": "+Client.getVersionName());
	}

	@Override
	public void onResume(){
		super.onResume();
		LogEvent.screen(LogEvent.sc_login);
	}

	private int subscriptionIdx;
	private EditText email;
	private EditText password;
	private String passwords;
	private String emails;

	/**
	 * Checks input before any network work. The email is trimmed and must be non-empty; then the
	 * password must be non-empty, and it is not trimmed, so spaces count. Each failure shows a
	 * please_input alert that names the field, and stops.
	 */
	private void login() {
		EditText email = (EditText) findViewById(U.getId("email"));
		emails = email.getText().toString();
		if (!U.isNull(emails))
			emails = emails.trim();
		if (U.isNull(emails))
		{
			String please_input = CytelixApp.getContext().getString(U.strId("please_input"));
			String email_str = U.getString("email");
			U.alert(this, please_input+" "+email_str);
		}else {
			EditText password = (EditText) findViewById(U.getId("password"));
			passwords = password.getText().toString();
			if (U.isNull(passwords))
			{
				String please_input = CytelixApp.getContext().getString(U.strId("please_input"));
				String password_str = CytelixApp.getContext().getString(U.strId("password"));
				U.alert(this, please_input+" "+password_str);
			}else 	{
				// The credentials go onto the user record first because the background task reads
				// them back from user, not from the views.
				user.setField("Email__c", emails);
				user.setField("Password__c", passwords);
				// saveUser2 hides this progress indicator. The task posts saveUser2 to the UI
				// thread once signup2 returns.
				showProgress();
				U.startTask(new AsyncTasks() {
					@Override
					public void run() {
						Salesforce sf = new Salesforce();
						// signup2 runs off the UI thread. Its result goes into the inherited
						// signupResult field, and saveUser2 treats a null result as no connection.
						signupResult = sf.signup2(CytelixApp.getContext(), user.getField("Email__c"), user.getField("Password__c"), user.getField("udid__c"), user.getField("Region__c"));
						LoginDineWithWine.this.runOnUiThread(new Runnable(){public void run() {
							saveUser2();}});
					}});
			}
		}
	}

	/**
	 * Reads signupResult in this order. A null result or a missing Eligibility both show
	 * no_connection. Otherwise the customer Id and the CustExtra rows are stored before
	 * eligibility is checked, so they are saved even for an ineligible account. Only an eligible
	 * account saves the user, caches the pre_load offers and calls loginDone(). Any JSON or
	 * database exception is printed and the screen stays open.
	 */
	private void saveUser2()
	{
		try{
			hideProgress();

			if (this.signupResult == null)
				U.alert(this, U.strId("no_connection"));
			else {
				String eligibility = U.get(signupResult,"Eligibility");
				if(U.isNull(eligibility))
					U.alert(this, U.strId("no_connection"));
				else {
					//update Customer ID
					if (signupResult.has("Customer"))
					{
						JSONObject customer = signupResult.getJSONObject("Customer");
						if (customer != null)
						{
							String customerId = U.get(customer, "Id");
							if (!U.isNull(customerId))
								user.setId(customerId);
						}
					}
					
					if (signupResult.has("CustExtra"))
					{
						JSONArray CustExtral = signupResult.getJSONArray("CustExtra");
						if (CustExtral != null && CustExtral.length() > 0)
							for (int i=0; i<CustExtral.length(); i++)
								CytelixApp.dbHelper.saveCustExtra(CustExtral.getJSONObject(i));
					}
					
					if (CytelixApp.checkEligibility(getActivity(), eligibility, false))
					{
						// Clearing FacebookLogin__c marks this as an email login.
						// FreeWines.updateFaceBook treats a non-empty value in this field as a
						// Facebook login.
						user.setField("FacebookLogin__c", "");
						CytelixApp.dbHelper.saveUser(user);
						EditText email = (EditText) findViewById(U.getId("email"));
						email.getText().toString();

						JSONArray pre_load = signupResult.optJSONArray("pre_load");
						if(pre_load!=null)
						{
							for(int i = 0; i< pre_load.length();i++)
							{
								JSONObject preLoadOffer = (JSONObject) pre_load.get(i);
								CytelixApp.saveOfferPreLoad(preLoadOffer);
							}
						}
						updatet = true;
						loginDone();
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns false for ACTION_DOWN and true for every other touch action.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        return !( (action == MotionEvent.ACTION_DOWN) );
	}

	/**
	 * Replaces the inherited back-arrow handling with the cancel behaviour: start
	 * CytelixApp.getInit() and finish. A layout without ic_back_arrow gets no handler.
	 */
	@Override
	protected void backButton() {
		ImageView ic_back_arrow = (ImageView)findViewById(U.getId("ic_back_arrow"));
		if(ic_back_arrow!=null)
			ic_back_arrow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(CytelixApp.getContext(), CytelixApp.getInit());
					startActivity(intent);
					finish();
				}
			});
		
	}
}
