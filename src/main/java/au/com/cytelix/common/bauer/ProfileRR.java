/*
 * Lets the signed-in user view and edit their stored profile and sends the changes to Salesforce.
 * On start, loadUser fills the form from the local user record, and the handlers in onCreate wire
 * up the save, cancel, gender, birthday and terms rows. Save reads the form back into the same
 * record, sends it from a background task, and then save2 runs on the UI thread. save2 writes the
 * record to the local database only when the server accepts it. The user record, birthday_c and
 * profileResult are fields shared by these steps.
 */
package au.com.cytelix.common.bauer;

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
import au.com.cytelix.common.component.LogEvent;
import au.com.cytelix.common.component.U;

import com.android.lang.AsyncTasks;
import com.android.lang.PhoneNumberFilter;
import com.sforce.android.soap.partner.sobject.SObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * profile info class
 * 
 */
public class ProfileRR extends BasicActivity {

    static final int DATE_DIALOG_ID = 1;
    /**
     * Record loaded in loadUser, overwritten field by field in saveUser, then sent to the server
     * and stored locally by save2.
     */
    private SObject user;
    /**
     * Written on the background thread in saveUser and read by save2 after it is posted to the UI
     * thread; null means the call gave no answer.
     */
    private JSONObject profileResult = null;
    /**
     * Chosen birth date, shared by loadUser (which seeds it), the date picker listener (which
     * updates it) and createdDialog (which opens the picker at it).
     */
    private Calendar birthday_c = Calendar.getInstance();

    /**
     * Stores the picked date in birthday_c and shows it in the same "dd MMM yyyy" pattern that
     * saveUser later parses back, so the two patterns must stay the same.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            birthday_c.set(Calendar.YEAR, year);
            birthday_c.set(Calendar.MONTH, monthOfYear);
            birthday_c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
            TextView birthday = (TextView) findViewById(U.getId("birthday"));
            birthday.setText(sdf.format(birthday_c.getTime()));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(U.getLayout("profile"));

        setTitles(U.strId("profile"));

        // Fills the form before the listeners below are attached; if there is no stored user, the
        // activity is already finishing.
        loadUser();

        Button saveBtn = (Button) findViewById(U.getId("save"));
        saveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveUser();
            }
        });

        Button save2 = (Button) findViewById(U.getId("save2"));
        save2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveUser();
            }
        });

        Button cancelBtn = (Button) findViewById(U.getId("cancelBtn"));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // format the mobile number while typing
        EditText mobile = (EditText) findViewById(U.getId("mobile"));
        mobile.addTextChangedListener(new PhoneNumberFilter());

        TableRow gender_row = (TableRow) findViewById(U.getId("gender_row"));
        gender_row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectGender();
            }
        });

        TableRow birthday_row = (TableRow) findViewById(U.getId("birthday_row"));
        birthday_row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The id argument is ignored by createdDialog, so any value opens the same
                // birthday picker.
                createdDialog(0).show();
            }
        });

        TableRow cytelix_terms = (TableRow) findViewById(U.getId("cytelix_terms"));
        cytelix_terms.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                U.openTerms(getActivity());
            }
        });

        // set terms version
        TextView versions = (TextView) findViewById(U.getId("versions"));
        versions.setText(U.getString("agree_term") + "\n"
                + U.getString("version") + ": " + Client.getVersionName());
    }

    /**
     * Copies each stored Salesforce field into its form control and returns early with finish()
     * when the local database has no user.
     */
    private void loadUser() {
        user = CytelixApp.dbHelper.getUser();
        if (user == null) {
            finish();
            return;
        }

        EditText email = (EditText) findViewById(U.getId("email"));
        email.setText(user.getField("Email__c"));

        EditText firstname = (EditText) findViewById(U.getId("firstname"));
        firstname.setText(user.getField("FirstName__c"));

        EditText lastname = (EditText) findViewById(U.getId("lastname"));
        lastname.setText(user.getField("LastName__c"));

        EditText mobile = (EditText) findViewById(U.getId("mobile"));
        mobile.setText(user.getField("Mobile__c"));

        EditText home_post_code = (EditText) findViewById(U.getId("home_post_code"));
        home_post_code.setText(user.getField("PostCode__c"));

        TextView gender = (TextView) findViewById(U.getId("gender"));
        gender.setText(user.getField("Gender__c"));

        TextView birthday = (TextView) findViewById(U.getId("birthday"));
        Long birthdayl = U.getDate(user.getField("DOB__c"));
        // Seeds birthday_c so that the date picker first opens at the stored birth date rather
        // than at today.
        birthday_c.setTimeInMillis(birthdayl);
        birthday.setText(U.formatDate(birthdayl, "dd MMM yyyy"));

        ToggleButton acceptMsg = (ToggleButton) findViewById(U.getId("acceptMsg"));
        acceptMsg.setChecked(U.getBoolean(user.getField("ReceiveComms__c")));

    }

    /**
     * Compares the email on the in-memory record with the one freshly read from the database;
     * gives false when no stored record exists.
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
     * Validates the email, copies every form value onto user, then starts the server save; an
     * invalid email stops here and nothing is sent or stored.
     */
    private void saveUser() {
        // set password
        SObject user2 = CytelixApp.dbHelper.getUser();
        // Copies the password from a fresh database read, so the record sent to the server carries
        // the stored password, which this form never shows.
        user.setField("Password__c", user2.getField("Password__c"));

        EditText email = (EditText) findViewById(U.getId("email"));
        String emails = email.getText().toString();
        // Trims only a non-empty value; the raw text still goes to the email check when U.isNull
        // reports it as empty.
        if (!U.isNull(emails)) {
            emails = emails.trim();
        }

        if (!U.isValidEmail(emails)) {
            U.alert(this, U.strId("invalid_email"),
                    new DialogInterface.OnClickListener() {
                        // Runs when the invalid-email alert is dismissed and puts the cursor back
                        // in the email field.
                        public void onClick(DialogInterface dialog, int id) {
                            EditText email = (EditText) findViewById(U.getId("email"));
                            email.requestFocus();
                        }
                    });
        } else {
            user.setField("Email__c", emails);

            EditText firstname = (EditText) findViewById(U.getId("firstname"));
            user.setField("FirstName__c", firstname.getText().toString());

            EditText lastname = (EditText) findViewById(U.getId("lastname"));
            user.setField("LastName__c", lastname.getText().toString());

            EditText mobile = (EditText) findViewById(U.getId("mobile"));
            user.setField("Mobile__c", mobile.getText().toString());

            EditText home_post_code = (EditText) findViewById(U.getId("home_post_code"));
            // Null check so that a layout without a post code field still saves the other fields.
            if (home_post_code != null) {
                user.setField("PostCode__c", home_post_code.getText().toString());
            }

            TextView gender = (TextView) findViewById(U.getId("gender"));
            user.setField("Gender__c", gender.getText().toString());

            TextView birthday = (TextView) findViewById(U.getId("birthday"));
            // Parses the displayed "dd MMM yyyy" text back into milliseconds and stores it in
            // U.formatDate's default format, so the server gets a fixed format rather than the
            // display text.
            user.setField(
                    "DOB__c",
                    U.formatDate(Long.valueOf(U.getDate(
                            birthday.getText().toString(), "dd MMM yyyy"))));

            ToggleButton acceptMsg = (ToggleButton) findViewById(U.getId("acceptMsg"));
            // Stored as the strings "true" and "false", the same values U.getBoolean reads back in
            // loadUser.
            if (acceptMsg.isChecked()) {
                user.setField("ReceiveComms__c", "true");
            } else {
                user.setField("ReceiveComms__c", "false");
            }

            showProgress();
            // The network call runs off the UI thread; save2 must go through runOnUiThread because
            // it shows alerts and finishes the activity.
            U.startTask(new AsyncTasks() {
                public void run() {
                    Salesforce sf = new Salesforce();
                    profileResult = sf.saveProfile(getActivity(), user);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            save2();
                        }
                    });
                }
            });
        }
    }

    /**
     * Handles the server answer: no answer shows a connection alert, check_email "1" warns that
     * another account already uses the email, and either way the screen stays open; any other
     * answer is stored locally, logged and closes the screen.
     */
    private void save2() {
        try {
            hideProgress();
            if (profileResult == null) {
                U.alert(this, U.strId("no_connection"));
            } else {
                String check_email = U.json(profileResult, "check_email");
                if ("1".equals(check_email)) {
                    U.alert(this, U.strId("email_exist_other"));
                } else {
                    Date date = new Date();
                    // Saves the current time as CytelixApp.lastChangePwdTime before the local
                    // write, on every accepted save even if the password did not change.
                    CytelixApp.lastChangePwdTime = date.getTime();

                    // save db
                    CytelixApp.dbHelper.saveUser(user);
                    LogEvent.event(LogEvent.ev_profile_save);
                    LogEvent.setProfile();

                    finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new picker on each call, opened at the current birthday_c, and sends the chosen
     * date to mDateSetListener.
     */
    protected Dialog createdDialog(int id) {
        @SuppressWarnings("deprecation")
        DatePickerDialog dialog = new DatePickerDialogNoTitle(this, mDateSetListener,
                birthday_c.get(Calendar.YEAR), birthday_c.get(Calendar.MONTH),
                birthday_c.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(U.getString("birthday"));
        return dialog;
    }

    private void selectGender() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String gender = U.getString("gender");
        builder.setTitle(gender);

        // Takes the dialog items from the gender_list array resource; the click handler indexes
        // the same array, so the index chosen maps straight to the text shown.
        int resId = getResources().getIdentifier("gender_list", "array", getPackageName());
        builder.setItems(resId, new DialogInterface.OnClickListener() {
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
    
    public void onResume() {
        super.onResume();
        LogEvent.screen(LogEvent.sc_profile);
    }
}
