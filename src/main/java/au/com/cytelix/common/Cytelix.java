/*
 * Reports whether U.getApps() matches app_name ignoring case, computing it once and caching it in
 * isPP.
 */
package au.com.cytelix.common;

import au.com.cytelix.common.component.U;

public class Cytelix {
	
	public static String app_name = "PP";
	public static Boolean isPP = null;
	
	public static boolean isCytelix() {
		if(isPP == null) {
			isPP = app_name.equalsIgnoreCase(U.getApps());
		}
		return isPP;
	}
}
