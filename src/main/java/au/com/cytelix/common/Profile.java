/*
 * Edits the stored user's profile: onCreate wires the form and fills it from the locally stored
 * SObject via loadUser, and both save buttons run saveUser. saveUser checks the email and, when
 * Citibank.isCitibank() is true, a seven-character BIN__c value, then copies every form value onto
 * user. The upload runs on a background task that leaves the server reply in profileResult and
 * hands control back to the UI thread in save2. save2 checks that reply and only then writes the
 * user to the local database and closes the screen. birthday_c is shared: loadUser seeds it, the
 * date picker opens on it, and mDateSetListener updates it together with the birthday text.
 */
package au.com.cytelix.common;

import android.app.AlertDialog;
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

import au.com.cytelix.common.citibank.Citibank;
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

public class Profile extends BasicActivity {

	/**
	 * Holds the date shown in the birthday field; onCreateDialog opens the picker on it, so it
	 * must be set before the dialog is first shown.
	 */
	private Calendar birthday_c;
	/**
	 * Working copy of the stored user; saveUser applies the form edits to it, and it is written to
	 * the local database only after save2 sees a successful server reply.
	 */
	private SObject user;
	private EditText birthday;

	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	static final int DATE_DIALOG_ID = 1;
	/**
	 * Written on the background task and read by save2 on the UI thread; save2 treats null as no
	 * connection.
	 */
	private JSONObject profileResult = null;

	/**
	 * Copies the picked date into birthday_c and shows it in the same "dd MMM yyyy" pattern that
	 * saveUser parses back. For example, year 1990, monthOfYear 0 and day 5 show "05 Jan 1990" in
	 * an English locale.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year,
				int monthOfYear, int dayOfMonth) {
			birthday_c.set(Calendar.YEAR, year);
			// monthOfYear is zero-based like Calendar.MONTH, so it is stored unchanged.
			birthday_c.set(Calendar.MONTH, monthOfYear);
			birthday_c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			final SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
			birthday.setText(sdf.format(birthday_c.getTime()));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(U.getLayout("profile"));
		setTitles(U.strId("profile"));
		
		// Created before loadUser so that loadUser can set it from the stored birth date.
		birthday_c = Calendar.getInstance();

		birthday = (EditText) findViewById(U.getId("birthday"));
		// TYPE_NULL keeps the soft keyboard away, so the date can only be changed through the
		// picker opened on click.
		birthday.setInputType(InputType.TYPE_NULL);
		birthday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});

		// finish() inside loadUser only schedules the close, so the rest of onCreate still runs
		// when no user is stored.
		loadUser();

		Button saveBtn = (Button) findViewById(U.getId("save"));
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveUser();
			}
		});
		
		// The second save button runs the same save path as the first.
		Button save2 = (Button) findViewById(U.getId("save2"));
		save2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveUser();
			}
		});

		Button cancelBtn = (Button) findViewById(U.getId("cancelBtn"));
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		EditText mobile = (EditText) findViewById(U.getId("mobile"));
		mobile.addTextChangedListener(new PhoneNumberFilter());
		
		TableRow gender_row = (TableRow) findViewById(U.getId("gender_row"));
		// Tapping the gender row opens a list chooser; the gender value is never typed.
		gender_row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectGender();
			}
		});
		
		TableRow cytelix_terms = (TableRow) findViewById(U.getId("cytelix_terms"));
		cytelix_terms.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	U.openTerms(getActivity());
            }
		});
        
        TextView versions = (TextView) findViewById(U.getId("versions"));
        versions.setText(U.getString("agree_term") + "\n" + U.getString("version") + " " + Client.getVersionName());
        
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Client.flurryStart and Client.flurryStop are paired with onStart and onStop.
		Client.flurryStart(this);
	}
	@Override
	public void onStop() {
		super.onStop();
		Client.flurryStop(this);
	}

	/**
	 * Reads the stored user and copies its fields into the form; if no user is stored the activity
	 * finishes without touching the views.
	 */
	private void loadUser() {
		this.user = CytelixApp.dbHelper.getUser();

		if (this.user == null) {
			finish();
			return;
		}

		EditText email = (EditText) findViewById(U.getId("email"));
		email.setText(user.getField("Email__c"));
		
		// The BIN rows are made visible and filled only when Citibank.isCitibank() is true;
		// otherwise they keep their layout state.
		if (Citibank.isCitibank()) {
			TableRow bin_number_span = (TableRow) findViewById(U.getId("bin_number_span"));
			bin_number_span.setVisibility(View.VISIBLE);
			
			TableRow bin_number_line = (TableRow) findViewById(U.getId("bin_number_line"));
			bin_number_line.setVisibility(View.VISIBLE);
			
			TableRow bin_number_note_line = (TableRow) findViewById(U.getId("bin_number_note_line"));
			bin_number_note_line.setVisibility(View.VISIBLE);
			
			EditText bin_number = (EditText) findViewById(U.getId("bin_number"));
			bin_number.setText(user.getField("BIN__c"));
		}

		EditText firstname = (EditText) findViewById(U
				.getId("firstname"));
		firstname.setText(user.getField("FirstName__c"));

		EditText lastname = (EditText) findViewById(U
				.getId("lastname"));
		lastname.setText(user.getField("LastName__c"));

		EditText mobile = (EditText) findViewById(U
				.getId("mobile"));
		mobile.setText(user.getField("Mobile__c"));

		EditText home_post_code = (EditText) findViewById(U
				.getId("home_post_code"));
		home_post_code.setText(user.getField("PostCode__c"));

		TextView gender = (TextView) findViewById(U
				.getId("gender"));
		gender.setText(user.getField("Gender__c"));

		EditText birthday = (EditText) findViewById(U
				.getId("birthday"));
		// DOB__c is turned into milliseconds, which drive both birthday_c and the displayed text,
		// so the picker and the field start on the same date.
		Long birthdayl = U.getDate(user
				.getField("DOB__c"));
		birthday_c.setTimeInMillis(birthdayl);
		birthday.setText(U.formatDate(birthdayl, "dd MMM yyyy"));

		ToggleButton acceptMsg = (ToggleButton) findViewById(U
				.getId("acceptMsg"));
		// ReceiveComms__c is held as text; saveUser writes it back as "true" or "false".
		acceptMsg.setChecked(U.getBoolean(user
				.getField("ReceiveComms__c")));
	}
	
	/**
	 * Compares the email on the working copy with the one now in the database; returns true only
	 * when a stored user exists and the two differ.
	 */
	private boolean isChangeEmail() {
		String email1 = user.getField("Email__c");
		SObject user2 = CytelixApp.dbHelper.getUser();
		if (user2 != null) {
			String email2 = user2.getField("Email__c");
			if (!email1.equals(email2)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Any failed check shows an alert whose button refocuses the bad field, and the method then
	 * stops without uploading or saving.
	 */
	private void saveUser() {
		SObject user2 = CytelixApp.dbHelper.getUser();
		// Password__c is refreshed from the database copy, so the upload carries the currently
		// stored password rather than the one read when the screen opened.
		user.setField("Password__c", user2.getField("Password__c"));
		
		EditText email = (EditText) findViewById(U.getId("email"));
		String emails = email.getText().toString();
		// Only non-empty input is trimmed; the trimmed value is what gets validated and stored.
		if (!U.isNull(emails)) {
			emails = emails.trim();
		}
		if (!U.isValidEmail(emails)) {
			U.alert(this, U.strId("invalid_email"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							EditText email = (EditText) findViewById(U
									.getId("email"));
							email.requestFocus();
						}
					});
		} else {
			// The email is set before the BIN check, so a BIN failure leaves the new email on the
			// in-memory copy without saving it.
			user.setField("Email__c", emails);
			
			if (Citibank.isCitibank()) {
				EditText bin_number = (EditText) findViewById(U.getId("bin_number"));
				String bins = bin_number.getText().toString();
				// The BIN must be exactly seven characters: "1234567" passes, while "123456" or an
				// empty field shows the check_bin alert.
				if (U.isNull(bins) || bins.length() != 7) {
					U.alert(this, U.strId("check_bin"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									EditText bin_number = (EditText) findViewById(U.getId("bin_number"));
									bin_number.requestFocus();
								}
							});
					return;
				} else {
					user.setField("BIN__c", bin_number.getText().toString());
				}
			}
			
			EditText firstname = (EditText) findViewById(U.getId("firstname"));
			user.setField("FirstName__c", firstname.getText().toString());

			EditText lastname = (EditText) findViewById(U.getId("lastname"));
			user.setField("LastName__c", lastname.getText().toString());

			EditText mobile = (EditText) findViewById(U.getId("mobile"));
			user.setField("Mobile__c", mobile.getText().toString());

			EditText home_post_code = (EditText) findViewById(U.getId("home_post_code"));
			// The post code is written only when the layout contains that field.
			if (home_post_code != null) {
				user.setField("PostCode__c", home_post_code.getText().toString());
			}

			TextView gender = (TextView) findViewById(U
					.getId("gender"));
			user.setField("Gender__c", gender.getText().toString());

			EditText birthday = (EditText) findViewById(U
					.getId("birthday"));
			// The displayed "dd MMM yyyy" text is parsed back to a date and formatted again for
			// DOB__c.
			user.setField(
					"DOB__c",
					U.formatDate(U.getDate(birthday
							.getText().toString(), "dd MMM yyyy")));

			ToggleButton acceptMsg = (ToggleButton) findViewById(U
					.getId("acceptMsg"));
			if (acceptMsg.isChecked()) {
				user.setField("ReceiveComms__c", "true");
			} else {
				user.setField("ReceiveComms__c", "false");
			}

			// The progress indicator stays up until save2 hides it on the UI thread.
			this.showProgress();
			U.startTask(new AsyncTasks() {
				@Override
				public void run() {
					Salesforce sf = new Salesforce();
					// Runs off the UI thread; the reply is left in profileResult, and save2 is
					// posted back with runOnUiThread because it touches views and dialogs.
					profileResult = sf.saveProfile(getActivity(), user);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							save2();
						}
					});
				}
			});
		}
	}

	/**
	 * A null reply means no connection. A check_email of "1" means the email belongs to another
	 * account, and on Citibank builds a check_bin of "1" rejects the BIN. In each of these cases
	 * the user is not saved and the screen stays open. Otherwise it stamps lastChangePwdTime,
	 * persists user and finishes; exceptions are printed and swallowed.
	 */
	private void save2() {
		try {
			hideProgress();
			if (profileResult == null) {
				U.alert(this,
						U.strId("no_connection"));
			} else {
				String check_email = U.json(profileResult, "check_email");
				if ("1".equals(check_email)) {
					U.alert(this, U.strId("email_exist_other"));
				} else {
					if (Citibank.isCitibank()) {
						String check_bin = U.json(profileResult, "check_bin");
						if ("1".equals(check_bin)) {
							U.alert(this, U.strId("invalid_bin"));
							return;
						}
					}
					
					Date date = new Date();
					// lastChangePwdTime gets the current time in milliseconds.
					CytelixApp.lastChangePwdTime = date.getTime();
					
					CytelixApp.dbHelper.saveUser(user);
					finish();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the date picker on birthday_c's current date; any other id yields null.
	 * Activity.showDialog calls this only on first use and reuses that dialog afterwards.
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
	 * Lists the gender_list array; the tapped index selects the same entry from the gender_list
	 * strings and writes it into the gender text, which saveUser later stores as Gender__c.
	 */
	private void selectGender() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String gender = U.getString("gender");
		builder.setTitle(gender);
		// getIdentifier resolves the array by name at run time and returns 0 when no such array
		// exists in the package.
		int resId = getResources().getIdentifier("gender_list", "array", getPackageName());
		builder.setItems(resId, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int index) {
				String[] genderList = U.getStringArray("gender_list");
				String genders = genderList[index];
				TextView gender = (TextView) findViewById(U.getId("gender"));
				gender.setText(genders);
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}
}
