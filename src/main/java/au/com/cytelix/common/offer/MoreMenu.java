/*
 * Builds a sectioned "more" menu screen and runs the action for whichever row is tapped. loadPage
 * fills a SessionListAdapter with four or five sections of MoreMenuAdapter rows. Each row is an
 * SObject holding a function key, an icon resource id and label text. Which rows appear depends on
 * Bauer.isBauer, FreeWines.isWineApp and FreeWines.isFreeWines. onCreate links the list's item
 * click to doAction, which matches the row's function key and then opens a screen, starts a
 * background task or calls a helper. The sync and logout tasks write the shared result field off
 * the UI thread and read it back inside runOnUiThread.
 */
package au.com.cytelix.common.offer;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import au.com.cytelix.common.ChangePassward;
import au.com.cytelix.common.MessageList;
import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.Profile;
import au.com.cytelix.common.ProfileFacebook;
import au.com.cytelix.common.Setting;
import au.com.cytelix.common.bauer.Bauer;
import au.com.cytelix.common.citibank.Citibank;
import au.com.cytelix.common.citibank.ProfileCitiBank;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.freewines.FreeWines;
import au.com.cytelix.common.freewines.ProfileFreeWines;
import au.com.cytelix.common.page.RequestCode;

import com.android.lang.AsyncTasks;
import com.facebook.AppEventsLogger;
import com.readystatesoftware.viewbadger.SessionListAdapter;
import com.sforce.android.soap.partner.sobject.SObject;

import java.util.ArrayList;

public class MoreMenu extends OfferActivityMenu {
	private ListView offerListView;
	private SessionListAdapter adapter;
	/**
	 * Shared by sync and logout: each worker task stores its outcome here, and that task's
	 * UI-thread callback then reads it to decide between success and an alert.
	 */
	private boolean result;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(U.getLayout("offer_list"));

		// Must run after setContentView, because loadPage looks up offer_list in the inflated
		// layout; it also creates the adapter that the click listener reads.
		loadPage();
		// loadPage has already found this list and set its adapter; this lookup gets the same view
		// so the click listener can be attached.
		offerListView = (ListView) findViewById(U.getId("offer_list"));
		offerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long duration) {
				// The row's menu_funs value, set by addMenu, is the key doAction matches on.
				SObject menu = (SObject) adapter.getItem(position);
				doAction(menu.getField("menu_funs"));
			}
		});
	}

	/**
	 * Sections are added in a fixed order: messages, optional card section, profile/settings,
	 * sharing and legal, then account actions. Row order on screen follows the order of the add
	 * calls.
	 */
	public void loadPage() {
		adapter = new SessionListAdapter(this,
				U.getLayout("list_header"));
		
		ArrayList<SObject> list1 = new ArrayList<SObject>();
		// message
		list1.add(addMenu("message", 
				Bauer.isBauer() ? "ic_message_bauer" : "ic_message_dark"));
		
		// The how-it-works video row exists only in Bauer builds.
		if (Bauer.isBauer()) {
			list1.add(addMenu("video_how_work", "ic_video"));
		}
		
		MoreMenuAdapter menuAdapter1 = new MoreMenuAdapter(this,
				U.getLayout("more_menu_row"), list1);
		adapter.addSection("", menuAdapter1);

		// Add offer/member card
		if (Bauer.isBauer()) {
			ArrayList<SObject> listA = new ArrayList<SObject>();
			listA.add(addMenu("find_nearest_store", "ic_map_grey"));
			listA.add(addMenu("add_a_card", "ic_barcode"));
			listA.add(addMenu("view_cards", "ic_qrcode"));
			MoreMenuAdapter menuAdapterA = new MoreMenuAdapter(this,
					U.getLayout("more_menu_row"), listA);
			adapter.addSection("", menuAdapterA);
		} else if (!FreeWines.isWineApp()) {
			ArrayList<SObject> listA = new ArrayList<SObject>();
			listA.add(addMenu("add_offer", "ic_qrcode"));
			listA.add(addMenu("add_member_card", "ic_barcode"));
			MoreMenuAdapter menuAdapterA = new MoreMenuAdapter(this,
					U.getLayout("more_menu_row"), listA);
			adapter.addSection("", menuAdapterA);
		}
		
		// profile, setting
		ArrayList<SObject> list2 = new ArrayList<SObject>();
		list2.add(addMenu("profile", "ic_profile"));
		// Bauer builds keep only the profile row in this section.
		if (!Bauer.isBauer()) {
			list2.add(addMenu("setting", "ic_settings"));
		}

		MoreMenuAdapter menuAdapter2 = new MoreMenuAdapter(this,
				U.getLayout("more_menu_row"), list2);
		adapter.addSection("", menuAdapter2);

		// share friend, rate us, support
		ArrayList<SObject> list3 = new ArrayList<SObject>();
		list3.add(addMenu("share_friend", "ic_share"));
		list3.add(addMenu("rate_app", "ic_star"));
		list3.add(addMenu("feedback_support", "ic_feedback_support1"));
		
		// privacy_policy is inserted before terms, so Bauer shows both legal rows and other builds
		// show only terms.
		if (Bauer.isBauer()) {
			list3.add(addMenu("privacy_policy", "ic_tc"));
		}
		list3.add(addMenu("terms", "ic_tc"));

		MoreMenuAdapter menuAdapter3 = new MoreMenuAdapter(this,
				U.getLayout("more_menu_row"), list3);
		adapter.addSection("", menuAdapter3);

		// sync data, logout
		ArrayList<SObject> list4 = new ArrayList<SObject>();
		
		// change_password is left out for FreeWines. This check uses isFreeWines, which is a
		// different check from the isWineApp test used for the card section.
		if (!FreeWines.isFreeWines()) {
			list4.add(addMenu("change_password", "ic_pswd"));
		}
		
		list4.add(addMenu("sync_data", 
				Bauer.isBauer() ? "ic_synch_bauer" : "ic_sync_grey"));
		list4.add(addMenu("logout", "ic_logout"));
		
		MoreMenuAdapter menuAdapter4 = new MoreMenuAdapter(this,
				U.getLayout("more_menu_row"), list4);
		adapter.addSection("", menuAdapter4);

		offerListView = (ListView) findViewById(U
				.getId("offer_list"));
		offerListView.setAdapter(adapter);

	}

	/**
	 * funcs serves twice: it is the key doAction compares against, and it is the string resource
	 * name for the label. The icon is stored as its drawable resource id in decimal text, which
	 * MoreMenuAdapter parses back. For example, addMenu("profile", "ic_profile") gives menu_funs
	 * "profile" and menu_text U.getString("profile").
	 */
	private SObject addMenu(String funcs, String icons) {
		SObject menu = new SObject();
		menu.setField("menu_funs", funcs);
		menu.setField("menu_icon", "" + U.drawable(icons));
		menu.setField("menu_text", U.getString(funcs));
		return menu;
	}

	/**
	 * Each comparison calls equals on the literal, so a null key matches nothing. A null or
	 * unknown key falls through every branch and the tap does nothing.
	 */
	private void doAction(String menus) {
		if ("message".equals(menus)) {
			Intent i = new Intent(this, MessageList.class);
			startActivity(i);
		} else if ("add_offer".equals(menus)) {
			// call scan qrcode page
			Intent it = new Intent();
			it.setClass(CytelixApp.getContext(), ScanActivity.class);
			// The scan is started from the main tab, so the offer_scan result is delivered to that
			// activity, not to this one.
			CytelixApp.getMainTab().startActivityForResult(it, RequestCode.offer_scan);
		} else if ("add_member_card".equals(menus) || "add_a_card".equals(menus)) {
			// add_member_card (non-Bauer) and add_a_card (Bauer) both open the same new-member
			// flow with an empty argument.
			CytelixApp.openMemberNew("");
		} else if ("profile".equals(menus)) {
			openProfile();
		} else if ("setting".equals(menus)) {
			Intent i = new Intent(this, Setting.class);
			startActivity(i);
		} else if ("share_friend".equals(menus)) {
			shareFriend();
		} else if ("rate_app".equals(menus)) {
			// First tries the rate_market_url prefix plus this package name. Only when
			// U.startActivity returns false does it retry with the rate_url prefix and the same
			// package name.
			if (!U.startActivity(getActivity(),
					U.getString("rate_market_url")
							+ CytelixApp.getContext().getPackageName())) {
				U.startActivity(getActivity(),
						U.getString("rate_url")
								+ CytelixApp.getContext().getPackageName());
			}
		} else if ("feedback_support".equals(menus)) {
			String title = U.getString("feedback");
			String to = U.getString("support_email");
			// The body starts with six newlines before the profile info, so the profile details
			// sit below empty lines in the email.
			U.email(this, to, title, "\n\n\n\n\n\n"
					+ CytelixApp.getProfileInfo());
		} else if ("terms".equals(menus)) {
			U.openTerms(getActivity());
		} else if ("sync_data".equals(menus)) {
			sync();
		} else if ("change_password".equals(menus)) {
			Intent i = new Intent(this, ChangePassward.class);
			startActivity(i);
		} else if ("logout".equals(menus)) {
			logout();
		} else if ("find_nearest_store".equals(menus)) {
			nearest();
		} else if ("view_cards".equals(menus)) {
			
			// Opens OfferList2 with the cards string passed as the "title" extra.
			Intent i = new Intent(this, OfferList2.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", U.getString("cards"));
			i.putExtras(bundle);
			startActivity(i);
		} else if ("video_how_work".equals(menus)) {
			CytelixApp.openVideo(getActivity(), U.getString("video_url"));
		} else if ("privacy_policy".equals(menus)) {
			CytelixApp.openWeb(getActivity(), U.getString("privacy_link"));
		}
	}

	/**
	 * Bauer builds share through U.share on the main tab with a message, title and body. Other
	 * builds send an HTML email with an empty recipient. In both cases the Facebook AppShare event
	 * is logged only when the user's FacebookLogin__c field is not null per U.isNull.
	 */
	private void shareFriend() {
		if (Bauer.isBauer()) {
			U.share(CytelixApp.getMainTab(), U.getString("share_message"), 
					U.getString("share_email_title"), 
					U.getString("share_email_content"));
		} else {
			String title = U.getString("share_email_title");
			String body = U.getString("share_email_content");
			U.emailHtml(this, "", title, body);
		}

		if (!U.isNull(CytelixApp.dbHelper.getUser().getField(
				"FacebookLogin__c"))) {
			AppEventsLogger.newLogger(this.getActivity()).logEvent("AppShare");
		}
	}

	/**
	 * For Citibank with the RetrieveNot app flag true, it first refreshes the customer in the
	 * background. Otherwise it picks a profile screen by checking, in order: Facebook, FreeWines,
	 * Citibank or Bauer, then the plain Profile. So a Facebook user takes the first branch even in
	 * a Citibank or Bauer build.
	 */
	private void openProfile() {
		if (Citibank.isCitibank() 
				&& U.getBoolean(CytelixApp.dbHelper.getApp("RetrieveNot"))) {
			U.startTask(new AsyncTasks() {
				public void run() {
					try {
						showProgress();
						CytelixApp.queryCustomer(false);
						hideProgress();
						runOnUiThread(new Runnable() {
							public void run() {
								// The flag is read again after queryCustomer. If it is still true
								// the refresh did not clear it, so the user sees
								// need_connection_profile instead of the profile screen.
								if (U.getBoolean(CytelixApp.dbHelper.getApp("RetrieveNot"))) {
									U.alert(getActivity(),
											U.strId("need_connection_profile"));
								} else {
									Intent it = new Intent(getActivity(),
											ProfileCitiBank.class);
									startActivity(it);
								}
							}
						});
					} catch (Exception e) {
						// On any exception the spinner is removed and no screen is opened.
						hideProgress();
						e.printStackTrace();
					}
				}
			});
		} else {
			if (CytelixApp.isFacebook()) {
				Intent i = new Intent(this, ProfileFacebook.class);
				startActivity(i);
			} else if (FreeWines.isFreeWines()) {
				Intent i = new Intent(this, ProfileFreeWines.class);
				startActivity(i);
			} else if (Citibank.isCitibank() || Bauer.isBauer()) {
				Intent i = new Intent(this, ProfileCitiBank.class);
				startActivity(i);
			} else {
				Intent i = new Intent(this, Profile.class);
				startActivity(i);
			}
		}
	}

	/**
	 * Does nothing outside Bauer builds. The inherited offer field is loaded from the Bauer offer
	 * id before the progress spinner appears. After that the flow matches
	 * OfferActivityMenu.openMap.
	 */
	private void nearest() {
		if (Bauer.isBauer()) {
			U.startTask(new AsyncTasks() {
				public void run() {
					String offerId = Bauer.getBauerOfferId();
					offer = CytelixApp.getOffersUpdate(offerId);
					showProgress();
					getOfferLocation();
					hideProgress();
					runOnUiThread(new Runnable() {
						public void run() {
							// 0 means getOfferLocation found a GPS fix and a non-null location.
							// Any other value is a string resource id to show.
							if (alertMessage == 0) {
								Intent intent = new Intent(CytelixApp.getContext(), OfferMap.class);
								Bundle bundle = new Bundle();
								bundle.putString("results", location.toString());
								bundle.putString("zoom", "10");
								bundle.putString("title", offer.getField("Name"));
								intent.putExtras(bundle);
								startActivity(intent);
							} else {
								U.alert(getActivity(), alertMessage);
							}
						}
					});
				}
			});
		}
	}

	/**
	 * The progress spinner is shown on the UI thread before the task starts and hidden in the UI
	 * callback. PrivoNix_Update_Save is set to empty before updateDBProc(false) runs, whereas the
	 * options-menu sync in OfferActivityMenu passes true.
	 */
	private void sync() {
		showProgress();
		U.startTask(new AsyncTasks() {
			public void run() {
				CytelixApp.dbHelper.saveApp("PrivoNix_Update_Save", "");
				result = CytelixApp.updateDBProc(false);

				runOnUiThread(new Runnable() {
					public void run() {
						hideProgress();
						if (!result) {
							U.alert(getActivity(),
									U.strId("no_connection"));
						}
					}
				});
			}
		});
	}

	/**
	 * On success it starts the init activity, finishes this screen, then calls CytelixApp.finish.
	 * On failure it shows save_logout with a button listener that does nothing, so the user stays
	 * logged in on this screen.
	 */
	private void logout() {
		showProgress();
		U.startTask(new AsyncTasks() {
			public void run() {
				result = CytelixApp.logout();

				runOnUiThread(new Runnable() {
					public void run() {
						hideProgress();
						if (result) {
							Intent intent = new Intent(getActivity(), CytelixApp.getInit());
							startActivity(intent);
							// This screen closes first, then CytelixApp.finish runs after the
							// init activity has been started.
							finish();

							CytelixApp.finish();
						} else {
							U.alert(getActivity(),
									U.strId("save_logout"),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									});
						}
					}
				});
			}
		});
	}

}
