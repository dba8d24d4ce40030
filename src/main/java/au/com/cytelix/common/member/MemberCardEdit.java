/*
 * Loads the offer and its stored card on a background task, then fills the form on the UI thread;
 * if either is missing the activity just finishes. Picking another offer through MemberCardName
 * moves the card in memory to the new offerId and the next free IDX, while oldOfferId and oldIdx
 * keep the keys the card is still stored under. The database is changed only by save or delete,
 * each against the "ParticipatingUsers" table and followed by CytelixApp.setUpdated. A new number
 * comes back from MemberCardNumber, and a scanned card type reselects the symbology spinner.
 */
package au.com.cytelix.common.member;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.LogEvent;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.offer.OfferActivityMenu;
import au.com.cytelix.common.page.RequestCode;

import com.android.lang.AsyncTasks;
import com.sforce.android.soap.partner.sobject.SObject;

import java.util.ArrayList;

/**
 * Edits a stored member card keyed by the "offerId" and "idx" extras. Save returns RESULT_OK
 * with the card's (possibly new) "offerId" and "idx", delete returns RESULT_CANCELED, and a failed
 * load finishes without setting a result.
 */
public class MemberCardEdit extends OfferActivityMenu {

	private String offerId = null;
	private String idx = null;
	/**
	 * Null until the first offer change, then hold the keys under which the card still sits in the
	 * database.
	 */
	private String oldOfferId = null;
	private String oldIdx = null;

	private String cardName;
	private String cardLabel;
	private String cardSymbology;
	private String cardNumber;
	/**
	 * Loaded card record: Field1__c is the label, Field2__c the number and Field3__c the
	 * symbology.
	 */
	private SObject part = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(U.getLayout("member_card_edit"));

		Bundle extras = this.getIntent().getExtras();
		offerId = extras.getString("offerId");
		idx = extras.getString("idx");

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

	@Override
	public void onResume() {
		super.onResume();
		LogEvent.screen(LogEvent.sc_card_edit);
	}

	/**
	 * Runs on the background task; returns true only when the first offer for offerId and the card
	 * for offerId and idx are both found.
	 */
	private boolean loadOffer() {
		boolean bres = false;
		ArrayList<SObject> lists = CytelixApp.getOffers(offerId);
		if (lists.size()!=0) {
			SObject offer = lists.get(0);
			cardName = offer.getField("Name");

			part = CytelixApp.getMemberCard(offerId, idx);

			if (part != null) {
				cardLabel = part.getField("Field1__c");
				cardNumber = part.getField("Field2__c");
				cardSymbology = part.getField("Field3__c");

				bres = true;
			}
		}
		return bres;
	}
	
	/**
	 * Selects the first symbology_list entry matching cardSymbology ignoring case; with no match,
	 * or a null symbology, the spinner keeps its current selection.
	 */
	private void setSymbology() {
		Spinner card_symbology = (Spinner)findViewById(U.getId("card_symbology"));
		String lists[] = U.getStringArray("symbology_list");

		for (int i = 0; i < lists.length; i++) {
			if (lists[i].equalsIgnoreCase(cardSymbology)) {
				card_symbology.setSelection(i);
				break;
			}
		}
	}

	/**
	 * Needs the fields filled by loadOffer and must run on the UI thread, which loadData arranges.
	 */
	private void loadPage() {
		//初始化标题
		setTitles(cardName);

		TextView card_name = (TextView)findViewById(U.getId("card_name"));
		card_name.setText(cardName);

		EditText card_label = (EditText)findViewById(U.getId("card_label"));
		card_label.setText(cardLabel);

		TextView card_number = (TextView)findViewById(U.getId("card_number"));
		card_number.setText(cardNumber);

		Button save_btn = (Button)findViewById(U.getId("save_btn"));
		save_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveMemberCard();
			}
		});

		Button delete_btn = (Button)findViewById(U.getId("delete_btn"));
		delete_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				U.alert(getActivity(), U.strId("delete_confirm"), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	deleteMemberCard();
		            }
				}, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	// nothing.
		            }
				});
			}
		});

		TableRow card_name_row = (TableRow)findViewById(U.getId("card_name_row"));
		card_name_row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MemberCardName.class);
				Bundle bundle = new Bundle();
				bundle.putString("offerId", offerId);
				intent.putExtras(bundle);
				startActivityForResult(intent, RequestCode.member_card_name);
			}
		});

		setSymbology();

		TableRow card_number_row = (TableRow)findViewById(U.getId("card_number_row"));
		card_number_row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MemberCardNumber.class);
				Bundle bundle = new Bundle();
				bundle.putString("cardNumber", cardNumber);
				intent.putExtras(bundle);
				startActivityForResult(intent, RequestCode.member_card_number);
			}
		});
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	/**
	 * On failure finish() is called directly from the background task, so no result is set and the
	 * caller sees its default.
	 */
	private void loadData() {
		U.startTask(new AsyncTasks() {
			@Override
			public void run() {
				boolean bres = loadOffer();
				if (!bres) {
					finish();
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadPage();
						}
					});
				}
			}
		});
	}

	/**
	 * updateOfferId changes only the in-memory record, so after a move the stored row is removed
	 * by its old keys; otherwise by the keys on part.
	 */
	private void deleteMemberCard() {
		if (oldOfferId != null && oldIdx != null) {
			CytelixApp.dbHelper.deleteByField2("ParticipatingUsers",
				"Offer", oldOfferId, "IDX", oldIdx);
		} else {
			String delete_offerId = part.getField("Offer__c");
			String delete_idx = part.getField("IDX__c");
			CytelixApp.dbHelper.deleteByField2("ParticipatingUsers",
				"Offer", delete_offerId, "IDX", delete_idx);
		}
		CytelixApp.setUpdated();

		Intent data = new Intent();
		setResult(RESULT_CANCELED, data);
		this.finish();
	}

	private void saveMemberCard() {
		// After an offer change part carries new keys, so the row under the original keys is
		// removed before the record is written again.
		if (oldOfferId != null && oldIdx != null) {
			CytelixApp.dbHelper.deleteByField2("ParticipatingUsers",
				"Offer", oldOfferId, "IDX", oldIdx);
		}

		EditText card_label = (EditText)findViewById(U.getId("card_label"));
		part.setField("Field1__c", card_label.getText().toString());

		TextView card_number = (TextView)findViewById(U.getId("card_number"));
		part.setField("Field2__c", card_number.getText().toString());

		Spinner card_symbology = (Spinner)findViewById(U.getId("card_symbology"));
		// The spinner needs a selected item here, otherwise toString fails.
		part.setField("Field3__c", card_symbology.getSelectedItem().toString());

		CytelixApp.dbHelper.saveParticipatingUsers(part, true);
		CytelixApp.setUpdated();

		Intent data = new Intent();
		// offerId may differ from the one passed in if updateOfferId moved the card.
		data.putExtra("offerId", offerId);
		data.putExtra("idx", part.getField("IDX__c"));
		setResult(RESULT_OK, data);
		this.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RequestCode.member_card_name) {
			if (resultCode == RESULT_OK) {
				String new_offerId = data.getExtras().getString("offerId");
				// Picking the same offer again changes nothing.
				if (!offerId.equals(new_offerId)) {
					updateOfferId(new_offerId);
				}
			}
		} else if (requestCode == RequestCode.member_card_number) {
			if (resultCode == RESULT_OK) {
				cardNumber = data.getExtras().getString("cardNumber");
				TextView card_number = (TextView)findViewById(U.getId("card_number"));
				card_number.setText(cardNumber);

				String cardType = data.getExtras().getString("cardType");
				// "cardType" is present only when a scan happened in MemberCardNumber, so a typed
				// number keeps the current symbology.
				if (cardType != null) {
					cardSymbology = cardType;
					setSymbology();
				}
			}
		}			
		
	}

	/**
	 * If the new offer is not found nothing changes. Otherwise the IDX is raised until it is free
	 * under the new offer: IDX 2 with 2 and 3 taken there gives 4. Old keys are captured only
	 * once, so repeated changes still point at the stored row.
	 */
	private void updateOfferId(String new_offerId) {
		ArrayList<SObject> lists = CytelixApp.getOffers(new_offerId);
		if (lists.size()!=0) {
			SObject offer = lists.get(0);
			offerId = new_offerId;
		
			cardName = offer.getField("Name");
			TextView card_name = (TextView)findViewById(U.getId("card_name"));
			card_name.setText(cardName);

			int newIdx = U.getInt(part.getField("IDX__c"));
			while (true) {
				if (CytelixApp.dbHelper.isExist2("ParticipatingUsers",
					"Offer", offerId, "IDX", newIdx + ""))
				{
					newIdx ++;
				} else {
					break;
				}
			}
			if (oldOfferId==null) {
				oldOfferId = part.getField("Offer__c");
				oldIdx = part.getField("IDX__c");
			}
			part.setField("Offer__c", offerId);
			part.setField("IDX__c", newIdx + "");
		}
		
	}
}
