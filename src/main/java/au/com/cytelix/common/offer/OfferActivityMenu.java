/*
 * Base activity for offer screens. It adds an options menu (sync, settings, messages) and runs a
 * background database update. Subclasses set the shared offer and part fields, through
 * loadOfferPart or directly as MoreMenu.nearest does, before calling getOfferLocation, openMap,
 * setOfferRightIcon or deleteCard, which all read them. getOfferLocation reports only through the
 * fields alertMessage, location and outlet, which openMap's UI callback then reads.
 */
package au.com.cytelix.common.offer;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import au.com.cytelix.common.MessageList;
import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.Setting;
import au.com.cytelix.common.bauer.Bauer;
import au.com.cytelix.common.component.BasicActivity;
import au.com.cytelix.common.component.GPS;
import au.com.cytelix.common.component.JsonClient;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.page.RequestCode;

import com.android.lang.AsyncTasks;
import com.sforce.android.soap.partner.sobject.SObject;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfferActivityMenu extends BasicActivity {

	protected SObject offer = null;
	protected SObject part = null;

	private boolean updatedt = false;

	/**
	 * Set true when GPS.getLocation returned null and false when a fix was found.
	 */
	protected AtomicBoolean isNeedGPS = new AtomicBoolean(false);

	protected JSONObject outlet = null;// first outlet of the location results
	protected JSONObject location = null;
	/**
	 * 0 means success; any other value is a string resource id passed to U.alert.
	 */
	protected int alertMessage;

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume of every subclass screen.
		CytelixApp.checkResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Item ids sync, settings and messages must match the checks in onOptionsItemSelected.
		menu.add(0, RequestCode.sync, 0, U.strId("sync")).setIcon(U.drawable("icon_sync"));
		menu.add(0, RequestCode.settings, 0, U.strId("setting")).setIcon(U.drawable("ic_settings"));
		menu.add(0, RequestCode.messages, 0, U.strId("message")).setIcon(U.drawable(
				Bauer.isBauer() ? "ic_message_bauer" : "ic_message_dark"));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == RequestCode.sync) {
			updateDB();
		} else if (item.getItemId() == RequestCode.settings) {
			Intent i = new Intent(this, Setting.class);
			startActivity(i);
		} else if (item.getItemId() == RequestCode.messages) {
			Intent i = new Intent(this, MessageList.class);
			startActivity(i);
		}

		return true;
	}

	/**
	 * updateDBProc(true) runs on a worker thread. Only on success is the find page flagged for
	 * refresh; on failure a no_connection alert is shown from the UI thread.
	 */
	private void updateDB() {
		showProgress();
		U.startTask(new AsyncTasks() {
			public void run() {
				try {
					updatedt = CytelixApp.updateDBProc(true);
					if (updatedt) {
						CytelixApp.setUpdateFindPage(true);
					}

					hideProgress();
					runOnUiThread(new Runnable() {
						public void run() {
							if (!updatedt) {
								U.alert(getActivity(),
										U.strId("no_connection"));
							}
						}
					});
				} catch (Exception e) {
					hideProgress();
					e.printStackTrace();
				}
			}
		});
	}

	protected void openMap() {
		U.startTask(new AsyncTasks() {

			public void run() {

				// The progress calls and the location lookup all run on the worker thread. The
				// result is read only inside runOnUiThread.
				showProgress();
				getOfferLocation();
				hideProgress();

				runOnUiThread(new Runnable() {
					public void run() {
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

	/**
	 * If the offer cannot be fetched, it shows no_connection and finishes. If there is no
	 * participation record and the offer type is not CouponChoice, it creates one and fetches it
	 * again; if that still fails, it shows wrong_code and finishes. A CouponChoice offer can leave
	 * part null. Exceptions are printed and leave the fields as they were.
	 */
	protected void loadOfferPart(String offerId) {
		try {
			offer = CytelixApp.getOffersUpdate(offerId);
			if (offer == null) {
				U.alert(getActivity(), U.strId("no_connection"));
				finish();
			} else {
				String offerType = offer.getField("OfferType__c");
				part = CytelixApp.getParticipatingUser(offerId);

				if (part == null
						&& !"CouponChoice".equals(offerType)) {
					CytelixApp.createParticipating(offerId, "", true, false);
					
					part = CytelixApp.getParticipatingUser(offerId);
					if (part == null) {
						U.alert(getActivity(),
								U.strId("wrong_code"));
						finish();
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the JSON that getOfferLocation cached under the offer id. Returns true only when that
	 * JSON parses and has at least one result, and then outlet is that first result. location can
	 * be set even when the method returns false, if the JSON parsed but had no results.
	 */
	protected boolean getOfferLocationFromCache() {
		boolean ret = false;
		try {
			String cacheOfferLocation = CytelixApp.dbHelper.getCache(offer.getId());
			if (!U.isNull(cacheOfferLocation)) {
				location = JsonClient.parse(cacheOfferLocation);
				if (location != null) {
					JSONArray results = U.getResult(location);
					if (results != null && results.length() > 0) {
						outlet = (JSONObject) results.get(0);
						ret = true;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	protected void getOfferLocation() {
		try {
			// Reset first; 0 is success for openMap. A missing offer or a caught exception is
			// reported as need_internet.
			alertMessage = 0;
			if (offer != null) {
				Location loc;
				loc = GPS.getLocation();
				if (loc == null) {
					isNeedGPS.set(true);
					location = null;
					alertMessage = U.strId("need_gps");
					return;
				} else {
					isNeedGPS.set(false);
				}
				// Longitude is passed before latitude.
				location = JsonClient.getOfferLocation(offer.getId(), loc.getLongitude(), loc.getLatitude(), false);
				if (location == null) {
					alertMessage = U.strId("need_internet");
				} else {
					// The response is cached before its results are checked, so an empty result
					// list is cached too.
					CytelixApp.dbHelper.saveCache(offer.getId(), location.toString());
					JSONArray results = U.getResult(location);
					if (results != null && results.length() > 0) {
						outlet = (JSONObject) results.get(0);
					} else {
						alertMessage = U.strId("no_gps_information");
					}

				}

			} else {
				alertMessage = U.strId("need_internet");
			}

		} catch (Exception e) {
			alertMessage = U.strId("need_internet");
			e.printStackTrace();
		}
	}

	protected SObject getPart() {
		return part;
	}

	/**
	 * Shows fav_on1 or fav_off1 from Favourite__c and does nothing if the screen has no
	 * title_right_btn. On a click it toggles the field between "true" and "false", saves it, then
	 * redraws the icon and attaches a fresh listener by calling itself. The click reads getPart()
	 * at that moment, not the argument passed in.
	 */
	protected void setOfferRightIcon(SObject part) {
		ImageView title_right_btn = (ImageView) findViewById(U.getId("title_right_btn"));
		if (title_right_btn != null) {
			if (U.getBoolean(part.getField("Favourite__c"))) {
				title_right_btn.setImageResource(U.drawable("fav_on1"));
			} else {
				title_right_btn.setImageResource(U.drawable("fav_off1"));
			}
			title_right_btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			title_right_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SObject part = getPart();
					part.setField("Favourite__c", U.getBoolean(
							part.getField("Favourite__c")) ? "false" : "true");
					CytelixApp.saveParticipating(part);
					setOfferRightIcon(part);
				}
			});
		}
	}
	
	/**
	 * Deletes the participation only after the user confirms. It then sets RESULT_CANCELED with an
	 * empty Intent and finishes, so the caller receives a cancelled result. The negative button
	 * does nothing.
	 */
	protected void deleteCard() {
		U.alert(getActivity(), U.strId("delete_confirm"),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// delete card
					String offerId = offer.getId();
					CytelixApp.deleteParticipating(offerId);
					
					Intent data = new Intent();
					setResult(RESULT_CANCELED, data);
					
					finish();
				}
			}, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
		});
	}
}
