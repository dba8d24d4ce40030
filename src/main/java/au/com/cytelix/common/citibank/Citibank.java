/*
 * Decides once whether the running app is the Citibank one by comparing U.getApps() with app_name,
 * ignoring case, and caches the answer.
 */
package au.com.cytelix.common.citibank;

import au.com.cytelix.common.component.U;

public class Citibank {
	public static String app_name = "Citibank";
	public static Boolean isCitibankt = null;
	
	public static boolean isCitibank(){
		if(isCitibankt==null){
			isCitibankt = app_name.equalsIgnoreCase(U.getApps());
		}
		return isCitibankt;
	}
}
