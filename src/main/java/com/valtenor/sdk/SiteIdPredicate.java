/*
 * Accepts beacons whose site id equals the given id; a beacon without a site id is always
 * rejected.
 */
package com.valtenor.sdk;

final class SiteIdPredicate implements BCPredicate
{
	@Override
	public final boolean apply(Object object)
	{
		BCBeacon beacon = (BCBeacon) object;
		if (beacon.getSiteID() == null)
			return false;
		return beacon.getSiteID().equals(siteID);
	}

	private final String siteID;

	SiteIdPredicate(String siteID)
	{
		this.siteID = siteID;
	}
}
