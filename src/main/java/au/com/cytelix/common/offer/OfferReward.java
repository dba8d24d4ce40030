/*
 * Shows one offer's detail page with a two-row action list, and hands the offer back to the caller
 * once the user adds it to the wallet. onCreate shows progress and starts loadData. On a worker
 * thread, loadData runs loadOffer to fill the inherited offer and part fields, then switches to
 * the UI thread for loadUI and hideProgress. A tap on the add-to-wallet row must pass checkCoupon
 * before the participation is created and RESULT_OK is returned.
 */
package au.com.cytelix.common.offer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.U;

import com.android.lang.AsyncTasks;
import com.readystatesoftware.viewbadger.WebViewHtml;
import com.sforce.android.soap.partner.sobject.SObject;

import java.util.ArrayList;

import org.json.JSONObject;

public class OfferReward extends OfferScheme {

	private OfferDetailAdapter m_adapter;
	private ArrayList<JSONObject> menus;
	private String offerId;
	private String qrcode;
	private String lastMedia = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(U.getLayout("offer_card_detail"));
		showProgress();
		loadData();
	}

	@Override
	public void onStart() {
		super.onStart();

		Client.flurryStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		Client.flurryStop(this);
	}

	/**
	 * Runs on the UI thread after loadOffer. A null offer means neither lookup found it, so the
	 * screen closes instead of drawing.
	 */
	private void loadUI() {
		if (offer == null){
			finish();
			return;
		}
		
		setTitles(offer.getField("Name"));
		ImageView refreshBtn = (ImageView) findViewById(U.getId("title_right_btn"));
		refreshBtn.setVisibility(View.GONE);
		
		setOfferDefault(offer);

		WebView offerDetail = (WebView) findViewById(U.getId("offerDetail"));
		offerDetail.setBackgroundColor(Color.TRANSPARENT);
		String detail = offer.getField("Details__c");
		// Both CRLF and LF become <br /> so the text keeps its line breaks in HTML; e.g. "a\r\nb"
		// becomes "a<br />b". An offer without details shows an empty page.
		String htmls = "<html><body>" + (detail == null ? "" : detail.replaceAll("(\r\n|\n)", "<br />")) + "</body></html>";
		WebViewHtml.loadData(offerDetail, htmls);
		updateMenu();

	}

	/**
	 * Each entry's func key drives menuAction. The header view takes list position 0, so a tap at
	 * position i reads adapter item i - 1, and a tap on the header does nothing.
	 */
	private void updateMenu() {
		ListView offer_menu = (ListView) findViewById(U.getId("offer_menu"));
		LayoutInflater inflater = (LayoutInflater) CytelixApp.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View header = inflater.inflate(U.getLayout("list_header_nil"), null, false);
		offer_menu.addHeaderView(header);

		menus = new ArrayList<JSONObject>();
		addMenu("add_to_wallet");
		addMenu("map");

		m_adapter = new OfferDetailAdapter(this, U.getLayout("offer_serach_detail_row"), menus);
		offer_menu.setAdapter(m_adapter);

		offer_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int i, long id) {
				if (i > 0) {
					JSONObject obj = m_adapter.getItem(i - 1);
					String func = U.json(obj, "func");
					menuAction(func);
				}
			}
		});
	}

	/**
	 * The same key is both the action code and the name of the string resource used as the row
	 * label.
	 */
	private void addMenu(String text1) {
		try {
			JSONObject obj = new JSONObject();
			obj.put("func", text1);
			obj.put("text1", U.getString(text1));
			menus.add(obj);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void menuAction(String func) {
		if ("map".equals(func)) {
			if (offer != null) {
				openMap();
			}
		} else if ("add_to_wallet".equals(func)) {
			// The participation is created with the lastMedia extra, and offerId and qrcode go
			// back to the caller in the result intent.
			if (checkCoupon()) {
				String offerId = offer.getId();
				CytelixApp.createParticipating(offerId, lastMedia, true, true);
				Intent intent = new Intent();
				intent.putExtra("offerId", offerId);
				intent.putExtra("qrcode", qrcode);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	/**
	 * Blocks only Coupon offers with a positive NumStamps__c whose first participating record has
	 * NumToBeRedeemed__c at or above it. For example, NumStamps 3 with NumToBeRedeemed 3 returns
	 * false and shows coupon_expired, whose button ends the screen with RESULT_CANCELED, while
	 * NumToBeRedeemed 2 returns true. Other offer types, and offers with no participating record,
	 * pass.
	 */
	private boolean checkCoupon() {
		boolean allowed = false;
		String offerType = offer.getField("OfferType__c");
		int numStamps = U.getInt(offer.getField("NumStamps__c"));
		if("Coupon".equalsIgnoreCase(offerType)&&numStamps>0){
			String offerId = offer.getId();
			ArrayList<SObject> list = CytelixApp.dbHelper.getParticipatingUsersAll(offerId, null);// participating that user 
			if(list.size()>0){
				int numToBeRedeemed = U.getInt(list.get(0).getField("NumToBeRedeemed__c"));
				if(numToBeRedeemed>=numStamps){
					U.alert(this, U.strId("coupon_expired"), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent();
							setResult(RESULT_CANCELED, intent);
							finish();
						}
					});
					return allowed;
				}
			}
		}
		
		return true;
	}

	private void loadData() {
		U.startTask(new AsyncTasks() {

			@Override
			public void run() {
				offer = loadOffer();

				if (offer != null) {
					part = CytelixApp.getParticipatingUser(offer.getId());
				}

				runOnUiThread(new Runnable() {
					public void run() {
						loadUI();
						hideProgress();
					}
				});
			}

		});
	}

	/**
	 * Called from the worker thread in loadData. It stores offerId, qrcode and lastMedia from the
	 * extras for menuAction to use later. If the local lookup is empty it calls updateOfferByOffer
	 * and queries once more, returning null when the offer is still missing.
	 */
	public SObject loadOffer() {
		Bundle bundle = getIntent().getExtras();
		offerId = bundle.getString("offerId");
		qrcode = bundle.getString("qrcode");
		lastMedia = bundle.getString("lastMedia");
		ArrayList<SObject> lists = CytelixApp.getOffers(offerId);
		if (lists.size() == 0) {
			CytelixApp.updateOfferByOffer(offerId, false);
			lists = CytelixApp.getOffers(offerId);
			if (lists.size() == 0) {
				return null;
			}
		}

		return lists.get(0);
	}

}
