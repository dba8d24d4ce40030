/*
 * Accepts site activity monitors whose site state is the given state, compared with ==.
 */
package com.valtenor.sdk;

final class SiteStatePredicate implements BCPredicate
{
	@Override
	public final boolean apply(Object object)
	{
		return ((BCSiteActivityMonitor) object).getSiteState() == state;
	}

	private final BCSite.BCSiteState state;

	SiteStatePredicate(BCSite.BCSiteState state)
	{
		this.state = state;
	}
}
