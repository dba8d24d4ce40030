/*
 * Accepts beacons whose proximity equals, by equals, the proximity given at construction.
 */
package com.valtenor.sdk;

final class ProximityPredicate implements BCPredicate
{
	@Override
	public final boolean apply(Object object)
	{
		return ((BCBeacon) object).getProximity().equals(this.proximity);
	}

	private final BCBeacon.BCProximity proximity;

	ProximityPredicate(BCBeacon.BCProximity proximity)
	{
		this.proximity = proximity;
	}
}
