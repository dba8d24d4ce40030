/*
 * Edits one card number on the member_card_add1 layout, pre-filled from the "cardNumber" extra,
 * with a scan button and a save row. Save returns the field's current text as "cardNumber" with
 * RESULT_OK, adding "cardType" only when a scan succeeded on this screen.
 */
package au.com.cytelix.common.member;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.offer.OfferActivityMenu;
import au.com.cytelix.common.offer.ScanActivity;
import au.com.cytelix.common.page.RequestCode;

public class MemberCardNumber extends OfferActivityMenu {

	private String cardNumber;
	private String cardType;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(U.getLayout("member_card_add1"));
		
		Bundle extras = this.getIntent().getExtras();
		cardNumber = extras.getString("cardNumber");
		// Null until a scan, so saving a typed number omits "cardType" and MemberCardEdit keeps
		// its symbology.
		cardType = null;

		loadData();
	}
	
	@Override
	public void onStart(){
		super.onStart();
		Client.flurryStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Client.flurryStop(this);
	}	

	private void loadData() {
		EditText card_number = (EditText) findViewById(U.getId("member_card"));
		card_number.setText(cardNumber);

		Button scanBtn = (Button)findViewById(U.getId("scanBtn"));
		scanBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(CytelixApp.getContext(), ScanActivity.class);
				startActivityForResult(intent, RequestCode.member_card_scan);
			}
		});

		Button save_btn = (Button)findViewById(U.getId("save_btn"));
		save_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Read at save time so a number typed after a scan is the one returned, while
				// cardType still comes from that scan.
				EditText card_number = (EditText) findViewById(U.getId("member_card"));
				Intent data = new Intent();
				data.putExtra("cardNumber", card_number.getText().toString());
				if (cardType != null) {
					data.putExtra("cardType", cardType);
				}
				setResult(RESULT_OK, data);
				finish();
			}
		});

    	// The shared layout's save row is made visible here; the add wizard moves on with its own
    	// next and finish buttons instead.
    	LinearLayout linearLayout = (LinearLayout) findViewById(U.getId("save_btn_line"));
		linearLayout.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code member_card_scan matches the scan button. A successful scan replaces both the
		// number and the card type.
		if (requestCode == RequestCode.member_card_scan) {
			if (resultCode == RESULT_OK) {
				U.playSound(this, U.raw("beep"));
				U.vibrator(this);
				cardNumber = data.getExtras().getString("text");
				cardType = U.getCardFormat(data.getExtras().getString("format"));
				EditText card_number = (EditText) findViewById(U.getId("member_card"));
				card_number.setText(cardNumber);
			}
		}
	}		
}
