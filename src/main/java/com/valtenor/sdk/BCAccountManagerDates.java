package com.valtenor.sdk;

import java.util.Date;

/**
 * Another name for BCAccountManagerUtils.formatDate.
 */
final class BCAccountManagerDates
{
	public static String formatDate(Date date)
	{
		return BCAccountManagerUtils.formatDate(date);
	}
}
