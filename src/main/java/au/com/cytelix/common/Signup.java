/*
 * Runs a full sign-up form: it clears any stored account, loads the local user record and fills
 * that record field by field as the user completes the form. Saving is a chain of three steps
 * split across threads. saveUser validates on the UI thread, then a background task asks the
 * server whether the email is taken and hands off to saveUser2. saveUser2 copies the remaining
 * fields and starts a second background task for signup, upload and query, whose outcome saveUser3
 * reads back on the UI thread. email_result and updatet carry each task's result to the UI-thread
 * step posted after it.
 */
package au.com.cytelix.common;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import au.com.cytelix.common.component.BasicActivity;
import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.DatePickerDialogNoTitle;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.page.MainActivity;

import com.android.lang.AsyncTasks;
import com.android.lang.PhoneNumberFilter;
import com.sforce.android.soap.partner.sobject.SObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Signup extends BasicActivity {
	
	/**
	 * Holds the chosen birth date. It seeds the picker when onCreateDialog first builds it and is
	 * updated by mDateSetListener, starting from the current date.
	 */
	private Calendar birthday_c;
	private EditText birthday;
	private SObject user;
	
	/**
	 * Outcome of the signup, upload and query chain, written by the background task in saveUser2
	 * and read by saveUser3 on the UI thread.
	 */
	private boolean updatet;
	
	/**
	 * Result of the server email lookup. A negative value means no connection, 1 means the address
	 * is already registered, and any other value lets sign-up continue (see saveUser2).
	 */
	private int email_result;
	
	/**
	 * monthOfYear is zero-based like Calendar.MONTH, so it is stored as is. The text is shown as
	 * e.g. "05 Mar 1990", and saveUser2 parses it back with the same dd MMM yyyy pattern, so the
	 * two patterns must stay identical.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			birthday_c.set(Calendar.YEAR, year);
			birthday_c.set(Calendar.MONTH, monthOfYear);
			birthday_c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
			birthday.setText(sdf.format(birthday_c.getTime()));
		}
	};
	
	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	final static int	DATE_DIALOG_ID		= 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(U.getLayout("signup"));
		setTitles(U.strId("signup"));
		// The account is cleared before the user record is loaded. If getUser returns null, the
		// save button does nothing.
		CytelixApp.deleteAccount();
		user = CytelixApp.dbHelper.getUser();
		birthday_c = Calendar.getInstance();
		birthday = (EditText)findViewById(U.getId("birthday"));
		// the birthday is picked from a dialog, not typed
		birthday.setInputType(InputType.TYPE_NULL);
		birthday.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});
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
		// Checks the match as soon as the confirm field loses focus, and only when both fields are
		// non-empty. After the alert it sends focus back to the confirm field. saveUser repeats
		// the check through checkConfirmPassword.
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
		EditText mobile = (EditText)findViewById(U.getId("mobile"));
		mobile.addTextChangedListener(new PhoneNumberFilter());
		// Shows a country already stored on the user; otherwise the layout's own text stays.
		if (user != null) {
			String countrys = user.getField("Country__c");
			if (U.isNull(countrys) == false) {
				TextView country = (TextView)findViewById(U.getId("country"));
				country.setText(countrys);
			}
		}
		TableRow select_country = (TableRow)findViewById(U.getId("select_country"));
		select_country.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectCountry();
			}

		});
		TableRow terms = (TableRow)findViewById(U.getId("terms"));
		terms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				U.openTerms(getActivity());
			}

		});
		TableRow gender_row = (TableRow)findViewById(U.getId("gender_row"));
		gender_row.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectGender();
			}
		});
		ToggleButton acceptMsg = (ToggleButton)findViewById(U.getId("acceptMsg"));
		// Receiving messages is opt-out: the toggle starts on, and saveUser2 stores its state as
		// "true" or "false".
		acceptMsg.setChecked(true);
		TextView agree_term = (TextView) findViewById(U.getId("agree_term"));
		// Makes links inside the agreement text clickable.
		agree_term.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Shows country_list as a dialog, and the picked index also takes the matching entry from
	 * region_list. The two arrays must therefore be parallel, with region_list at least as long.
	 * Both values go straight onto the user, which is how saveUser later finds a country.
	 */
	private void selectCountry() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String what_country = U.getString("what_country");
		builder.setTitle(what_country);
		int resId = getResources().getIdentifier("country_list", "array", getPackageName());
		builder.setItems(resId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int index) {
				String[] countryl = U.getStringArray("country_list");
				String countrys = countryl[index];
				String[] regionl = U.getStringArray("region_list");
				String regions = regionl[index];
				TextView country = (TextView)findViewById(U.getId("country"));
				country.setText(countrys);
				if (user != null) {
					user.setField("Country__c", countrys);
					user.setField("Region__c", regions);
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics start and stop are paired with the activity's visible lifetime.
		Client.flurryStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Client.flurryStop(this);
	}
	
	/**
	 * Validation runs in a fixed order and stops at the first failure: email, then country, then
	 * password length, then confirmation. An empty country opens the picker instead of an alert.
	 * Only when all checks pass is progress shown and the email queried off the UI thread;
	 * email_result is set before saveUser2 is posted with runOnUiThread.
	 */
	private void saveUser() {
		boolean result = checkEmail();
		if (result) {
			String country = user.getField("Country__c");
			if (U.isNull(country)) {
				selectCountry();
			} else {
				result = checkPassword();
				if (result) {
					result = checkConfirmPassword();
					if (result) {
						showProgress();
						U.startTask(
								// query email
							new AsyncTasks() {
								@Override
								public void run(){
									Salesforce sf = new Salesforce();
									email_result = sf.queryeEmail(getActivity(),
											user.getField("Email__c"));
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											saveUser2();
										}
									});
								}
							}
						);
					}
				}
			}
		}
	}
	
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
		// Rejects empty passwords and those under six characters, e.g. "abc12" (5) fails and
		// "abc123" (6) passes.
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
	 * Compares with equals, so case and spaces count. Only a match stores the password on the
	 * user, which is why saveUser calls this after checkPassword.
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
	 * Branches on email_result. A negative value shows a connection error. A value of 1 offers to
	 * go to Login with the typed email prefilled, or to stay. Any other value finishes filling the
	 * user from the form.
	 */
	private void saveUser2() {
		if (email_result < 0) {
			hideProgress();
			U.alert(this, U.strId("no_connection"));
		} else if (email_result == 1) {
			hideProgress();
			U.alert(this, U.strId("email_exist"),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					Intent intent = new Intent(CytelixApp.getContext(), Login.class);
					Bundle bundle = new Bundle();
					EditText email = (EditText)findViewById(U.getId("email"));
					String emails = email.getText().toString();
					bundle.putString("email", emails);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
				}
			},
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			});
		} else {
			EditText firstname = (EditText) findViewById(U.getId("firstname"));
			user.setField("FirstName__c", firstname.getText().toString());

			EditText lastname = (EditText) findViewById(U.getId("lastname"));
			user.setField("LastName__c", lastname.getText().toString());

			EditText mobile = (EditText) findViewById(U.getId("mobile"));
			user.setField("Mobile__c", mobile.getText().toString());

			TextView gender = (TextView)findViewById(U.getId("gender"));
			user.setField("Gender__c", gender.getText().toString());

			EditText birthday = (EditText)findViewById(U.getId("birthday"));
			// Parses the shown birthday back with the picker's pattern and reformats it for
			// DOB__c.
			Long birthday_t = Long.valueOf(U.getDate(birthday.getText().toString(),"dd MMM yyyy"));
			user.setField("DOB__c", U.formatDate(birthday_t));

			EditText home_post_code = (EditText) findViewById(U.getId("home_post_code"));
			// The post code view may be absent from the layout, so a null view is skipped.
			if (home_post_code != null) {
				user.setField("PostCode__c", home_post_code.getText().toString());
			}

			ToggleButton acceptMsg = (ToggleButton) findViewById(U.getId("acceptMsg"));
			if (acceptMsg.isChecked()) {
				user.setField("ReceiveComms__c", "true");
			} else {
				user.setField("ReceiveComms__c", "false");
			}
			// The user is saved locally first. Then signup, upload and query run in turn, each
			// only if the one before returned true, so updatet ends up holding the first false or
			// the final true. updateParticipating runs whatever the outcome.
			U.startTask(new AsyncTasks() {
				@Override
				public void run() {
					CytelixApp.dbHelper.saveUser(user);
					updatet=CytelixApp.signup();
					if (updatet) {
						updatet = CytelixApp.uploadCustomer(user);
						if(updatet){
							updatet=CytelixApp.queryCustomer(true);
						}
					}
					CytelixApp.updateParticipating(true);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							saveUser3();
						}
					});
				}
			});
		}
	}
	
	/**
	 * On success it records the current time as the last password change, stores logout=false and
	 * splash=1, then opens the main screen and closes this one. On failure it only alerts and
	 * leaves the form filled, so save can be pressed again.
	 */
	private void saveUser3() {
		hideProgress();
		if (updatet) {
			Date date = new Date();
			CytelixApp.lastChangePwdTime = date.getTime();
			CytelixApp.dbHelper.saveApp("logout", "false");
			CytelixApp.dbHelper.saveApp("splash","1");
			CytelixApp.startMain(getActivity(), MainActivity.class);
			finish();
		} else {
			U.alert(getActivity(),U.strId("msg_no_service_find"),
				new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		}
	}
	
	/**
	 * Called through showDialog(DATE_DIALOG_ID); any other id yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG_ID:
			dialog = new DatePickerDialogNoTitle(this, mDateSetListener,
					birthday_c.get(Calendar.YEAR),
					birthday_c.get(Calendar.MONTH),
					birthday_c.get(Calendar.DAY_OF_MONTH));
			break;
		}
		return dialog;
	}
	
	/**
	 * The chosen label is only shown in the gender view, and saveUser2 reads it from there into
	 * Gender__c.
	 */
	private void selectGender() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String gender = U.getString("gender");
		builder.setTitle(gender);
		int resId = getResources().getIdentifier("gender_list", "array", getPackageName());
		builder.setItems(resId, new DialogInterface.OnClickListener() {
			@Override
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
	
	/**
	 * When the layout has a back arrow, it goes to the start activity, the same as the cancel
	 * button.
	 */
	@Override
	protected void backButton(){
		ImageView ic_back_arrow = (ImageView)findViewById(U.getId("ic_back_arrow"));
		if (ic_back_arrow != null) {
			ic_back_arrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CytelixApp.getContext(), CytelixApp.getInit());
				startActivity(intent);
				finish();
			}

			});
		}
	}
}
