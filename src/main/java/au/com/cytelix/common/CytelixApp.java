/*
 * Runs app-wide setup and holds the static state that background sync and the UI share, with the
 * local database reached through dbHelper and the server reached through Salesforce and
 * JsonClient. updateDB starts updateDBProc on a background task. That checks the login, uploads
 * the customer, then refreshes config, messages, offers, QR codes and participation, and uploads
 * queued usages, messages and logs, in a fixed order. Rows pushed to the server get their server
 * Ids back by polling and matching, in updateUserId and updateParticipatingUserId. Background work
 * reaches the screen only through the static mainTab, and most UI steps are skipped while it is
 * null. Zero-length byte arrays act as locks and AtomicBooleans keep overlapping tasks from
 * running twice.
 */
package au.com.cytelix.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import au.com.cytelix.common.bauer.Bauer;
import au.com.cytelix.common.citibank.Citibank;
import au.com.cytelix.common.citibank.OfferLocationDetail;
import au.com.cytelix.common.component.Client;
import au.com.cytelix.common.component.GPS;
import au.com.cytelix.common.component.GPSTracker;
import au.com.cytelix.common.component.JsonClient;
import au.com.cytelix.common.component.LogEvent;
import au.com.cytelix.common.component.U;
import au.com.cytelix.common.db.CytelixDbAdapter;
import au.com.cytelix.common.dinewithwine.DineWithWine;
import au.com.cytelix.common.freewines.FreeWines;
import au.com.cytelix.common.freewines.RestaurantDetail;
import au.com.cytelix.common.member.MemberCardAdd;
import au.com.cytelix.common.member.MemberCardView;
import au.com.cytelix.common.offer.OfferCardDetail;
import au.com.cytelix.common.offer.OfferCouponChoice;
import au.com.cytelix.common.offer.OfferReward;
import au.com.cytelix.common.page.MainActivity;
import au.com.cytelix.common.page.RequestCode;

import com.android.lang.AsyncTasks;
import com.localytics.android.LocalyticsActivityLifecycleCallbacks;
import com.sforce.android.soap.partner.HttpClientFactory;
import com.sforce.android.soap.partner.QueryResult;
import com.sforce.android.soap.partner.sobject.SObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class CytelixApp extends Application {
	/**
	 * Shared database handle, opened in onCreate and closed in onTerminate. Every static method
	 * here assumes onCreate has already run.
	 */
	public static CytelixDbAdapter dbHelper;	
	/**
	 * Used by checkValidationLimit as an inclusive ceiling. Example: 14 stored validations plus 1
	 * gives 15, which still passes.
	 */
	private static int validation_limit = 15;
	/**
	 * Inclusive ceiling on stored redeem scans plus the requested number, checked in
	 * checkRedeemLimit.
	 */
	private static int redeem_limit = 1;
	/**
	 * Strict ceiling on redeem plus validation scans, checked in checkScanLimit. A total of 4
	 * passes and 5 fails.
	 */
	private static int scan_limit = 5;
	/**
	 * Time of the previous checkResume call, in epoch milliseconds. deleteAccount sets it to 0 so
	 * the next resume runs both checks.
	 */
	public static long lastTime = 0;
	/**
	 * Start of the current 10-second login throttle window in checkUserProc. It is set before
	 * login() runs.
	 */
	public static long lastLoginTime = 0;
	/**
	 * Result of the last real login check. Throttled calls to checkUserProc return it unchanged.
	 */
	private static boolean loginOk = true;
	/**
	 * Set by startMainApp. login() skips the server call for 4000 ms afterwards.
	 */
	public static long lastChangePwdTime = 0;
	/**
	 * Holds a message that arrived while no main screen was registered. showMessage stores it here
	 * instead of showing it.
	 */
	public static String appMessage = null;
	/**
	 * True while an updateDB task is queued or running. updateDB claims it with compareAndSet so
	 * only one sync starts.
	 */
	private static AtomicBoolean isRunning = new AtomicBoolean(false);
	/**
	 * Set inside the second updateDBProc task while the full refresh runs, and cleared in its
	 * finally block.
	 */
	private static AtomicBoolean isUpdate = new AtomicBoolean(false);
	/**
	 * True while the location settings screen opened by showNeedGPS is pending, so that screen is
	 * not opened again.
	 */
	static AtomicBoolean isShowNeedGpsMsg = new AtomicBoolean(false);
	/**
	 * Set by setUpdated and read by getUpdated.
	 */
	private static AtomicBoolean isUpdatedPart = new AtomicBoolean(false); // need update participating

	/**
	 * The registered main screen, set by setMainTab and cleared by finish(). Background code uses
	 * it for runOnUiThread and for starting activities.
	 */
	static MainActivity mainTab = null;
	private static CytelixApp mainApp = null;
	private static GPSTracker gpsTracker = null;
	/**
	 * Lock object that serialises uploadQRCodesUsages.
	 */
	private static byte[] uploadUsage = new byte[0];
	/**
	 * Lock object used by showNeedGPS when it sets its flag.
	 */
	static byte[] syncUpdateShowMsg = new byte[0];
	/**
	 * Lock object that makes checkResume read and update lastTime atomically.
	 */
	private static byte[] syncUpdateLastTime = new byte[0];
	/**
	 * Lock object for the login throttle in checkUserProc.
	 */
	private static byte[] syncLoginLastTime = new byte[0];
	/**
	 * Lock object that keeps two updateConfig runs from interleaving their saves to the App table.
	 */
	private static byte[] syncUpdateConfig = new byte[0];

	@Override
	public void onCreate() {
		// Must run first: getContext() reads the context back from U, and the database adapter
		// below is built from it.
		U.setContext(getApplicationContext());
		// Kept so that the instance is reachable statically.
		mainApp = this;
		
		// Opened once for the whole process life. Every static helper reuses this handle.
		dbHelper = new CytelixDbAdapter(getContext());
		dbHelper.open();

		gpsTracker = new GPSTracker(getApplicationContext());
		
		Client.dump("lang=" + U.getLang());
		Client.dump("sdk=" + U.getSdk());
		
    	// Registers the analytics library's lifecycle callbacks so that activity starts and stops
    	// are reported.
    	registerActivityLifecycleCallbacks(new LocalyticsActivityLifecycleCallbacks(this));  //for localytics
	}
	
	private void test() {
	}
	
	public static Context getContext() {
		return U.getContext();
	}
	
	/**
	 * True when a stored user exists and its FacebookLogin__c field is non-empty according to
	 * U.isNull.
	 */
	public static boolean isFacebook() {

		SObject user = dbHelper.getUser();
		return user != null && !U.isNull(user.getField("FacebookLogin__c"));
	}
	
	@Override
	public void onTerminate() {
		// Skips the close when onCreate never got as far as creating the adapter.
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

	/**
	 * Finishes the registered main screen and drops the reference, so later calls see no screen.
	 */
	public static void finish() {
		if (mainTab != null) {
			mainTab.finish();
			mainTab = null;
		}
	}
	
	/**
	 * Raises the participation-changed flag, then refreshes the tabs at once if the main screen
	 * has focus.
	 */
	public static void setUpdated() {
		isUpdatedPart.set(true);
		updateMainTab();
	}

	/**
	 * Compares part by part: the first part that differs decides, true when newVersions' part is
	 * numerically larger; with no such part, true when newVersions has more parts. Examples: "1.2"
	 * to "1.3" gives true, "1.2" to "1.2.1" gives true, "2.0" to "1.5" and equal strings give false.
	 */
	private static boolean isNewVersion(String curVersions, String newVersions) {
		boolean b = false;
		
		if (newVersions.equals(curVersions))  return b;
		
		String[] curVersionParts = curVersions.split("\\.");
		String[] newVersionParts = newVersions.split("\\.");
		for (int i = 0; i < newVersionParts.length; i++) {
			if (curVersionParts.length <= i) return true;
			int newNum = U.getInt(newVersionParts[i]);
			int curNum = U.getInt(curVersionParts[i]);
			if (newNum > curNum) return true;
			if (newNum < curNum) return false;
		}
		
		return b;
	}
	
	private static void checkVersion() {
		
		// The config key is built from the "apps" resource string. updateConfig fills these keys
		// from the server.
		String apps = U.getString("apps");
		String newVersions = dbHelper.getApp("AppVersion_" + apps + "_android");
		// Nothing is compared until updateConfig has stored a version for this app.
		if (U.isNull(newVersions)) return;
		
		String curVersions = Client.getVersion();
		if (isNewVersion(curVersions, newVersions)) {
			// Storing "no" under "<newVersion>_upgrade" suppresses the dialog for that version
			// only.
			String upgrade = dbHelper.getApp(newVersions + "_upgrade");
			if (!"no".equals(upgrade) && mainTab != null) {
				// checkVersion runs on a background task inside updateConfig, so the dialog is
				// posted to the UI thread.
				mainTab.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mainTab.showDialogUpdate();
					}
				});
			}
		}
	}
	
	public static boolean updateConfig() {
		// Each server record maps Name to PPValue__c in the App table. When the query fails, false
		// is returned and the old values stay.
		synchronized (syncUpdateConfig) {
			Salesforce sf = new Salesforce();
			QueryResult result = sf.getOffer(getContext(), "getConfig");
			if (result != null) {
				ArrayList<SObject> records = result.getRecords();
				for (SObject obj : records) {
					String names = obj.getField("Name");
					String values = obj.getField("PPValue__c");
					dbHelper.saveApp(names, values);
				}
				// Runs after the saves so that the version check sees the freshly stored
				// AppVersion value.
				checkVersion();
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Full QR code reload. ScanCount is cleared only when the server answered, and the saves sit
	 * between markTable and cleanTable, as in the other full refreshes here.
	 */
	private static boolean updateQRCode() {
		Salesforce sf = new Salesforce();
		QueryResult result = sf.getOffer(getContext(), "getQRCode");
		if (result != null) {
			dbHelper.deleteAll("ScanCount");
			dbHelper.markTable("QRCode");
			ArrayList<SObject> records = result.getRecords();
			for (SObject obj : records) {
				dbHelper.saveQRCode(obj);
			}
			dbHelper.cleanTable("QRCode");
			return true;
		}
		
		return false;
	}
	
	/**
	 * A null or empty offer list is sent as "". allt is passed on, so true makes the save a full
	 * refresh of the offer tables. Any exception gives false.
	 */
	public static boolean updateOfferByOffer(String _offers, boolean allt) {
		String offers = _offers;
		if (U.isNull(offers)) {
			offers = "";
		}

		try {
			JSONObject result = JsonClient.getOfferLang(offers, getRegion(), allt);
			if (result != null) {
				return saveOfferByOffer(result, allt);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Saves up to four optional sections: offer, offerLang, offerSurvey and, under the variant
	 * check below, offerInv. A missing key skips its section. With allt each section is saved
	 * between markTable and cleanTable, and without it the rows are only saved. The result is true
	 * whenever result is non-null and nothing throws, even if no section was present.
	 */
	public static boolean saveOfferByOffer(JSONObject result, boolean allt) {
		boolean saved = false;
		
		try {

			if (result != null) {
				
				if (result.has("offer")) {
					// A cast failure here, for example when "offer" is not an array, goes to the
					// catch, and the method returns false.
					JSONArray offerList = (JSONArray) result.get("offer");
					if (offerList != null) {
						if (allt) {
							dbHelper.markTable("Offer");
						}
						for (int i = 0; i < offerList.length(); i++) {
							JSONObject obj = (JSONObject) offerList.get(i);
							dbHelper.saveOffer(obj);
						}
						if (allt) {
							dbHelper.cleanTable("Offer");
						}
					}
				}

				if (result.has("offerLang")) {
					JSONArray offerLangList = (JSONArray) result.get("offerLang");
					if (offerLangList != null) {
						if (allt) {
							dbHelper.markTable("OfferLang");
						}						
						for (int i = 0; i < offerLangList.length(); i++) {
							JSONObject obj = (JSONObject) offerLangList.get(i);
							dbHelper.saveOfferLang(obj);
						}
						if (allt) {
							dbHelper.cleanTable("OfferLang");
						}
					}
				}
				
				if (result.has("offerSurvey")) {
					JSONArray surveyList = (JSONArray) result.get("offerSurvey");
					if (surveyList != null) {
						if (allt) {
							dbHelper.markTable("OfferSurvey");
						}						
						for (int i = 0; i < surveyList.length(); i++) {
							JSONObject obj = (JSONObject) surveyList.get(i);
							dbHelper.saveOfferSurvey(obj);
						}
						if (allt) {
							dbHelper.cleanTable("OfferSurvey");
						}
					}
				}
				
				// Offer inventory rows are handled only when this variant check holds. Otherwise
				// the offerInv key is ignored.
				if (Bauer.isBauer()) {
					if (result.has("offerInv")) {
						JSONArray offerInvList = (JSONArray) result.get("offerInv");
						if (offerInvList != null) {
							if (allt) {
								dbHelper.markTable("OfferInv");
							}						
							for (int i = 0; i < offerInvList.length(); i++) {
								JSONObject obj = (JSONObject) offerInvList.get(i);
								dbHelper.saveOfferInv(obj);
							}
							if (allt) {
								dbHelper.cleanTable("OfferInv");
							}
						}
					}					
				}
				saved = true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return saved;
	}
	
	/**
	 * Fetches the QR codes for the given offer Ids from the server and reloads the QRCode table.
	 * Clearing ScanCount happens once the server has answered, even when no records come back.
	 */
	private static boolean updateQRCodeByOffer(String offers) {
		boolean b = false;
		try {
			Salesforce sf = new Salesforce();
			JSONObject result = sf.getOfferByOffers(CytelixApp.getContext(), "getQRcodeByOfferJson", offers, null, false);
			if (result != null) {
				dbHelper.deleteAll("ScanCount");		
				dbHelper.markTable("QRCode");
				if (result.has("records")) {
					Object object = result.get("records");
					if (object != null) {
						// The server returns a single record as a bare object and several as an
						// array. The runtime class name decides which cast to use.
						if (JSONObject.class.getName().equals(object.getClass().getName())) {
							JSONObject obj = (JSONObject) object;
							dbHelper.saveQRCode(obj);
						} else {	
							JSONArray records = (JSONArray) object;
							for (int i = 0; i < records.length(); i++) {
								JSONObject obj = (JSONObject) records.get(i);
								dbHelper.saveQRCode(obj);							
							}
						}
					}
				}
				dbHelper.cleanTable("QRCode");
				b = true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return b;
	}
	
	/**
	 * The participation and offer refresh runs on the calling thread and may do network calls.
	 * Only the customer extras go to a background task, and only outside the variant checked
	 * there.
	 */
	public static void loginUpdate() {
		updateParticipating(true);
		U.startTask(new AsyncTasks() {
			@Override
			public void run() {
				try {
					if (!Bauer.isBauer()) {
						updateCustExtra();
					}
				}catch(Exception e){e.printStackTrace();}
			}
		});
		
	}
	
	/**
	 * Creates the EnableBeacon extra at most once, and only in the two variants checked first.
	 * Field1__c is "yes" on API levels above JELLY_BEAN_MR2, otherwise "no". The new row is then
	 * uploaded in the background.
	 */
	public static void createEnableBeacon() {
		
		if (!DineWithWine.isDineWithWine() && !FreeWines.isFreeWines()) {
			return;
		}
		
		SObject extra = dbHelper.getCustExtra("EnableBeacon");
		if (extra == null) {
			extra = new SObject();
			extra.setField("IDX__c", "EnableBeacon");
			extra.setField("Field1__c", Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 ? "yes" : "no");
			
			dbHelper.saveCustExtra(extra);
			uploadExtra();
		}
	}
	
	/**
	 * Pulls the customer's extra rows from the server into CustExtra. It needs a server Id for the
	 * user and returns false when there is none or the query fails.
	 */
	private static boolean updateCustExtra() {
		
		boolean b = false;
		
		SObject user = dbHelper.getUser();
		if (user == null || U.isNull(user.getId())) {
			return b;
		}
		Salesforce sf = new Salesforce();
		QueryResult result = sf.queryExtra(CytelixApp.getContext(), user.getId());
		if (result != null) {
			ArrayList<SObject> records = result.getRecords();
			for (SObject obj : records) {				 
				dbHelper.saveCustExtra(obj);
			}
			b = true;
		}
		
		return b;
	}
	
	/**
	 * Same shape as updateQRCodeByOffer but for ParticipatingCode, and ScanCount is left alone. A
	 * lone record arrives as an object, several as an array.
	 */
	private static boolean updateParticipatingCodeByOffer(String offers) {
		boolean b = false;
		try {
			Salesforce sf = new Salesforce();
			JSONObject result = sf.getOfferByOffers(CytelixApp.getContext(), "getParticipatingCodeByOfferJson", offers, null,false);
			if (result != null) {
				dbHelper.markTable("ParticipatingCode");
				if (result.has("records")) {
					Object object = result.get("records");
					if (object != null) {
						if (JSONObject.class.getName().equals(object.getClass().getName())) {
							JSONObject obj = (JSONObject) object;
							dbHelper.saveParticipatingCode(obj);
						} else {	
							JSONArray records = (JSONArray) object;
							for (int i = 0; i < records.length(); i++) {
								JSONObject obj = (JSONObject) records.get(i);
								dbHelper.saveParticipatingCode(obj);							
							}
						}
					}
				}
				dbHelper.cleanTable("ParticipatingCode");
				b = true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return b;
	}
	
	/**
	 * Saves each server location row with flag 1. It returns true in every case, including no
	 * user, no Id or a failed query.
	 */
	private static boolean updateLocation() {
		
		SObject user = dbHelper.getUser();
		if (user == null || U.isNull(user.getId())) {
			return true;
		}

		Salesforce sf = new Salesforce();
		QueryResult result = sf.queryObject(getContext(), "getLocation", user.getId());
		if (result != null) {
			ArrayList<SObject> records = result.getRecords();
			for(SObject obj : records) {
				dbHelper.saveLocation(obj.getField("Offer__c"), obj.getField("long__c"), obj.getField("lati__c"), 1);
			}
		}
		
		return true;
	}
	
	/**
	 * Pulls all server participation rows for the user. When the local user has no Id yet, one is
	 * obtained first through updateUserId, which may block for several seconds.
	 */
	public static boolean updateParticipatingUser() {
		boolean b = false;
		SObject user = dbHelper.getUser();
		if (user != null) {
			if (U.isNull(user.getId())) {
				updateUserId();
				user = dbHelper.getUser();
			}
			if (user == null || U.isNull(user.getId())) {
				return b;
			}

			Salesforce sf = new Salesforce();
			QueryResult result = sf.queryObject(getContext(), "getParticipatingUser", user.getId());
			if (result != null) {
				// Saved before the rows, as soon as the server answers. updateParticipating then
				// never repeats this pull until deleteAccount clears the flag.
				dbHelper.saveApp("UpdateParticipatingUser", "DONE");
				ArrayList<SObject> records = result.getRecords();
				if (records != null) {
					for (SObject obj : records) {	
						dbHelper.saveParticipatingUsers(obj,false);
					}
				}
				b = true;
			}
		}
		
		return b;
	}
	
	/**
	 * Turns each server-side waiting offer into a local participation if none exists. It then asks
	 * the server to delete the waiting entry, without checking the result.
	 */
	private static void updateWaitOffer() {
		
		SObject user = dbHelper.getUser();
		if (user == null || U.isNull(user.getId())) {
			return;
		}

		Salesforce sf = new Salesforce();
		QueryResult result = sf.queryObject(getContext(), "getWaitingOffer", user.getId());
		if (result != null) {
			ArrayList<SObject> records = result.getRecords();
			for(SObject obj : records) {
				String offerId = obj.getField("Offer__c");
				if (!offerId.equals("")) {
					SObject p = CytelixApp.getParticipatingUser(offerId);
					if (p == null) {
						// update is false, so no refresh task starts for each waiting offer.
						CytelixApp.createParticipating(offerId, null, false, false);
					}

					sf.queryObject(getContext(), "deleteWaitingOffer", user.getId(), offerId);
				}
			}
		}
	}
	
	/**
	 * Copies server messages for the user into the local message table. A failed or empty query
	 * changes nothing.
	 */
	private static void updateMessage() {
		
		SObject user = dbHelper.getUser();
		if (user == null || U.isNull(user.getId())) {
			return;
		}	
		Salesforce sf = new Salesforce();
		QueryResult result = sf.queryObject(getContext(), "getMessageXml", user.getId());

		if (result != null) {
			ArrayList<SObject> records = result.getRecords();
			if (records != null && records.size() > 0) {
				for (int i = 0; i < records.size(); i++) {
					SObject obj = records.get(i);
					dbHelper.saveMessage(obj);
				}
			}
		}
	}
	
	/**
	 * Pushes the status of each pending local message. Status__c is read as a count: 0 is skipped,
	 * any positive value is sent, and only a successful send of status 2 removes the local row.
	 * Example: status 1 is sent and kept, status 2 is sent and deleted.
	 */
	private static void uploadMessage() {
		SObject user = dbHelper.getUser();
		if (user == null || U.isNull(user.getId())) {
			return;
		}
		
		ArrayList<SObject> records = dbHelper.getMessages(null, true);
		
		Salesforce sf = new Salesforce();
		for (int i = 0; i < records.size(); i++) {
			SObject obj = records.get(i);
			int count = U.getInt(obj.getField("Status__c"));
			if (count > 0) {
				boolean result = sf.updateMessage(getContext(), obj.getField("Customer__c"), obj.getId(), count);
				if (result && count == 2) {
					dbHelper.deleteById("Messages2", obj.getId());
				}
			}
		}
		
	}

	/**
	 * Precondition: a stored user exists, since getId() is called on it. Once the upload succeeds
	 * it polls up to 8 times, 500 ms apart. Each poll calls queryCustomer(true), which has its own
	 * up to 4 tries 1 s apart, so a lookup that keeps failing blocks for about 36 s.
	 */
	public static void updateUserId() {
		
		SObject user = dbHelper.getUser();
		if (!U.isNull(user.getId())) {
			return;
		}
		if (uploadCustomer()) {
			for (int i = 0; i < 8; i++) {					
				try {
					Thread.sleep(500);
					queryCustomer(true);
					user = dbHelper.getUser();
					if (!U.isNull(user.getId())) {
						return;
						
					}
				} catch (Exception e) {e.printStackTrace();}
			}
		}
	}
	
	/**
	 * Pushes every local participation row to the server. It returns true when there is no user or
	 * no Id, stops at the first failed upload with false, and returns false on any exception.
	 */
	public static boolean uploadParticipatingUser() {		
		
		try {
			boolean b = true;
			
			SObject user = dbHelper.getUser();
			if (user != null) {
				if (U.isNull(user.getId())) {
					updateUserId();
					user = dbHelper.getUser();
				}
				if (U.isNull(user.getId())) {
					return b;
				}
			} else {
				return b;
			}		

			Salesforce sf = new Salesforce();

			ArrayList<SObject> records = dbHelper.getParticipatingTab(null);
			if (records != null) {

				for (SObject obj : records) {
					// Display-only offer fields are cleared on the in-memory row before sending.
					obj.setField("Name", null);

					obj.setField("OfferIcon__c", null);
					obj.setField("OfferByline__c", null);
					obj.setField("ColourScheme__c", null);
					obj.setField("OfferType__c", null);
					obj.setField("Customer__c", user.getId());

					String lastMedia = obj.getField("OfferMedia__c");
					// An OfferMedia__c value is kept only when it is exactly 18 characters. Any
					// other non-empty value is cleared before upload.
					if (!U.isNull(lastMedia) && lastMedia.length() != 18) {
						obj.setField("OfferMedia__c", null);
					}
					
					b = sf.uploadObject(getContext(), "updateObject", obj);
						
					if (b) {
						// ScanCount is cleared after every successful row, not once at the end.
						dbHelper.deleteAll("ScanCount");
					} else {
						return b;
					}
				}
			}
			
			return b;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Uploads every CustExtra row stamped with the user's server Id. With no user or Id it returns
	 * true, and it returns false at the first failed upload or on an exception.
	 */
	public static boolean uploadCustExtraProc() {		
		
		try {
			boolean b = true;
			
			SObject user = dbHelper.getUser();
			if (user == null || U.isNull(user.getId())) {
				return b;
			}
			
			Salesforce sf = new Salesforce();

			ArrayList<SObject> records = dbHelper.getCustExtra();			
			if (records != null) {
				for (SObject obj : records) {	
					obj.setField("Customer__c", user.getId());
					b = sf.uploadObject(CytelixApp.getContext(), "updateObject", obj);
						
					if (!b) {
						return b;
					}
				}
			}
			
			return b;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Runs uploadCustExtraProc on a background task, so its result is discarded.
	 */
	public static void uploadExtra() {
		U.startTask(new AsyncTasks() {
			@Override
			public void run() {
				uploadCustExtraProc();
			}
		});
	}
	
	/**
	 * Runs only when some local participation row has no server Id. It uploads all rows, waits 1
	 * s, then polls the server up to 4 times, 1 s apart. A local row matches a server row on
	 * Offer__c, and also on IDX__c when the local IDX is non-empty. A matched row is given the
	 * server Id in memory, so later polls skip it.
	 */
	private static void updateParticipatingUserId() {

		ArrayList<SObject> records = dbHelper.getParticipatingUsers();
		if (records != null) {

			// Despite its name, this becomes false as soon as one row lacks an Id, and false
			// triggers the upload-and-poll path.
			boolean insert = true;
			for (SObject obj : records) {
				String ids = obj.getId();
				if (ids == null || "".equals(ids)) {
					insert = false;
				}
			}
			if (!insert) {
				uploadParticipatingUser();
				try {
					Thread.sleep(1000);
				} catch (Exception e) {}
					
				for (int i = 0; i < 4; i++) {
					// The first poll follows the 1 s wait above. Each later poll waits another
					// second.
					if (i > 0) {
						try {
							Thread.sleep(1000);
						} catch (Exception e) {}
					}
					SObject user = dbHelper.getUser();
					if (user == null || U.isNull(user.getId())) {
						continue;
					}

					Salesforce sf = new Salesforce();
					QueryResult result = sf.queryObject(getContext(), "getParticipatingUser", user.getId());
					if (result == null) {
						continue;
					}
					ArrayList<SObject> records2 = result.getRecords();
					// An empty result counts as not yet visible and moves on to the next poll.
					if (records2.size() == 0) {
						continue;
					}					
					
					for (SObject obj : records) {
						String offerId = obj.getField("Offer__c");
						String idx =  obj.getField("IDX__c");
						String ids = obj.getId();
						
						if (ids != null && !"".equals(ids))  continue;
						
						for (SObject obj2 : records2) {
							String offerId2 = obj2.getField("Offer__c");
							String idx2 =  obj2.getField("IDX__c");
							
							boolean match = false;
							if (offerId != null) {
								if (idx == null || "".equals(idx)) {
									if (offerId.equals(offerId2)) {
										match = true;
									}
								} else {
									if (offerId.equals(offerId2) && idx.equals(idx2)) {
										match = true;
									}
								}
							}
							if (match) {
								obj.setId(obj2.getId());
								// obj was read before the upload and the polls; a stamp saved
								// since then must stay, so the Id goes onto the row as it is now.
								ArrayList<SObject> rows = dbHelper.getParticipatingUsersAll(offerId, idx);
								SObject row = rows != null && rows.size() > 0 ? rows.get(0) : obj;
								row.setId(obj2.getId());
								dbHelper.saveParticipatingUsers(row,false);
								break;
							}							
						}
					}
				}
			}
		}
	}

	/**
	 * Uploads queued QR code usages one by one under the uploadUsage lock. Each usage's local Id
	 * is cleared so the server creates a new record, and after a successful upload the local row
	 * is deleted by that saved Id. The first failure stops the run with false, while an exception
	 * is swallowed and the last result is returned.
	 */
	public static boolean uploadQRCodesUsages() {
		boolean b = true;
		
		// Runs first so that participation rows have server Ids to link usages to.
		updateParticipatingUserId();

		SObject user = dbHelper.getUser();
		if (user == null || U.isNull(user.getId())) {
			return b;
		}
		
		try {
			synchronized (uploadUsage) {
				Salesforce sf = new Salesforce();

				ArrayList<SObject> records = dbHelper.getQRCodesUsage();
				if (records != null) {
					for (SObject obj : records) {
						String usageId = obj.getId();
						obj.setField("Id", null);
						obj.setField("Customer__c", user.getId());
						String apps = U.getString("apps");
						obj.setField("Apps__c", apps);
						
						String partId = obj.getField("ParticipatingUser__c");						
						// When the usage has no participation link, it borrows the Id of the
						// offer's local participation. If that participation has no server Id yet,
						// the usage is skipped and stays queued for the next run. If there is no
						// participation at all, the usage is sent without a link.
						if (U.isNull(partId)) {
							String offerId = obj.getField("Offer__c");
							if (offerId != null) {
								SObject part = getParticipatingUser(offerId);
								if (part != null) {
									partId = part.getId();
									if (U.isNull(partId)) {
										continue;
									}
									obj.setField("ParticipatingUser__c", partId);
								}
							}
						}
						b = sf.uploadObject(CytelixApp.getContext(), "updateObject", obj);
						if (!b) {
							return b;
						}
						dbHelper.deleteById("QRCodesUsage", usageId);
						
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return b;
	}

	/**
	 * Sends each stored log entry with the app version, the version name and the user's Id. The
	 * entry is deleted by Id__c after success, and the run stops at the first failure.
	 */
	public static boolean uploadLog() {
		updateParticipatingUserId();

		SObject user = dbHelper.getUser();
		boolean b = true;
		if (user == null || U.isNull(user.getId())) {
			return b;
		}
		
		try {		
			Salesforce sf = new Salesforce();
	
			ArrayList<SObject> records = dbHelper.getLog();
			if (records == null) return true;
			for (SObject obj : records) {
				String ids = obj.getField("Id__c");
				String logs = obj.getField("Log__c");
				b = sf.uploadLog(CytelixApp.getContext(), Client.getVersionName(), Client.getVersion(), user.getId(), logs);
					
				if (b) {
					dbHelper.deleteById("Log", ids);
				} else {
					return b;
				}
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return b;
	}
	
	/**
	 * Uploads each stored location as a new server record, because the Id is cleared. Each success
	 * is recorded locally by its old Id. It returns false at the first failure, and true when
	 * there is no user or Id.
	 */
	private static boolean uploadLocation() {

		SObject user = dbHelper.getUser();
		if (user == null || U.isNull(user.getId())) {
			return true;
		}
		
		Salesforce sf = new Salesforce();

		ArrayList<SObject> records = dbHelper.getLocation();
		for (SObject obj : records) {
			String id = obj.getId();
			obj.setField("Id", null);

			obj.setField("Customer__c", user.getId());

			boolean b = sf.uploadObject(getContext(), "updateObject", obj);
			if (b) {
				dbHelper.updateLocation(id);
			} else {
				return false;
			}
		}
		
		return true;		
	}
	
	/**
	 * Reads the "Country" field of the stored user. It gives "" when no user is stored.
	 */
	public static String getCountry() {
		String country = "";
		SObject user = dbHelper.getUser();
		if (user != null) {
			country = user.getField("Country");
		}

		return country;
	}
	
	/**
	 * Up to 4 attempts, 1 s apart after each failure. A lookup that keeps failing returns false
	 * after about 4 s.
	 */
	public static boolean queryCustomer(boolean updateIdOnlyt) {
		
		for (int i = 0; i < 4; i++) {
			if (queryCustomerAction(updateIdOnlyt)) {
				return true;
			} else {				
				try {
					Thread.sleep(1000);
				} catch (Exception e) {e.printStackTrace();}
			}
		}
		
		return false;
	}
	
	/**
	 * Looks up the server customer by the device's Android Id. The result is accepted only when
	 * its Email__c equals the local one, so a record left by another account is ignored. It
	 * returns false with no local user, a failed query, no records or a mismatch.
	 */
	private static boolean queryCustomerAction(boolean updateIdOnlyt) {
		
		boolean b = false;
			
		Salesforce sf = new Salesforce();
		SObject curUser = dbHelper.getUser();
		if (curUser == null)  return b;

		QueryResult result = sf.queryCustomer(getContext(), "getCustomer", dbHelper.getAndroidId());
		if (result != null) {
			ArrayList<SObject> records = result.getRecords();
			if (records.size() > 0) {
				SObject user = records.get(0);
				if (!U.equals(user.getField("Email__c"), curUser.getField("Email__c"))) {
					return b;
				}
				
				// Id-only mode copies the server Id onto a local user that has none and leaves
				// every other field as it is.
				if (updateIdOnlyt) {
					if (U.isNull(curUser.getId())) {
						curUser.setId(user.getId());
						dbHelper.saveUser(curUser);
					}
				} else {
					// Full mode keeps local credentials, overwriting the server's, and fills each
					// listed profile field from the local user only where the server value is
					// empty. Example: server FirstName__c empty and local set gives the local
					// value; both set keeps the server's.
					user.setField("Email__c", curUser.getField("Email__c"));
					user.setField("Password__c", curUser.getField("Password__c"));
					user.setField("FacebookLogin__c", curUser.getField("FacebookLogin__c"));
					if (U.isNull(user.getField("FirstName__c"))) {
						user.setField("FirstName__c", curUser.getField("FirstName__c"));
					}
					if (U.isNull(user.getField("LastName__c"))) {
						user.setField("LastName__c", curUser.getField("LastName__c"));
					}
					if (U.isNull(user.getField("Gender__c"))) {
						user.setField("Gender__c", curUser.getField("Gender__c"));
					}				
					if (U.isNull(user.getField("Mobile__c"))) {
						user.setField("Mobile__c", curUser.getField("Mobile__c"));
					}
					if (U.isNull(user.getField("BIN__c"))) {
						user.setField("BIN__c", curUser.getField("BIN__c"));
					}
					if (U.isNull(user.getField("DOB__c"))) {
						user.setField("DOB__c", curUser.getField("DOB__c"));
					}

					if (Citibank.isCitibank()) {
						// In this variant a true Retrieve__c from the server sets RetrieveNot to
						// "false".
						if (U.getBoolean(user.getField("Retrieve__c"))) {
							dbHelper.saveApp("RetrieveNot", "false");
						}
					}
					dbHelper.saveUser(user);
				}

				b = true;
			}
		}
			
		return b;
	}

	/**
	 * Uploads the stored user and clears ScanCount on success. It returns false when no user is
	 * stored.
	 */
	public static boolean uploadCustomer() {
		boolean uploaded = false;
		SObject user = dbHelper.getUser();
		if (user != null && uploadCustomer(user)) {
			dbHelper.deleteAll("ScanCount");				
			uploaded = true;
		}
		
		return uploaded;
	}
	
	/**
	 * Changes the passed object before sending: Name and Enabled__c are cleared, and OS, app
	 * version, language and apps are set. Push__c is set only when a push Id has been stored.
	 */
	public static boolean uploadCustomer(SObject user) {
		Salesforce sf = new Salesforce();
		user.setField("Name", null);
		user.setField("Enabled__c", null);
		user.setField("OS__c", Client.getSdkVersion());
		user.setField("AppVersion__c", Client.getVersionName());
		user.setField("Language__c", U.getLang());
		String apps = U.getString("apps");
		user.setField("Apps__c", apps);
		
		String pushId = dbHelper.getApp("PushId");
		if (!U.isNull(pushId)) {
			user.setField("Push__c", pushId);
		}

		return sf.uploadObject(CytelixApp.getContext(), "updateObject", user);
	}
	
	/**
	 * Needs both a registered main screen and a stored user. The eligibility code is handled by
	 * checkEligibility in main-screen mode.
	 */
	private static void loginEligibility() {
		
		try {
			if (mainTab == null)  return;
			
			SObject user = dbHelper.getUser();
			if (user == null)  return;
			
			Salesforce sf = new Salesforce();			
			String results = sf.getCustomerEligibility(getContext(), user.getField("Email__c"), user.getField("Password__c"));
			Client.dump("getCustomerEligibility=" + results + " email=" + user.getField("Email__c"));			
			checkEligibility(mainTab, results, true);			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true without a server call within 4 s of startMainApp, with no stored user, or when
	 * the user has no server Id. Otherwise a result of 0 or less counts as success. Example: a
	 * result of 1 gives false, and checkUserProc then opens the password screen.
	 */
	public static boolean login() {	
		boolean b = true;
		
		Date date = new Date();
		final long now = date.getTime();
		
		if (now - lastChangePwdTime < 4000) {
			return true;
		}
		
		SObject user = dbHelper.getUser();
		if (user != null) {
			String id = user.getField("Id");
			if (U.isNull(id)) {
				return true;
			}
			Salesforce sf = new Salesforce();
			String facebook = "";
			if (!U.isNull(user.getField("FacebookLogin__c"))) {
				facebook = "1";
			}
			int result = sf.login(getContext(), user.getField("Email__c"), user.getField("Password__c"), dbHelper.getAndroidId(), "0", facebook);
			Client.dump("login=" + result);
			b = result <= 0;
		}
		
		return b;
	}
	
	/**
	 * Only a result of exactly 1 counts as success. With no stored user it returns false.
	 */
	public static boolean signup() {
		
		SObject user = dbHelper.getUser();
		if (user != null) {
			Salesforce sf = new Salesforce();

			int result = sf.signup(getContext(), user.getField("Email__c"), user.getField("Password__c"), dbHelper.getAndroidId());
			Client.dump("signup=" + result);
			return result == 1;
		}
		
		return false;
	}
	
	/**
	 * Reuses the offer's first local row, with any IDX, when one exists, else builds one with
	 * zeroed counters. In both cases opt-in, flags, media and IDX are overwritten, so an existing
	 * row loses its Favourite and Deleted values and its IDX becomes "". The row is saved locally.
	 * With update, the flag is raised and a background refresh and upload start.
	 */
	public static SObject createParticipating(String offerId, String lastMedia, boolean opt_in, boolean update) {
		SObject participating = null;
		
		if (U.isNull(offerId)) {
			return null;
		}
		
		ArrayList<SObject> list = dbHelper.getParticipatingUsersAll(offerId, null);
		if (list != null && list.size() > 0) {
			participating = list.get(0);
		} else {
		
			participating = new SObject();
			participating.setId("");
			participating.setField("NumToBeRedeemed__c", "0");
			participating.setField("NumStamped__c", "0");
			participating.setField("NumRedeemedSoFar__c", "0");
			participating.setField("Answered__c", "0");
			participating.setField("DecimalStamped__c", "0");
			participating.setField("DecimalToBeRedeemed__c", "0");
		}
		
		participating.setType("ParticipatingUser__c");
		participating.setField("Offer__c", offerId);
		participating.setField("Opt_in__c", opt_in ? "true" : "false");
		participating.setField("Favourite__c", "false");
		participating.setField("Deleted__c", "false");
		participating.setField("Updated__c", "false");
		participating.setField("AcceptPushMsg__c", "true");
		participating.setField("IDX__c", "");		
		participating.setField("OfferMedia__c", lastMedia);	
		
		// The initial position is stored only when a GPS fix is available.
		Location location = GPS.getGps();
		if (location != null) {
			participating.setField("InitLat__c", "" + location.getLatitude());
			participating.setField("InitLong__c", "" + location.getLongitude());
		}		
		
		dbHelper.saveParticipatingUsers(participating, true);			
		
		if (update) {
			setUpdated();
			updateDbByOffer();
		}		
		
		return participating;

	}
	
	public static SObject createMemberCard(String offerId, String lable, String cardNumber, String symbology) {
		SObject participating = null;
		
		if (U.isNull(offerId)) {
			return null;
		}
		
		// find the first free card index for this offer
		int i = 0;
		while(true) {
			if (!dbHelper.isExist2("ParticipatingUsers", "Offer", offerId, "IDX", "" + (i + 1))) {
				break;
			}
			i++;
		}
			
		participating = new SObject();
		participating.setId("");
		participating.setField("NumToBeRedeemed__c", "0");
		participating.setField("NumStamped__c", "0");
		participating.setField("NumRedeemedSoFar__c", "0");
		participating.setField("Answered__c", "0");
		participating.setField("DecimalStamped__c", "0");
		participating.setField("DecimalToBeRedeemed__c", "0");
		
		participating.setType("ParticipatingUser__c");
		participating.setField("Offer__c", offerId);
		participating.setField("Opt_in__c", "true");
		participating.setField("Favourite__c", "false");
		participating.setField("Deleted__c", "false");
		participating.setField("Updated__c", "false");
		participating.setField("AcceptPushMsg__c", "true");
		
		participating.setField("Field1__c", lable);
		participating.setField("Field2__c", cardNumber);
		participating.setField("Field3__c", symbology);
		participating.setField("IDX__c", "" + (i + 1));
		
		Location location = GPS.getGps();
		if (location != null) {
			participating.setField("InitLat__c", "" + location.getLatitude());
			participating.setField("InitLong__c", "" + location.getLongitude());
		}		
		
		dbHelper.saveParticipatingUsers(participating, true);			
		
		// Always raises the flag and starts a background offer refresh and participation upload.
		setUpdated();
		updateDbByOffer();
		
		return participating;
	}
	
	/**
	 * Saves locally and raises the flag. The upload happens in a later sync.
	 */
	public static void saveParticipating(SObject p) {
		dbHelper.saveParticipatingUsers(p, true);
		setUpdated();
	}
	
	/**
	 * Soft delete: only Deleted__c is set, and the row stays for the next upload. The flag is
	 * raised even when no row exists.
	 */
	public static void deleteParticipating(String offerId) {
		SObject part = CytelixApp.getParticipatingUser(offerId);
		if (part != null) {
			part.setField("Deleted__c", "true");
			CytelixApp.saveParticipating(part);
		}
		setUpdated();
	}

	/**
	 * Applies a preloaded offer payload. It creates an opted-in participation if none exists, then
	 * overwrites the counters with Stamps and Redeems and queues a "PreLoad" usage, but only when
	 * either count is above 0. Example: Stamps "3" and Redeems "0" store 3 and 0 and queue one
	 * usage. A missing Offer key throws, so Message is then not shown.
	 */
	public static void saveOfferPreLoad(JSONObject obj) {
		try {
			String offerId = obj.getString("Offer");
			Client.saveLog("PreLoad offer=" + offerId);
			if (!U.isNull(offerId)) {
				SObject part = CytelixApp.getParticipatingUser(offerId);
				if (part == null) {					
					Client.saveLog("createParticipating");
					part = CytelixApp.createParticipating(offerId, null, true, false);
				}			
				if (part != null) {
					int stamp = U.getInt(obj.getString("Stamps"));
					int redeem = U.getInt(obj.getString("Redeems"));
					Client.saveLog("PreLoad stamp=" + stamp + " redeem=" + redeem);
					if (stamp > 0 || redeem > 0) {
						part.setField("NumToBeRedeemed__c", "" + redeem);
						part.setField("NumStamped__c", "" + stamp);
						CytelixApp.dbHelper.saveParticipatingUsers(part, true);
						CytelixApp.dbHelper.saveQRCodesUsage(offerId, U.get(obj, "QRCode"), "", "", "PreLoad", stamp, redeem, 0, "", null, null, null);
					}
				} else {
					Client.saveLog("PreLoad Participating is null");
				}
			}
			
			String message = U.get(obj, "Message");
			if (!U.isNull(message)) {
				showMessage(message);
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Without a main screen the message is kept in appMessage. Only the latest one is kept.
	 */
	public static void showMessage(String message) {
		if (mainTab == null) {
			appMessage = message;			
		} else {
			mainTab.showMessage(message);
		}		
	}

	/**
	 * Refreshes offers fully for the Ids of the current participations. An empty list is still
	 * sent, as "". QR codes and participating codes are fetched only when some Ids exist.
	 */
	private static void updateDbByOfferAction() {
		String offers = dbHelper.getParticipatingUserId(true);
		updateOfferByOffer(offers, true);
		CytelixApp.setUpdated();

		if (U.isNull(offers)) {
			return;
		}

 		updateQRCodeByOffer(offers);
 		updateParticipatingCodeByOffer(offers);
	
	}

	/**
	 * Runs the offer refresh and then the participation upload, in that order, on one background
	 * task.
	 */
	private static void updateDbByOffer() {
		
		U.startTask(new AsyncTasks() {
			@Override
			public void run() {
				updateDbByOfferAction();
				CytelixApp.uploadParticipatingUser();
			}
		});	
	}
	
	/**
	 * The location is always sent as "none" for both coordinates. The server's int result is
	 * returned unchanged.
	 */
	public static int validQRcode(String offerId, String qrcodeId, String action) {
		Salesforce sf = new Salesforce();
		String lati = "none";
		String lng = "none";
		int valid = sf.validQRCodeByQRCode(CytelixApp.getContext(), offerId, qrcodeId, action, lati, lng);

		return valid;
	}
	
	/**
	 * Participation rows go first so that usages can be linked to their server Ids.
	 */
	public static void upload() {
		
		U.startTask(new AsyncTasks() {
			@Override
			public void run() {
				uploadParticipatingUser();
				CytelixApp.uploadQRCodesUsages();
			}
		});		
	}
	
	private static boolean checkUserProc() {
		// The login check runs at most once every 10 s. lastLoginTime is updated before login(),
		// so a failed attempt is throttled too; a throttled call gives the last check's result.
		synchronized (syncLoginLastTime) {
			Date date = new Date();
			final long now = date.getTime();
			if (now >= lastLoginTime + 10 * 1000) {
				lastLoginTime = now;
				loginOk = login();
				if (!loginOk) {
					if (mainTab != null) {
						mainTab.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								Intent intent = new Intent(CytelixApp.getContext(), Password.class);
								intent.putExtra("cmd", "login");
								mainTab.startActivityForResult(intent, 99);
							}
						});	
					}
				} else {
					if (DineWithWine.isDineWithWine()) {
						loginEligibility();
					}
				}
			}
			return loginOk;
		}
	}
	
	/**
	 * Background form of checkUserProc, started by each limit check and by checkResume.
	 */
	private static void checkUser() {
		U.startTask(new AsyncTasks() {
			@Override
			public void run() {
				checkUserProc();
			}
		});		
	}
	
	/**
	 * Treats a stored user whose Enabled__c is not true as disabled. It then opens the splash
	 * screen and closes the main screen on the UI thread. Nothing happens without a main screen.
	 */
	public static void checkDisableUser() {
		SObject user = dbHelper.getUser();
		if (user != null && !U.getBoolean(user.getField("Enabled__c"))) {
			if (mainTab != null) {
				mainTab.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						Intent intent = new Intent(mainTab, Splash.class);
						mainTab.startActivity(intent);
						finish();
					}
				});
			}
		}				
	}
	
	/**
	 * Pulls server participation only until that pull has once succeeded, as the DONE marker
	 * records. With updateOffer it also refreshes offers fully, but only when some participation
	 * Ids exist.
	 */
	public static void updateParticipating(boolean updateOffer) {
		String updateParticipatingUsers = dbHelper.getApp("UpdateParticipatingUser");
		if (!"DONE".equals(updateParticipatingUsers)) {
			updateParticipatingUser();
		}
		
		if (updateOffer) {
			String offers = dbHelper.getParticipatingUserId(true);
			if (!U.isNull(offers)) {
				updateOfferByOffer(offers, true);
			}
		}
	}
	
	public static void uploadCustomerTask() {
		U.startTask(new AsyncTasks() {
			@Override
			public void run() {
				try {
					CytelixApp.uploadCustomer();
				} catch (Exception e) {
					e.printStackTrace();
					
				}
			}
		});	
		
	}
	
	/**
	 * Ordered sync. It optionally checks the login, requires the customer upload to succeed, then
	 * starts the tasks below and returns true without waiting for them. A false return means the
	 * sync stopped before any task started.
	 */
	public static boolean updateDBProc(boolean checkt) {
		Client.dump("updateDBProc");
		
		if (FreeWines.isFreeWines()) {
			FreeWines.updateFaceBook();
		}		
		
		if (checkt) {
			if (!checkUserProc()) {
				return false;
			}
		}

		if (!uploadCustomer()) {			
			return false;
		}
		
		// The 2 s delay gives the server time to apply the customer upload before it is read back
		// and merged.
		U.startTask(new AsyncTasks() {
			@Override
			public void run() {
				try {
					Thread.sleep(2000);
					
					queryCustomer(false);
					checkDisableUser();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		// Skips the full refresh while a previous one is still inside its task.
		if (!isUpdate.get()) {
			U.startTask(new AsyncTasks() {
				@Override
				public void run() {
					isUpdate.set(true);
					try {				
						updateConfig();

						if (Bauer.isBauer()) {
							Bauer.updateBauer();
						}
						
						updateMessage();
						
						// With no local participation Ids, rows are pulled from the server.
						// Otherwise local rows are pushed first, so they are not replaced by older
						// server data.
						String offers = dbHelper.getParticipatingUserId(false);
						if (U.isNull(offers)) {
							updateParticipating(false);
						} else {
							uploadParticipatingUser();
						}
						
						// Offers and codes are refreshed after participation, so the Id list is
						// current.
						CytelixApp.updateDbByOfferAction();

						if (!Bauer.isBauer()) {
							updateTag();
							updateWaitOffer();
							uploadCustExtraProc();
							updateCustExtra();
						}
						
						// Queued local data is uploaded last, after the participation Ids have
						// been refreshed.
						uploadMessage();
						uploadQRCodesUsages();
						uploadLog();
						CytelixApp.setUpdated();						
					}catch(Exception e){
						e.printStackTrace();
					} finally {
						isUpdate.set(false);
					}
				}
			});		
		}
		
		return true;		
	}

	public static void updateDB() {
		
		// Set before the task starts, so a sync that ends first does not leave it set, and only
		// by the call that finds it clear, so two quick calls start one sync.
		if (isRunning.compareAndSet(false, true)) {
			U.startTask(new AsyncTasks() {
				@Override
				public void run() {
					try {
						updateDBProc(true);
					} catch(Exception e) {
						e.printStackTrace();
					} finally {
						isRunning.set(false);
					}
				}
			});
		}
	}
	
	public static boolean isUpdateingDb() {
		return isRunning.get();
	}
	
	/**
	 * The "image<offerId>" flag is saved only when all seven images come from the cache or a
	 * download. Until then every call tries again and downloads the missing ones.
	 */
	public static void updateOfferImage(SObject offer) {

		String imageFlag = dbHelper.getApp("image" + offer.getId());
		if (imageFlag == null) {
			Bitmap offerIcon = CytelixApp.getImage(offer.getField("OfferIcon__c"));
			
			Bitmap icon = CytelixApp.getImage(offer.getField("Icon__c"));
			Bitmap iconDown = CytelixApp.getImage(offer.getField("IconDown__c"));
			Bitmap iconWait = CytelixApp.getImage(offer.getField("IconWait__c"));
			Bitmap detailsGraphic = CytelixApp.getImage(offer.getField("DetailsGraphic__c"));
			Bitmap scanGraphic = CytelixApp.getImage(offer.getField("ScanGraphic__c"));
			Bitmap redeemGraphic = CytelixApp.getImage(offer.getField("RedeemGraphic__c"));
			if (offerIcon != null && 
				icon != null &&
				iconDown != null &&
				iconWait != null &&
				detailsGraphic != null && 
				scanGraphic != null && 
				redeemGraphic != null) 
			{
				dbHelper.saveApp("image" + offer.getId(), "true");
			}
		}
	}
	
	/**
	 * Runs the image check for every locally stored offer on a background task.
	 */
	public static void updateOfferImage() {
		
		U.startTask(new AsyncTasks() {
			@Override
			public void run() {
				ArrayList<SObject> lists = getOffers(null);
				for (int i = 0; i < lists.size(); i++) {
					SObject offer = lists.get(i);
					updateOfferImage(offer);
				}
			}
		});
	}

	public static ArrayList<SObject> getOffers(String offerId) {
		return dbHelper.getOffers(offerId);
	}
	
	public static SObject getOffersOne(String offerId) {
		ArrayList<SObject> lists = dbHelper.getOffers(offerId);
		if (lists != null && lists.size() > 0) {
			return lists.get(0);
		} else {
			return null;
		}
	}

	/**
	 * On a local miss it fetches just that offer, with allt false, so other stored offers stay
	 * untouched. It then reads again and gives null if the offer is still absent. It makes network
	 * calls on the calling thread.
	 */
	public static SObject getOffersUpdate(String offerId) {
		SObject offer = getOffersOne(offerId);
		if (offer == null) {
			updateOfferByOffer(offerId, false);
			offer = getOffersOne(offerId);
		}
		
		return offer;
	}
	
	/**
	 * Returns the first stored offer for the participation's Offer__c, or null for a null
	 * participation or offer Id.
	 */
	public static SObject getPartOffers(SObject part) {
		if (part != null) {			
			String offerId = part.getField("Offer__c");
			if (offerId != null) {
				ArrayList<SObject> lists = CytelixApp.getOffers(offerId);
				if (lists.size() > 0) {
					return lists.get(0);
				}
			}
		}
		return null;
	}

	/**
	 * type is ignored, so every caller gets the same flag.
	 */
	public static boolean getUpdated(int type) {
		return isUpdatedPart.get();	
	}
	
	public static ArrayList<SObject> getQRcode(String qrcodeId) {
		return dbHelper.getQRCode(qrcodeId);
	}
	
	public static String getParticipatingCode(String offerId, String qrcodeId) {
		return dbHelper.getParticipatingCodeId(offerId, qrcodeId);
	}

	/**
	 * Gets the offer's rows with a null IDX and returns the first, or null when there are none.
	 */
	public static SObject getParticipatingUser(String offerId) {
		ArrayList<SObject> list = dbHelper.getParticipatingUsers(offerId, null);
		if (list != null && list.size() > 0) {
			return list.get(0);
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the first participation row for this offer and card index, or null.
	 */
	public static SObject getMemberCard(String offerId, String idx) {
		ArrayList<SObject> list = dbHelper.getParticipatingUsers(offerId, idx);
		if (list != null && list.size() > 0) {
			return list.get(0);
		} else {
			return null;
		}
	}
	
	public static ArrayList<SObject> getParticipatingNew() {
		return dbHelper.getParticipatingNew();
	}
	
	public static ArrayList<SObject> getParticipatingAll() {
		return dbHelper.getParticipatingAll();
	}
	
	public static ArrayList<SObject> getParticipatingFav(boolean memberOnly) {
		return dbHelper.getParticipatingFav(memberOnly);
	}
	
	public static ArrayList<SObject> getParticipatingNoFav(boolean memberOnly) {
		return dbHelper.getParticipatingNoFav(memberOnly);
	}
	
	/**
	 * Builds the URL from the image_server resource string plus the URL-encoded name, so "a b.png"
	 * becomes "a+b.png". The decoded bitmap is cached under the original name. It returns null on
	 * a failed fetch or an exception.
	 */
	private static Bitmap downloadImage(String images) {

		Bitmap bitmap = null;
		
		String image_server = U.getString("image_server");
		String image_url = "";
		try {
			image_url = image_server + URLEncoder.encode(images, "UTF-8");
			ByteArrayBuffer buffer = HttpClientFactory.getByte(image_url);
			if (buffer != null) {
				bitmap = BitmapFactory.decodeByteArray(buffer.buffer(), 0, buffer.length());
				U.saveImage(bitmap, images);
			}

		} catch (Exception e) {
			Client.dump("downloadImage=" + image_url);
			e.printStackTrace();
		}
		
		return bitmap;
		
	}
	
	public static Bitmap getImage(String images) {
		return getImage(images, true);
	}
	
	/**
	 * A null or empty name gives null. The cache is read first, and the network is used only when
	 * download is true.
	 */
	public static Bitmap getImage(String images, boolean download) {
		Bitmap bitmap = null;
		
		if (images == null || "".equals(images)) return bitmap;
		
		bitmap = U.getImage(images);
		if (bitmap == null ) {
			if (download) {
				bitmap = downloadImage(images);
			}
		}
		
		return bitmap;
	}
	
	/**
	 * True only the first time the "init" key is found missing. The key is stored in the same
	 * call, so later calls get false.
	 */
	public static boolean isInit() {
		boolean init = false;
		String inits = dbHelper.getApp("init");
		if (inits == null) {
			init = true;
			dbHelper.saveApp("init", "true");
		}
		
		return init;
	}
	
	/**
	 * Each limit check first starts a background login check, which checkUserProc throttles. The
	 * count test itself uses only local ScanCount data.
	 */
	public static boolean checkValidationLimit(int number) {
		checkUser();
		int validation = dbHelper.getScanCount("validation") + number;
		return validation <= validation_limit;
	}
	
	public static boolean checkRedeemLimit(int number) {
		checkUser();
		int redeem = dbHelper.getScanCount("redeem") + number;
		return redeem <= redeem_limit;
	}
	
	public static boolean checkScanLimit() {
		checkUser();
		// Both counters share one strict limit here, unlike the inclusive per-type checks above.
		int total = dbHelper.getScanCount("redeem") + dbHelper.getScanCount("validation");
		return total < scan_limit;
	}
	
	public static void setMainTab(MainActivity _mainTab) {
		mainTab = _mainTab;
	}
	
	public static MainActivity getMainTab() {
		return mainTab;
	}
	
	/**
	 * The tab refresh runs only when the main screen reports focus.
	 */
	public static void updateMainTab() {
		if (mainTab != null && mainTab.isFocus()) {
			mainTab.updateTab();
		}
	}
	
	/**
	 * Maps a colour scheme and an image type to a drawable id. The scheme is compared in lower
	 * case, and null or "" counts as grey. An unknown scheme or type falls through to load_icon.
	 * Example: ("Blue", "waiting") gives blue_wait, and ("green", "icon") gives load_icon. types
	 * must not be null.
	 */
	public static int getOfferScheme(String _scheme, String types) {
		
		String scheme = _scheme == null ? "" : _scheme;
		scheme = scheme.toLowerCase();
		
		if (scheme.equals("grey") || scheme.equals("")) {
			if (types.equals("icon")) {
				// In this variant the grey icon is replaced by the loading icon.
				return Bauer.isBauer() ? U.drawable("load_icon") : U.drawable("grey_icon");
			} else if (types.equals("promo")) {
				return U.drawable("grey_offer");
			} else if (types.equals("approved")) {
				return U.drawable("grey_aprvd");
			} else if (types.equals("initial")) {
				return U.drawable("grey_init");
			} else if (types.equals("waiting")) {
				return U.drawable("grey_wait");
			}
		} else if (scheme.equals("blue")) {
			if (types.equals("icon")) {
				return U.drawable("blue_icon");
			} else if (types.equals("promo")) {
				return U.drawable("blue_offer");
			} else if (types.equals("approved")) {
				return U.drawable("blue_aprvd");
			} else if (types.equals("initial")) {
				return U.drawable("blue_init");
			} else if (types.equals("waiting")) {
				return U.drawable("blue_wait");
			}			
		} else if (scheme.equals("red")) {
			if (types.equals("icon")) {
				return U.drawable("red_icon");
			} else if (types.equals("promo")) {
				return U.drawable("red_offer");
			} else if (types.equals("approved")) {
				return U.drawable("red_aprvd");
			} else if (types.equals("initial")) {
				return U.drawable("red_init");
			} else if (types.equals("waiting")) {
				return U.drawable("red_wait");
			}			
		} else if (scheme.equals("bar1")) {
			if (types.equals("icon")) {
				return U.drawable("bar1_icon");
			} else if (types.equals("promo")) {
				return U.drawable("bar1_offer");
			} else if (types.equals("approved")) {
				return U.drawable("bar1_aprvd");
			} else if (types.equals("initial")) {
				return U.drawable("bar1_init");
			} else if (types.equals("waiting")) {
				return U.drawable("bar1_wait");
			}			
		} else if (scheme.equals("bar2")) {
			if (types.equals("icon")) {
				return U.drawable("bar2_icon");
			} else if (types.equals("promo")) {
				return U.drawable("bar2_offer");
			} else if (types.equals("approved")) {
				return U.drawable("bar2_aprvd");
			} else if (types.equals("initial")) {
				return U.drawable("bar2_init");
			} else if (types.equals("waiting")) {
				return U.drawable("bar2_wait");
			}			
		} else if (scheme.equals("beauty1")) {
			if (types.equals("icon")) {
				return U.drawable("beauty1_icon");
			} else if (types.equals("promo")) {
				return U.drawable("beauty1_offer");
			} else if (types.equals("approved")) {
				return U.drawable("beauty1_aprvd");
			} else if (types.equals("initial")) {
				return U.drawable("beauty1_init");
			} else if (types.equals("waiting")) {
				return U.drawable("beauty1_wait");
			}
		} else if (scheme.equals("cafe1")) {
			if (types.equals("icon")) {
				return U.drawable("cafe1_icon");
			} else if (types.equals("promo")) {
				return U.drawable("cafe1_offer");
			} else if (types.equals("approved")) {
				return U.drawable("cafe1_aprvd");
			} else if (types.equals("initial")) {
				return U.drawable("cafe1_init");
			} else if (types.equals("waiting")) {
				return U.drawable("cafe1_wait");
			}			
		} else if (scheme.equals("cafe2")) {
			if (types.equals("icon")) {
				return U.drawable("cafe2_icon");
			} else if (types.equals("promo")) {
				return U.drawable("cafe2_offer");
			} else if (types.equals("approved")) {
				return U.drawable("cafe2_aprvd");
			} else if (types.equals("initial")) {
				return U.drawable("cafe2_init");
			} else if (types.equals("waiting")) {
				return U.drawable("cafe2_wait");
			}			
		} else if (scheme.equals("fashion1")) {
			if (types.equals("icon")) {
				return U.drawable("fashion1_icon");
			} else if (types.equals("promo")) {
				return U.drawable("fashion1_offer");
			} else if (types.equals("approved")) {
				return U.drawable("fashion1_aprvd");
			} else if (types.equals("initial")) {
				return U.drawable("fashion1_init");
			} else if (types.equals("waiting")) {
				return U.drawable("fashion1_wait");
			}			
		} else if (scheme.equals("health1")) {
			if (types.equals("icon")) {
				return U.drawable("health1_icon");
			} else if (types.equals("promo")) {
				return U.drawable("health1_offer");
			} else if (types.equals("approved")) {
				return U.drawable("health1_aprvd");
			} else if (types.equals("initial")) {
				return U.drawable("health1_init");
			} else if (types.equals("waiting")) {
				return U.drawable("health1_wait");
			}			
		} else if (scheme.equals("salon")) {
			if (types.equals("icon")) {
				return U.drawable("salon_icon");
			} else if (types.equals("promo")) {
				return U.drawable("salon_offer");
			} else if (types.equals("approved")) {
				return U.drawable("salon_aprvd");
			} else if (types.equals("initial")) {
				return U.drawable("salon_init");
			} else if (types.equals("waiting")) {
				return U.drawable("salon_wait");
			}			
		}

		return U.drawable("load_icon");
	}
	
	public static void setUpdateFindPage(boolean isUpdate) {
		if (isUpdate) {
			if (mainTab != null) {
				mainTab.updateFindPage();
			}
		}
	}
	
	/**
	 * Returns "" when the package info cannot be read.
	 */
	public static String getVersion() {
		String version = "";
		try {
			version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0 ).versionName;
		} catch (Exception e ) {}
		return version;
	}
	
	/**
	 * The flag blocks a second settings screen until the first one has been started on the UI
	 * thread, where it is cleared again.
	 */
	public static void showNeedGPS() {
		if (!isShowNeedGpsMsg.get() && mainTab != null) {
			synchronized (syncUpdateShowMsg) {
				isShowNeedGpsMsg.set(true);
			}
			mainTab.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent1 = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); 
					mainTab.startActivity(intent1);
					isShowNeedGpsMsg.set(false);
				}
			});			
		}		
	}

	/**
	 * Compares each resume with the previous one. After more than 10 s the login is rechecked.
	 * After more than 60 s with no sync running and a main screen, doCheck runs. Example: 30 s
	 * since the last resume gives only the login check. lastTime is updated on every call.
	 */
	public static void checkResume() {
		synchronized (syncUpdateLastTime) {
			Date date = new Date();
			final long now = date.getTime();
			if (now > lastTime + 10 * 1000) {
				checkUser();
			}
			if (now > lastTime + 60 * 1000 && !isUpdateingDb() && mainTab != null) {
				mainTab.doCheck();
			}
			lastTime = now;
		}
	}
		
	/**
	 * Wipes local account data without uploading anything first. logout calls it only after every
	 * upload has succeeded.
	 */
	public static void deleteAccount() {
		lastTime = 0;	
		dbHelper.saveApp("CurrentTab", "");
		dbHelper.saveApp("UpdateParticipatingUser", "");
		dbHelper.saveApp("logout", "true");
		if (Citibank.isCitibank()) {
			dbHelper.saveApp("RetrieveNot", "true");
		}		
		// Removes every App entry whose stored value is DONE, so the markers of one-time server
		// pulls start over for the next account.
		dbHelper.exec("delete from App where xml='DONE'");
		
		dbHelper.deleteAll("Users");
		dbHelper.deleteAll("ParticipatingUsers");
		dbHelper.deleteAll("QRCodesUsage");
		dbHelper.deleteAll("CustExtra");
		dbHelper.deleteAll("Messages2");
	}
	
	/**
	 * Uploads in a chain, and the first failure stops it and keeps all local data. The message
	 * upload's outcome is not checked. Local data is wiped only when the chain succeeds, and the
	 * same result is returned.
	 */
	public static boolean logout() {
		
		boolean result = uploadCustomer();
		if (result) {
			result = uploadParticipatingUser();
			if (result) {
				result = uploadQRCodesUsages();
				if (result) {
					result = uploadCustExtraProc();
					if (result) {
						uploadMessage();
					}
				}				
			}
		}
		
		if (result) {
			deleteAccount();	
		}
		
		return result;
	}

	public static void openWeb(Activity activity, String _urls) {
		openWeb(activity, _urls, null);
	}
	
	public static void openWeb(Activity activity, String _urls, String titles) {
		
		Client.dump("openWeb=" + _urls);
		if (U.isNull(_urls)) return;
		if (activity == null)  return;

		String urls = _urls;
		if (urls.indexOf("http:") < 0 && urls.indexOf("https:") < 0) {
			urls = "http://" + _urls;	
		}
		
		Bundle bundle = new Bundle();
		bundle.putString("urls", urls);
		if (!U.isNull(titles)) {
			bundle.putString("titles", titles);
		}
		Intent intent = new Intent(activity, MyWebView.class);
		intent.putExtras(bundle);
		activity.startActivity(intent);

	}
	
	/**
	 * Hands the URL to any app that handles ACTION_VIEW for it.
	 */
	public static void openVideo(Activity activity, final String urls) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urls));              
		activity.startActivity(intent);
		
	}
	
	/**
	 * part must be non-null. Member offers open the card view with their IDX. CouponChoice without
	 * a QR code opens a location screen chosen by the wine-app check, and with a code the coupon
	 * choice screen. Every other type opens the card detail.
	 */
	public static void openDetail(Activity activity, final SObject part, String qrcode) {
		
		if (activity == null) return;
		
		String offerId = part.getField("Offer__c");				
		final Bundle bundle = new Bundle();
		bundle.putString("offerId", offerId);

		boolean opt_in = U.getBoolean(part.getField("Opt_in__c"));
		boolean deleted = U.getBoolean(part.getField("Deleted__c"));
		// Offers not opted in, or deleted, open the reward screen with request offer_view. Every
		// other path uses offer_detail.
		if (!opt_in || deleted) {
			Intent intent = new Intent(activity, OfferReward.class);
			bundle.putString("qrcode", qrcode);
			intent.putExtras(bundle);  		
			activity.startActivityForResult(intent, RequestCode.offer_view);
			return;
		}		

		String type = part.getField("OfferType__c");
		if ("Member".equals(type)) {
			String idx =  part.getField("IDX__c");	
			bundle.putString("idx", idx);

			Intent intent = new Intent(activity, MemberCardView.class);
			intent.putExtras(bundle); 
			activity.startActivityForResult(intent, RequestCode.offer_detail);  
			
		} else if ("CouponChoice".equals(type)) {
			
			if (U.isNull(qrcode)) {
				Intent intent = new Intent(activity, FreeWines.isWineApp() ? RestaurantDetail.class : OfferLocationDetail.class);
				intent.putExtras(bundle); 
				activity.startActivityForResult(intent, RequestCode.offer_detail);
			} else {
				Intent intent = new Intent(activity, OfferCouponChoice.class);
				bundle.putString("qrcode", qrcode);
				intent.putExtras(bundle);
				activity.startActivityForResult(intent, RequestCode.offer_detail);				
			}
			
		} else {
			Intent intent = new Intent(activity, OfferCardDetail.class);
			bundle.putString("qrcode", qrcode);
			intent.putExtras(bundle);
			activity.startActivityForResult(intent, RequestCode.offer_detail);
		}		
	}
	/**
	 * Uses the registered main screen, and does nothing when none is set.
	 */
	public static void openDetail(final SObject part, String qrcode) {
		openDetail(getMainTab(), part, qrcode);
	}
	
	/**
	 * Opens the reward screen for an offer with no participation. It does nothing without a main
	 * screen.
	 */
	static void openView(String  offerId, String lastMedia, String qrcode) {
		if (getMainTab() != null) {
			Intent intent = new Intent(getMainTab(), OfferReward.class);
			Bundle bundle = new Bundle();
			bundle.putString("offerId", offerId);
			bundle.putString("lastMedia", lastMedia);
			bundle.putString("qrcode", qrcode);
			intent.putExtras(bundle);
			getMainTab().startActivityForResult(intent, RequestCode.offer_view);
		}
	}
	
	public static void openMemberNew(String cardNumber) {
		if (getMainTab() != null) {
			Intent intent = new Intent(CytelixApp.getMainTab(), MemberCardAdd.class);
			Bundle bundle = new Bundle();
			bundle.putString("cardNumber", cardNumber);	
			intent.putExtras(bundle);
			getMainTab().startActivityForResult(intent, RequestCode.member_card_add);
		}
	}
	
	public static void openMemberCard(String offerId, String idx) {
		if (getMainTab() != null) {
			Intent intent = new Intent(CytelixApp.getMainTab(), MemberCardView.class);
			Bundle bundle = new Bundle();
			bundle.putString("offerId", offerId);
			bundle.putString("idx", idx);
			intent.putExtras(bundle);
			getMainTab().startActivityForResult(intent, RequestCode.offer_detail);			
		}
	}
	
	public static void openPage(Activity activity, String offerId, String lastMedia, String qrcode) {
		openPage(activity, offerId, lastMedia, qrcode, 0);
	}
	
	/**
	 * Loads the offer and its participation on a background task, then switches to the activity's
	 * UI thread. An existing participation opens the detail screen, and none opens the reward view
	 * through the main screen.
	 */
	public static void openPage(Activity activity, String offerId, String lastMedia, String qrcode, int near) {
		U.startTask(new AsyncTasks(){
			
			@Override
			public void run() {				
				// make sure the offer is cached locally before showing it
				CytelixApp.getOffersUpdate(offerId);
				final SObject part = CytelixApp.getParticipatingUser(offerId);
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (part != null) {
							openDetail(activity, part, qrcode);
						} else {
							openView(offerId, lastMedia, qrcode);
						}
					}
				});
			}
			
		});		
	}
	
	/**
	 * Stores all tag names joined by "|", for example "A|B" from two results, which selectCarType
	 * splits again. Exceptions are swallowed and give false, and a failed request also gives
	 * false.
	 */
	public static boolean updateTag() {
		boolean b = false;
		
		JSONObject json = JsonClient.getTag(getRegion(), "", "1");
		try {
			if (json != null) {
				String tag_list = "";
				JSONArray array = (JSONArray) json.get("results");
				for(int i = 0; i < array.length(); i++) {
					JSONObject obj = (JSONObject) array.get(i);
					if (obj != null) {
						if (!U.isNull(tag_list)) {
							tag_list += "|";
						}
						tag_list += obj.getString("Name");
					}
				}
				dbHelper.saveApp("tag_list", tag_list);
				b = true;
			}
		} catch(Exception e) {}
		
		return b;
	}
	
	/**
	 * Changes nothing for an empty or invalid region. Otherwise it sets the region and, when
	 * known, the country, and saves. It uploads the customer only when the user already has a
	 * server Id. A stored user is required.
	 */
	public static void updateRegion(String region) {
		
		if (U.isNull(region)) return;

		SObject user = dbHelper.getUser();
		if (Client.validRegion(region)) {
			user.setField("Region__c", region);
			String country = Client.getCountry(region);
			if (!U.isNull(country)) {
				user.setField("Country__c", country);
			}
			dbHelper.saveUser(user);
			
			if (!U.isNull(user.getId())) {
				uploadCustomer();
			}
		}
	}
	
	/**
	 * A valid GPS region wins: it replaces a different stored region and sets State__c from the
	 * GPS area. Without one, false means that the stored region is not valid either. With no
	 * stored user it returns true.
	 */
	public static boolean checkRegion() {
		boolean b = true;
		SObject user = dbHelper.getUser();
		if (user != null) {
			String region = user.getField("Region__c");
			String gpsRegion = Client.gpsRegion();
			if (Client.validRegion(gpsRegion)) {
				if (!gpsRegion.equals(region)) {
					updateRegion(gpsRegion);
				}
				
				user.setField("State__c", Client.gpsArea());
				
				return b;
			}
			
			if (!Client.validRegion(region))  {
				b = false;
			}
		}
		
		return b;
	}
	
	/**
	 * Profile text with one line each for the customer, region, platform and app version. The
	 * customer line appears only when a user is stored.
	 */
	public static String getProfileInfo() {
		
		String info = "";		
		SObject user = dbHelper.getUser();
		if (user != null) {
			info = info + "Customer: " + user.getField("Name") + "\n";
		}
		
		info = info + "Region: " + getRegion() + "\n";
		info = info + "Platform: " + Client.getSdkVersion() + "\n";
		info = info + "App Version: " + Client.getVersionName() + "\n\n";
		
		return info;
	}
	
	/**
	 * The user's stored region, or else the region from GPS when the stored one is empty or there
	 * is no user.
	 */
	public static String getRegion() {
		String region = "";
		SObject user = dbHelper.getUser();
		if (user != null) {
			region = user.getField("Region__c");
		}
		if (U.isNull(region)) {
			region = Client.gpsRegion();
		}
		
		return region;
	}
	
	/**
	 * Shows no dialog until updateTag has stored a non-empty tag list.
	 */
	public static void selectCarType(Activity activity, String titles, DialogInterface.OnClickListener listener) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(titles);
		
		String tag_list = dbHelper.getApp("tag_list");		
		if (!U.isNull(tag_list)) {
			String[] tag_lists = tag_list.split("\\|");			
			builder.setItems(tag_lists, listener);			
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	public static void setTab(int tab) {
		if (mainTab != null) {
			mainTab.setTab(tab);
		}
	}
	
	/**
	 * Null when onCreate has not yet created the tracker.
	 */
	public static Location getLocation() {
		if (gpsTracker != null) {
			return gpsTracker.getLocation();
		}
		return null;
	}
	
	/**
	 * Joins the non-empty Field1__c to Field3__c values with "|", for example "x|z" when Field2__c
	 * is empty, and saves each wine from the response's "wind" array.
	 */
	public static void updateWine(SObject offer) {
		
		try {		
			String wines = "";
			String field1 = offer.getField("Field1__c");
			if (!U.isNull(field1)) {
				wines = field1;
			}
	
			String field2 = offer.getField("Field2__c");
			if (!U.isNull(field2)) {
				if (!U.isNull(wines)) {
					wines = wines + "|";
				}
				wines = wines + field2;
			}
			
			String field3 = offer.getField("Field3__c");
			if (!U.isNull(field3)) {
				if (!U.isNull(wines)) {
					wines = wines + "|";
				}
				wines = wines + field3;
			}

			Salesforce sf = new Salesforce();
			JSONObject wineObj = sf.getWine(CytelixApp.getContext(), wines);
			if (wineObj != null) {
				JSONArray wineList = (JSONArray) wineObj.get("wind");
				if (wineList != null) {
					for(int i = 0; i < wineList.length(); i++) {
						JSONObject obj = (JSONObject) wineList.get(i);
						dbHelper.saveWine(obj);
					}
				}
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each of the three wine fields missing from the local table triggers updateWine, which
	 * fetches all three, so up to three identical requests can follow.
	 */
	public static void updateOfferWine(SObject offer) {
		try {
			String field1 = offer.getField("Field1__c");
			if (!U.isNull(field1)) {
				JSONObject wine = dbHelper.getWine(field1);
				if (wine == null) {
					updateWine(offer);
				}
			}
			
			String field2 = offer.getField("Field2__c");
			if (!U.isNull(field2)) {
				JSONObject wine = dbHelper.getWine(field2);
				if (wine == null) {
					updateWine(offer);
				}
			}
			
			String field3 = offer.getField("Field3__c");
			if (!U.isNull(field3)) {
				JSONObject wine = dbHelper.getWine(field3);
				if (wine == null) {
					updateWine(offer);
				}
			}						
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static Class<?> getInit() {		
		return Init2.class;
	}
	
	public static boolean isStart() {
		if (mainTab != null)  return mainTab.isStart();
		
		return false;
	}
	
	/**
	 * Returns the stored Ineligible extra, or a new unsaved row holding the user's Id or "".
	 * Field2__c of this row keeps the eligibility state used by checkEligibility.
	 */
	public static SObject getIneligible() {
		SObject extra = CytelixApp.dbHelper.getCustExtra("Ineligible");
		if (extra == null) {
			String customerId = "";
			SObject user = CytelixApp.dbHelper.getUser();
			if (user != null) {
				customerId = user.getId();
			}
			extra = new SObject();
			extra.setField("Customer__c", customerId);
			extra.setField("Field2__c", "");
			extra.setField("Field3__c", "");
			extra.setField("IDX__c", "Ineligible");
		}
		return extra;
	}
	
    /**
     * setFlags replaces the flags each time, so only the last call counts: a new task with the old
     * task cleared.
     */
    public static void startMain(Activity activity, Class<?> cls) {
		Intent intent = new Intent(getContext(), cls);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        
        activity.startActivity(intent);
    }
	
	/**
	 * Marks a fresh login or signup. Its timestamp makes login() skip the server for the next 4 s,
	 * and the logout flag is cleared before the main screen starts.
	 */
	public static void startMainApp(Activity activity, boolean logint) {
        
        Date date = new Date();
		final long now = date.getTime();
		lastChangePwdTime = now;
		
        CytelixApp.dbHelper.saveApp("logout", "false");
        CytelixApp.dbHelper.saveApp("splash", "1");
        LogEvent.event(logint ? LogEvent.ev_login : LogEvent.ev_register);
        LogEvent.setProfile();
        
        createEnableBeacon();
                 
        CytelixApp.startMain(activity, MainActivity.class);
    }

	/**
	 * Wipes local account data, then starts the disabled-user screen as a new task.
	 */
	public static void DisabledUser(Activity activity) {
		CytelixApp.deleteAccount();
		CytelixApp.startMain(activity, DisabledUser.class);
	}
	
	/**
	 * Handles the server eligibility code. "0" stores state -1. "1" disables the account if the
	 * stored state is already "1", and otherwise stores 0. "2" reports an email mismatch, and on
	 * the main screen its OK wipes the account and restarts setup. Any other code shows a timeout
	 * alert, but only off the main screen. Only the storing paths save, upload and return true.
	 */
	public static boolean checkEligibility(Activity activity, String eligibility, boolean mainTabt) {
		boolean saved = false;
		try {
			SObject extra = CytelixApp.getIneligible();
			extra.setField("Field1__c", U.formatTime(new Date().getTime()));
			extra.setField("Field3__c", eligibility);
			if ("0".equals(eligibility)) {
				extra.setField("Field2__c", "-1");
			} else if ("1".equals(eligibility)) {
				if ("1".equals(extra.getField("Field2__c"))) {
					CytelixApp.DisabledUser(activity);
					
					if (mainTabt) {
						CytelixApp.finish();
					} else {
						activity.finish();
					}                       
					return saved;
				} else {
					extra.setField("Field2__c", "0");
				}
			} else if ("2".equals(eligibility)) {
				
				if (mainTabt) {
					U.alert(mainTab, U.strId("email_no_match"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							CytelixApp.deleteAccount();	
							
							Intent intent = new Intent(CytelixApp.getContext(), Init2.class);
							mainTab.startActivity(intent);
							CytelixApp.finish();
						}
					});	
					return saved;
				} else {
					U.alert(activity, U.strId("email_no_match"));
				}
				
				return saved;
			} else {
				if (!mainTabt) {
					U.alert(activity, U.strId("remote_server_timeout"));
				}
				return saved;
			}
			
			CytelixApp.dbHelper.saveCustExtra(extra);

			CytelixApp.uploadExtra();
			saved = true;
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		return saved;
	}	
}
