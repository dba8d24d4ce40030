/*
 * Lists offers for one list type, taken from the fragment arguments (0 for earn and 1 for redeem,
 * as the screen logging shows), in three sections: favourites, featured and the rest. loadPage
 * queries dbHelper, builds a sectioned adapter, and starts a background icon fetch that refreshes
 * the list when it finishes. Selecting an item checks the redeem balance and the scan limit. A
 * failed limit check runs updateDBProc in the background and then retries the selection. A
 * selection that passes is handed to the main tab, which starts ScanBauerActivity for a result.
 * Heart-icon callbacks from the adapters rebuild the page.
 */
package au.com.cytelix.common.bauer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.LogEvent;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.page.BaseListFragment;
import au.com.cytelix.common.page.RequestCode;

import com.android.lang.AsyncTasks;
import com.readystatesoftware.viewbadger.SessionListAdapter;
import com.sforce.android.soap.partner.sobject.SObject;

import java.util.ArrayList;

public class Earn extends BaseListFragment implements OfferInvAdapter.OfferInvAdapterCallback {

	/**
	 * 0 is the earn/stamp list, which also has a header row; 1 is the redeem list. It is read from
	 * the "type" argument, defaulting to 0.
	 */
	private int listType;

	private SessionListAdapter adapter;
	/**
	 * Each adapter is created only for a non-empty list, so an empty section has no adapter and no
	 * header.
	 */
	private OfferInvAdapter adapter1, adapter2, adapter3;
	private ArrayList<SObject> list1 = null, list2 = null, list3 = null;

	/**
	 * Keeps the chosen item across the asynchronous checkLimit so it can be selected again
	 * afterwards.
	 */
	private SObject selectItem;
	private boolean updatet;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listType = getArguments().getInt("type", 0);
		rootView = inflater.inflate(U.getLayout("earn"), container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Client.dump("onActivityCreated");
		setListAdapter(null);
		createHeaderView();
		loadPage();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (listType == 0) {
			LogEvent.screen(LogEvent.sc_earn);
		} else {
			LogEvent.screen(LogEvent.sc_redeem);
		}
	}

	public void loadPage() {
		Client.dump("loadPage");
		// The three queries split by Featured and by membership in OfferInvFav. Favourites exclude
		// featured rows, so a featured favourite appears only under Featured. listType filters all
		// three queries.
		list1 = CytelixApp.dbHelper.getOfferInv("Featured!=1 and id in (select OfferInv from OfferInvFav)", listType);
		list2 = CytelixApp.dbHelper.getOfferInv("Featured=1", listType);
		list3 = CytelixApp.dbHelper.getOfferInv("Featured!=1 and id not in (select OfferInv from OfferInvFav)", listType);
		adapter = new SessionListAdapter(getActivity(), U.getLayout("list_header"));
		if ((list1 != null) && (list1.size() > 0)) {//Favourites
			adapter1 = new OfferInvAdapter(getActivity(), U.getLayout("offerrow"), list1, (listType == 0 ? 1 : 0));
			adapter1.setCallback(this);// update favIcon
			adapter.addSection(U.getString("favourites"), adapter1);
		}

		if ((list2 != null) && (list2.size() > 0)) {//Featured
			adapter2 = new OfferInvAdapter(getActivity(), U.getLayout("offerrow"), list2, 0);
			adapter2.setCallback(this);// update favIcon
			adapter.addSection(U.getString("Featured"), adapter2);
		}

		if ((list3 != null) && (list3.size() > 0)) {//Others
			adapter3 = new OfferInvAdapter(getActivity(), U.getLayout("offerrow"), list3, (listType == 0 ? 2 : 0));
			adapter3.setCallback(this);// update favIcon
			// The third section's header text is a single space.
			adapter.addSection(" ", adapter3);
		}
		setListAdapter(adapter);
		// Icons are fetched after the adapter is set; the task then calls notifyDataSetChanged on
		// the UI thread to redraw the rows.
		updateOfferIcon();
	}

	private void checkLimit() {
		U.startTask(new AsyncTasks() {
			@Override
			public void run() {
				try {
					showProgress();
					// updateDBProc(true) runs off the UI thread. Its result decides whether the
					// saved item goes back through selectItem, including the scan-limit check, or
					// a connection alert is shown.
					updatet = CytelixApp.updateDBProc(true);
					hideProgress();
					getActivity().runOnUiThread(new Runnable() {// for the error msg
						@Override
						public void run() {
							if (updatet)
								selectItem(selectItem);
							else
								U.alert(getActivity(), U.strId("need_connection_to_valid"));
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void selectItem(SObject item) {
		if (item != null) {
			if (listType == 1) {
				// On the redeem list the item's NumValRedeems__c must not exceed the participant's
				// NumToBeRedeemed__c. For example, 3 against 2 shows not_redeem. With no
				// participant the balance is 0, so any item needing 1 or more is refused.
				int NumValRedeems__c = U.getInt(item.getField("NumValRedeems__c"));
				int NumToBeRedeemed__c = 0;
				SObject part = CytelixApp.getParticipatingUser(Bauer.getBauerOfferId());
				if (part != null)
					NumToBeRedeemed__c = U.getInt(part.getField("NumToBeRedeemed__c"));
				if (NumValRedeems__c > NumToBeRedeemed__c) {
					U.alert(getActivity(), U.getString("not_redeem"));
					return;
				}
			}
			LogEvent.event(LogEvent.ev_select_magazine);
			// Both list types treat a failed scan limit the same way: remember the item, run
			// checkLimit and return.
			if (listType == 0) {
				if (!CytelixApp.checkScanLimit()) { //Scan & stamp
					selectItem = item;
					checkLimit();
					return;
				}
			} else {
				if (!CytelixApp.checkScanLimit()) { //Redeem
					selectItem = item;
					checkLimit();
					return;
				}
			}
			Intent openActivity = new Intent();
			openActivity.setClass(CytelixApp.getContext(), ScanBauerActivity.class); // ScanActivity return result
			Bundle bundle = new Bundle();
			bundle.putString("offer_inv", item.getField("Id")); // current offer
			bundle.putString("listType", (listType + "")); // listType as current OfferInv[Stamp,Redeem]
			openActivity.putExtras(bundle);
			CytelixApp.getMainTab().setOfferInvs(item.getField("Id"), listType);
			// The main tab starts the scan with request offer_scan, so it receives the result. The
			// offer id and listType go both in the extras and to setOfferInvs.
			CytelixApp.getMainTab().startActivityForResult(openActivity, RequestCode.offer_scan);
		}
	}

	private void createHeaderView() {
		// Only the earn list gets a header row, which is why onListItemClick subtracts one when
		// listType is 0.
		if (listType == 0) {
			View headerView = getActivity().getLayoutInflater().inflate(U.getLayout("earn_header"), null, false);
			Client.dump("createHeaderView=" + headerView);
			if (headerView != null) {
				getListView().addHeaderView(headerView);
				Button selectBtn = (Button) headerView.findViewById(U.getId("selectBtn"));
				if (selectBtn != null)
					selectBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							LogEvent.event(LogEvent.ev_select_multi);
							Intent openActivity = new Intent(getActivity(), EarnSelect.class);
							Bundle bundle = new Bundle();
							bundle.putString("actionType", "0");
							openActivity.putExtras(bundle);
							startActivity(openActivity);
						}
					});
				Button shareBtn = (Button) headerView.findViewById(U.getId("shareBtn"));
				if (shareBtn != null)
					shareBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							U.share(CytelixApp.getMainTab(), U.getString("share_message"), U.getString("share_email_title"), U.getString("share_email_content"));
						}
					});
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		int pos = position;
		try {
			// skip the header row
			if (listType == 0)
				pos -= 1;
			// Positions include section header rows; any exception from the lookup or cast is
			// caught and printed, so the click does nothing.
			SObject item = (SObject) adapter.getItem(pos);
			if (item != null)
				selectItem(item);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateOfferIcon() {
		U.startTask(new AsyncTasks() {
			@Override
			public void run() {
				try {
					for (int i = 0; i < list1.size(); i++) {
						CytelixApp.getImage(list1.get(i).getField("Icon__c"));
					}
					for (int i = 0; i < list2.size(); i++) {
						CytelixApp.getImage(list2.get(i).getField("Icon__c"));
					}
					for (int i = 0; i < list3.size(); i++) {
						CytelixApp.getImage(list3.get(i).getField("Icon__c"));
					}
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void heartIconClick() {
		loadPage();
		CytelixApp.getMainTab().updateTab3();
	}
}
