/*
 * Starts the beacon SDK when the activity is created and turns beacon site events into offer pages
 * or notifications. Entering a site loads its categories; when one matches "cat_" plus
 * U.getApps(), ranging starts for that site. Each ranged beacon goes to enterAppSite, which
 * throttles by the stored LastSite and LastSiteTime and reads offer, title and text from the
 * site's custom values. notifyUser then checks the offer in a background task and either opens it
 * in the main tab or posts a notification that opens OfferMessage. The static isValteNor flag is
 * shared by all instances and gates the foreground and background reports.
 */
package au.com.cytelix.common.component;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.offer.OfferMessage;

import com.android.lang.AsyncTasks;
import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCCategory;
import com.valtenor.sdk.BCCustomValue;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCMicroLocation;
import com.valtenor.sdk.BCMicroLocationManager;
import com.valtenor.sdk.BCMicroLocationManagerCallback;
import com.valtenor.sdk.BCSite;
import com.valtenor.sdk.BCSiteCallback;
import com.valtenor.sdk.BCSiteInsights;
import com.valtenor.sdk.ValteNorSDK;
import com.sforce.android.soap.partner.sobject.SObject;

import java.util.Date;
import java.util.List;

public class BluecatesActivity extends FragmentActivity {

	/**
	 * Two hours in milliseconds (2 × 60 × 60 × 1000 = 7,200,000): the least time before the same
	 * site can trigger again.
	 */
	private static int site_timeout = 2 * 60 * 60 * 1000; 
	private static boolean isValteNor = false;
	/**
	 * Fixed id, so each new notification replaces the one this class posted before.
	 */
	private int notificationId = 14;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		startValteNor(this);
		Client.dump("isValteNor="+isValteNor);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reports foreground and background only while the SDK runs, as recorded by startValteNor.
		if (isValteNor) {
			ValteNorSDK.didEnterForeground();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (isValteNor) {
			ValteNorSDK.didEnterBackground();
		}
	}

	// Site enter/exit events
	protected BCMicroLocationManagerCallback mMicroLocationManagerCallback = new BCMicroLocationManagerCallback()
	{
		@Override
		public void onDidEnterSite(BCSite site) 
		{
			enterSite(site);
		}

		@Override
		public void onDidExitSite(BCSite site) 
		{
			Client.dump("exit site="+site.getSiteID());
			// Clearing LastSite makes any non-empty site id differ from the stored one, so
			// re-entering triggers a new offer even within the two-hour window; LastSiteTime is
			// kept.
			CytelixApp.dbHelper.saveApp("LastSite", "");
		}
		
		@Override
		public void onDidUpdateNearbySites(List<BCSite> sites) 
		{
		}

		@Override
		public void onDidRangeBeaconsForSiteID(BCSite site, List<BCBeacon> list)
		{
		}

		@Override
		public void onDidUpdateMicroLocation(List<BCMicroLocation> list)
		{
		}
	};
	
	private BCMicroLocationManagerCallback mSiteRangingCallback= new BCMicroLocationManagerCallback()
	{
		@Override
		public void onDidEnterSite(BCSite site) 
		{

		}

		@Override
		public void onDidExitSite(BCSite site) 
		{

		}
		
		@Override
		public void onDidUpdateNearbySites(List<BCSite> sites) 
		{

		}

		@Override
		public void onDidRangeBeaconsForSiteID(BCSite site, List<BCBeacon> items)
		{
			// Every ranged beacon calls enterAppSite, but the first one that passes the throttle
			// stores the site and time. Later beacons of the same site in this list are then
			// skipped, so only that first beacon's proximity reaches notifyUser.
			for ( BCBeacon beacon:items)
			{
				int near = 0;
				// near is 1 for immediate or near proximity and 0 for any other proximity.
				if (beacon.getProximity() == BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE
				|| beacon.getProximity() == BCBeacon.BCProximity.BC_PROXIMITY_NEAR)
					near = 1;
				enterAppSite(site,near);
			}
		}

		@Override
		public void onDidUpdateMicroLocation(List<BCMicroLocation> list)
		{

		}
	};

	/**
	 * Starts the SDK only when beacons are enabled, a valtenor_key exists, Bluetooth is on and the
	 * device has BLE. A missing EnableBeacon extra counts as enabled.
	 */
	public static void startValteNor(BluecatesActivity mainTab)
	{
		String valtenor_key = U.getString("valtenor_key");
		boolean EnableBeacon = true;
		SObject custextra = CytelixApp.dbHelper.getCustExtra("EnableBeacon");
		if (custextra != null)
		{
			String value = custextra.getField("Field1__c");
			EnableBeacon = U.getBoolean(value);
		}
		if (EnableBeacon)
		{
			try {
				if (!U.isNull(valtenor_key))
				{
					BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
					if (mBtAdapter != null && mBtAdapter.isEnabled() 
					&& U.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
					{
						if (mainTab != null && isValteNor == false)
						{
							ValteNorSDK.startPurringWithAppToken(mainTab.getApplicationContext(), 
									valtenor_key);
							BCMicroLocationManager.getInstance().startUpdatingMicroLocation(mainTab.mMicroLocationManagerCallback);
							Client.dump("ValteNor service start");
							isValteNor = true;
						}
						// With Bluetooth LE on, isValteNor stays true once the SDK runs, whether it was
						// started here or by an earlier instance; every other path reaches the reset below.
						return ;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			Client.dump("stopPurring");
			// The SDK is stopped whenever beacons are disabled, whether or not this process
			// started it.
			ValteNorSDK.stopPurring();
		}
		isValteNor = false;
	}
	
	private void enterAppSite(BCSite site, int near)
	{
		try {

			String newId = site.getSiteID();
			String siteId = CytelixApp.dbHelper.getApp("LastSite");
			long lastTime = U.getLong(CytelixApp.dbHelper.getApp("LastSiteTime"));
			Date now = new Date();
			long nowTime = now.getTime();
			// Example: LastSite equals the new id and LastSiteTime was one hour ago, so 3,600,000
			// < 7,200,000 and nothing happens; a different id passes at once.
			if (nowTime - lastTime >= site_timeout || !newId.equals(siteId))
			{
				CytelixApp.dbHelper.saveApp("LastSiteTime",""+nowTime);
				CytelixApp.dbHelper.saveApp("LastSite", site.getSiteID());
				String offer = "";
				String title = "";
				String text = "";
				BCCustomValue[] list = site.getCustomValues();
				if (list != null)
				{
					for(int i=0; i < list.length; i++) {
						BCCustomValue value = list[i];
						// Keys are matched exactly and a repeated key keeps its last value;
						// missing keys stay empty, so notifyUser falls back to string resources.
						if ("offer".equals(value.getKey()))
							offer = value.getValue();
						else if ("title".equals(value.getKey()))
							title = value.getValue();
						else if ("text".equals(value.getKey()))
							text = value.getValue();
					}
				}
				notifyUser(offer, title, text,near);
			}
			
		}catch(Exception ex){ ex.printStackTrace();}
		
	}
	
	private void enterSite(BCSite site)
	{
		try {
			
			site.getCategories(true, new BCSiteCallback(){
				@Override
				public void onDidSwitchToTeam(BCSite bcsite) 
				{
					
				}

				@Override
				public void onDidUpdateSite() 
				{
				
				}

				@Override
				public void onDidFailWithError(BCError bcerror) 
				{
				
				}

				@Override
				public void onDidLoadCategories(List<BCCategory> categoryl) 
				{
					for (BCCategory category : categoryl)
					{
						// The match ignores case; several matching categories start ranging once
						// per match.
						if (category.getName().equalsIgnoreCase("cat_"+U.getApps()))
						{
							BCMicroLocationManager.getInstance().startRangingBeaconsInSite(site,mSiteRangingCallback);
						}
					}
				
				}

				@Override
				public void onDidLoadBeacons(List<BCBeacon> bcbeacon) 
				{
				
				}

				@Override
				public void onDidLoadSiteInsights(BCSiteInsights bcsiteinsights) 
				{
				
				}
				
			});
		} catch(Exception ex) {ex.printStackTrace();}
	}
	
	public void notifyUser(String _offerId, String _title, String _text, final int near)
	{
		String title = _title;
		// Blank title and text are replaced by resource strings before the background task
		// captures them.
		if (U.isNull(title))
			title = U.getString("valtenor_msg_title");
		String text = _text;
		if (U.isNull(text))
			text = U.getString("valtenor_msg_content");

		try {
			Client.dump("notifyUser="+_offerId+" near="+near);
			final String _title2 = title;
			final String _text2 = text;
			U.startTask(new AsyncTasks(){
				public void run()
				{
					String title = _title2;
					String text = _text2;
					String offerId = _offerId;
					if (!U.isNull(offerId))
					{
						// The offer lookup happens inside the background task; when it returns
						// null, offerId is cleared and the notification carries no offerId extra.
						SObject offer = CytelixApp.getOffersUpdate(offerId);
						if (offer == null)
							offerId = "";
					}

					// An offer is opened directly only when the app reports it is started;
					// otherwise, or with no valid offer, a notification is posted.
					if (!U.isNull(offerId) && CytelixApp.isStart())
					{
						Client.dump("notifyUser openPage="+_offerId);
						CytelixApp.openPage(CytelixApp.getMainTab(), offerId, "", "",near);
					} else {
						showNotify(title,text,offerId);
					}
				}
			});
		} catch (Exception ex) { ex.printStackTrace();}
	}
	
	private void showNotify(String titles, String contents, String offerId)
	{
		try {
			Client.dump("showNotify="+titles + " contents="+contents);
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(this)
			.setSmallIcon(U.drawable("appicon"))
			.setContentTitle(titles)
			.setContentText(contents);

			// Creates an explicit intent for an Activity in your app
			Intent resultIntent = new Intent(CytelixApp.getContext(), OfferMessage.class);
			if (!U.isNull(offerId))
			{
				Bundle bundle = new Bundle();
				bundle.putString("offerId", offerId);
				resultIntent.putExtras(bundle);
			}

			// FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and replaces its
			// extras, so the notification opens with the latest offerId.
			PendingIntent resultPendingIntent =
					PendingIntent.getActivity(
							this,
							0,
							resultIntent,
							PendingIntent.FLAG_UPDATE_CURRENT
							);
	
			mBuilder.setContentIntent(resultPendingIntent);
			NotificationManager mNotificationManager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(notificationId, mBuilder.getNotification());

		} catch (Exception ex) { ex.printStackTrace();}
	}

}
