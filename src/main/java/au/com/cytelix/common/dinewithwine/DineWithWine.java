/*
 * Decides once, and then caches, whether the running app is DineWithWine by comparing app_name
 * case-insensitively with U.getApps().
 */
package au.com.cytelix.common.dinewithwine;

import au.com.cytelix.common.component.U;

public class DineWithWine 
{
	public static String app_name = "DineWithWine";
	public static Boolean isDineWithWine = null;
	public static boolean isDineWithWine()
	{
		if (isDineWithWine == null)
			isDineWithWine = app_name.equalsIgnoreCase(U.getApps());
		return isDineWithWine;
	}
}
