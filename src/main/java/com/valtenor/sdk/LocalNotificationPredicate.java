/*
 * Accepts a notification when its site condition matches the given site and its fire-after time
 * has been reached by the given date.
 */
package com.valtenor.sdk;

import java.util.Date;

final class LocalNotificationPredicate implements BCPredicate
{
	@Override
	public final boolean apply(Object object)
	{
		BCLocalNotification notification = (BCLocalNotification) object;
		// With no fire-in site, any site matches. Otherwise the notification's non-empty site id
		// must equal the site's id, or its non-empty name must equal the site's name. A null
		// fire-after passes; otherwise it must be at or before the date.
		return (notification.getFireInSite() == null || (!BCAccountManagerUtils.isEmpty(notification.getFireInSite().getSiteID()) && notification.getFireInSite().getSiteID().equals(site.getSiteID()) || !BCAccountManagerUtils.isEmpty(notification.getFireInSite().getName()) && notification.getFireInSite().getName().equals(site.getName()))) &&
			(notification.getFireAfter() == null || notification.getFireAfter().getTime() <= date.getTime());
	}

	private final BCSite site;
	private final Date date;

	LocalNotificationPredicate(BCSite site, Date date)
	{
		this.site = site;
		this.date = date;
	}
}
