/*
 * Accepts beacons or sites whose synced flag equals the value given at construction; objects of
 * any other type are rejected.
 */
package com.valtenor.sdk;

final class SyncedPredicate implements BCPredicate
{
	@Override
	public final boolean apply(Object object)
	{
		boolean result = true;

		if (object instanceof BCBeacon)
			result = ((BCBeacon) object).isSynced() == synced;
		else if (object instanceof BCSite)
			result = ((BCSite) object).isSynced() == synced;
		else
			result = false;

		return result;
	}

	private final boolean synced;

	SyncedPredicate(boolean synced)
	{
		this.synced = synced;
	}
}
