/*
 * Shows a form with subject and body fields. When the send button is pressed, it opens the system
 * chooser for an ACTION_SEND intent addressed to the support address from resources. onStart and
 * onStop bracket the visible period with Client.flurryStart and Client.flurryStop.
 */
package au.com.cytelix.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.U;

public class SendEmail extends Activity {

	private EditText subject;
	private EditText emailtext;
	private Button send;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout and view ids are looked up by name through U, so the email layout must define
		// views named emailsendbutton, subject and emailtext.
		setContentView(U.getLayout("email"));
		
		send = (Button) findViewById(U.getId("emailsendbutton"));
		subject = (EditText) findViewById(U.getId("subject"));
		emailtext = (EditText) findViewById(U.getId("emailtext"));

		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Fire the email intent

				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("plain/text");
				String email = U.getString("support_email");
				// EXTRA_EMAIL takes an array of recipients; here it holds only the one support
				// address.
				i.putExtra(Intent.EXTRA_EMAIL, new String[] { email });

				i.putExtra(Intent.EXTRA_SUBJECT, subject.getText());
				i.putExtra(Intent.EXTRA_TEXT, emailtext.getText());

				startActivity(Intent.createChooser(i, "Send mail..."));

			}
		});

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
}
