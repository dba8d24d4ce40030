/*
 * Caches which app is running by comparing U.getApps() case-insensitively with the FreeWines and
 * DineWithWine names. Also turns a Facebook-linked user into an email login.
 */
package au.com.cytelix.common.freewines;

import au.com.cytelix.common.CytelixApp;
import au.com.cytelix.common.component.U;

import com.sforce.android.soap.partner.sobject.SObject;

public class FreeWines {
	public static String app_free = "FreeWines";
	public static String app_dine = "DineWithWine";
	public final static String default_password = "DEFAULT_PASSWORD_PLACEHOLDER";
	public static Boolean isFreeWines = null;
	public static Boolean isWineApp = null;
	/**
	 * Each flag is worked out on the first call and reused after that. Setting the public field to
	 * a non-null value takes the place of the check.
	 */
	public static boolean isFreeWines() 
	{
		if (isFreeWines == null)
			isFreeWines = app_free.equalsIgnoreCase(U.getApps());
		return isFreeWines;
	}
	public static boolean isWineApp()
	{
		if (isWineApp == null)
			isWineApp = (app_free.equalsIgnoreCase(U.getApps()) || 
					app_dine.equalsIgnoreCase(U.getApps()));
		return isWineApp;
	}

	/**
	 * Acts only on a user whose FacebookLogin__c is non-empty. It clears that field, gives the
	 * account default_password, saves and uploads the customer, and stores the email as last_login
	 * so LoginDineWithWine pre-fills it next time.
	 */
	public static void updateFaceBook() {
		try{
			SObject user = CytelixApp.dbHelper.getUser();
			if (user != null && !U.isNull(user.getField("FacebookLogin__c")))
			{
				user.setField("FacebookLogin__c", "");
				user.setField("Password__c", default_password);
				CytelixApp.dbHelper.saveUser(user);
				CytelixApp.uploadCustomerTask();
				CytelixApp.dbHelper.saveApp("last_login", user.getField("Email__c"));
			}
		}catch(Exception e){
			e.printStackTrace();
		} 
	}
}
