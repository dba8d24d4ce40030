/*
 * Full-screen input activity that returns typed text to its caller through setResult. The caller
 * must pass a "type" extra. "decimal" switches to a numeric keyboard with a digit filter and makes
 * done return the value in hundredths. Done, Cancel and any editor action all end through done,
 * and the typed text is mirrored into a second view as it changes.
 */
package au.com.cytelix.common.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class KeyboardView extends Activity  {
	
	private EditText edit_text;
	private String type;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(U.getResource("layout", "keyboard"));

        // getExtras is null when the intent carries no extras, so the caller must always set
        // "type".
        type = getIntent().getExtras().getString("type");
        
		Button cancelButton = (Button)findViewById(U.getResource("id", "cancelButton"));
		cancelButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Cancel returns RESULT_CANCELED with an intent that has no "input" extra.
				done(RESULT_CANCELED);
			}
		});
		
		Button doneButton = (Button)findViewById(U.getResource("id", "doneButton"));
		doneButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				done(RESULT_OK);
			}
		});
        
		edit_text = (EditText)findViewById(U.getResource("id", "edit_text"));
		// any editor action from the keyboard finishes input
		edit_text.setOnEditorActionListener(new TextView.OnEditorActionListener() {			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				done(RESULT_OK);
				// consume the event
				return true;
			}
		});

		if ("decimal".equalsIgnoreCase(type)) {
			edit_text.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
			// Only decimal input gets this filter; other types accept any text.
			edit_text.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(4, 2)});
		}

		edit_text.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}			
			@Override
			public void afterTextChanged(Editable s) {
				// Looks the view up on every change and copies the whole text, so the two views
				// always match.
				TextView edit_text_view = (TextView)findViewById(U.getResource("id", "edit_text_view"));
				edit_text_view.setText(s.toString());
			}
		}); 
    }
	
	private void done(int result) {
    	Intent returnIntent = new Intent();
        if (result == RESULT_OK) {
        	EditText edit_text = (EditText)findViewById(U.getResource("id", "edit_text"));

        	if ("decimal".equalsIgnoreCase(type)) {
				// converted to points (x100) for saving
				double d = U.getDouble(edit_text.getText().toString());
				// Rounding instead of casting absorbs binary error: "4.35" gives
				// 434.99999999999994, which rounds to 435 where a cast would give 434.
				int num = (int) Math.round(100 * d);
				// The integer goes back as a string, so the caller reads "input" as text for both
				// types.
				returnIntent.putExtra("input", "" + num);
	    	} else {
	    		returnIntent.putExtra("input", edit_text.getText().toString());
	    	}
        }

        setResult(result, returnIntent);
        finish();
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    // toggleSoftInput flips the keyboard on each call, so showing it here and hiding it in
	    // onPause depends on the two calls pairing up.
	    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	protected void onPause() {
		super.onPause();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
