/*
 * Static helpers for logging, device and app identification, and region lookup. dump and error
 * write Android log entries tagged with the current formatted time. getClientId caches the
 * ANDROID_ID and gpsRegion the country code in static fields, so later calls reuse them for the
 * life of the process. gpsRegion caches only a non-null region, so failed lookups are retried.
 * getCountry and validRegion both read the resource array region_list, and getCountry pairs it by
 * index with country_list.
 */
package au.com.cytelix.common.component;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import au.com.cytelix.common.CytelixApp;

import java.util.Date;
import java.util.UUID;

public class Client
{
	private static String gpsRegions = null;
	/**
	 * Read once from Settings.Secure and reused; it is read again on the next call while U.isNull
	 * reports it empty.
	 */
	private static String android_id = null;
	
	public static void dump(String bufs)
	{
		Date now = new Date();
		Log.w("cytelix "+ U.formatTime(now.getTime()),bufs);
	}

	public static void error(String bufs)
	{
		Date now = new Date();
		Log.e("cytelix "+ U.formatTime(now.getTime()),bufs);
	}
	
	public static String getSdkVersion()
	{
		String version = null;
		String is_simulator = U.getString("is_simulator");
		if (U.getBoolean(is_simulator) )
		{
			version = "Android simulator";
		}
		else
		{
			String deviceName = Build.MODEL;
			String manufacturer = Build.MANUFACTURER;
			int android_level = android.os.Build.VERSION.SDK_INT;
			// Example: API level 28, manufacturer "Acme" and model "X1" give "Android 28 Acme X1".
			version = "Android "+ android_level + " " + manufacturer + " " + deviceName;
		}
		
		return version;
	}

	public static String getClientId()
	{
		if (U.isNull(android_id) )
		{
			try 
			{
				android_id =  Settings.Secure.getString(U.getContext().getContentResolver(),
					Settings.Secure.ANDROID_ID);
			} catch (Exception ex) {}
		}
		
		// Known duplicated ANDROID_ID value; fall back to telephony identifiers
		String deviceId = android_id;
		if ("9774d56d682e549c".equals(android_id)) 
		{
	        TelephonyManager tm = (TelephonyManager) U.getContext().getSystemService(Context.TELEPHONY_SERVICE);
	        // String concatenation turns a null identifier into the text "null", so hashCode never
	        // fails on a missing id.
	        String tmDevice = "" + tm.getDeviceId();
	        String tmSerial = "" + tm.getSimSerialNumber();
	        
	        // The two hash codes become the UUID's high and low 64 bits, giving the same id for
	        // the same device and SIM values.
	        UUID deviceUuid = new UUID(tmDevice.hashCode(), tmSerial.hashCode());
	        deviceId = deviceUuid.toString();
		}

        String apps = U.getString("apps");
        // Example: apps "Shop" gives "<id>-Shop", while "PP" or "PP-Samsung" leave the id
        // unchanged.
        if (!"PP".equals(apps) && !"PP-Samsung".equals(apps))
        	deviceId += "-" + apps;
        
        return deviceId;
	}
	
	public static String gpsRegion()
	{
		if (gpsRegions != null)
			return gpsRegions;
		
		String region_au_only = U.getString("region_au_only");
		// The AU-only setting skips GPS entirely and fixes the region for the rest of the process.
		if (U.getBoolean(region_au_only))
		{
			gpsRegions = "AU";
			return gpsRegions;
		}
		
		try {
			Location location = GPS.getGps();
		 	if (location != null)
		 	{
				Address addr = GPS.getAddress(U.getContext(), 
						location.getLongitude(), 
						location.getLatitude());
				if (addr != null)
				{
					gpsRegions = addr.getCountryCode();
				}
		 	}
		}catch(Exception ex) {}
		return gpsRegions;
	}
	
	public static String gpsArea()
	{
		// Unlike gpsRegion, nothing is cached here, and exceptions from the GPS lookup reach the
		// caller.
		String area = null;
		Location location = GPS.getGps();
	 	if (location != null)
	 	{
			Address addr = GPS.getAddress(U.getContext(), 
					location.getLongitude(), 
					location.getLatitude());
			if (addr != null)
			{
				area = addr.getAdminArea();
			}
	 	}
	 	
	 	Client.dump("area="+area);
	 	
	 	return area;
	}
	
	public static String getVersion()
	{
		String version = "";
		try {
			Context context = U.getContext();
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
		} catch (Exception ex) {}
		
		return version;
	}
	
	public static String getVersionName()
	{
		String version = "";
		try {
			Context context = U.getContext();
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			// Example: versionName 1.4 and versionCode 12 give "1.4(12)".
			version = ""+info.versionName+"("+info.versionCode+")";
		} catch (Exception ex) {}
		
		return version;
	}

	public static void flurryStart(Activity activity)
	{
	}
	
	public static void flurryStop(Activity activity)
	{
	}

	public static String getCountry(String region)
	{
		String country = null;
		if (!U.isNull(region)) {
			String[] countryl = U.getStringArray("country_list");
			String[] regionl = U.getStringArray("region_list");
			// The loop stops at the shorter array. Example: region "au" matching region_list[2]
			// "AU" returns country_list[2]; no match returns null.
			for (int i=0; i<regionl.length && i< countryl.length;i++)
			{
				if (region.equalsIgnoreCase(regionl[i]))
					return countryl[i];
			}
		}
		
		return country;
	}
	
	public static boolean validRegion(String region)
	{
		boolean found = false;
		if (!U.isNull(region)) {
			String[] regionl = U.getStringArray("region_list");
			for (int i=0; i<regionl.length;i++)
			{
				if (region.equalsIgnoreCase(regionl[i]))
					return true;
			}
		}
		
		return found;
	}
	
	public static void saveLog(String logs)
	{
		CytelixApp.dbHelper.saveLog(logs);
	}

}
