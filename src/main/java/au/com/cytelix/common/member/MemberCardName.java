/*
 * Lists Member offers for the current region on the member_card_add2 layout, highlighting the row
 * whose id matches the "offerId" extra, or row 0 when none match. Tapping a row returns that
 * offer's id as "offerId" with RESULT_OK; leaving otherwise sets no result.
 */
package au.com.cytelix.common.member;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.offer.OfferActivityMenu;

import com.sforce.android.soap.partner.sobject.SObject;

import java.util.ArrayList;

public class MemberCardName extends OfferActivityMenu {

	private ListView listView;
	private MemberListAdapter m_adapter;
	private ArrayList<SObject> offers = null;
	private String offerId = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(U.getLayout("member_card_add2"));
		
		// The "offerId" extra is required; a null value would fail in the match loop below.
		offerId = this.getIntent().getExtras().getString("offerId");
		loadPage();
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

	private void loadPage() {
		offers = CytelixApp.dbHelper.getOffersByType("Member",CytelixApp.getRegion());

		m_adapter = new MemberListAdapter(this,
		U.getLayout("member_list_row"), offers);

		listView =  (ListView)findViewById(U.getId("OfferMemberList"));
		listView.setAdapter(m_adapter);
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
				SObject offer = offers.get(position);
				Intent data = new Intent();
				data.putExtra("offerId", offer.getId());
				setResult(RESULT_OK, data);
				finish();
			}
		});  

		// Ids are compared ignoring case; the highlight is for display only, since the tap handler
		// reads the tapped position.
		int position = 0;
		for(int i = 0; i < offers.size(); i ++) {
			SObject offer = offers.get(i);
			if (offerId.equalsIgnoreCase(offer.getId())) {
				position = i;
				break;
			}
		}
		m_adapter.setPosition(position);
		m_adapter.notifyDataSetChanged();
	}	
}
