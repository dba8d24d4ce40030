/*
 * Accepts beacons or sites whose team id equals the given id. Objects with no team id, and objects
 * that are neither beacons nor sites, are rejected.
 */
package com.valtenor.sdk;

final class TeamIdPredicate implements BCPredicate
{
	@Override
	public final boolean apply(Object object)
	{
		boolean result = false;

		if (object instanceof BCBeacon)
		{
			BCBeacon beacon = (BCBeacon) object;
			if (beacon.getTeamID() == null)
				return false;
			// The stored id is the argument of equals, so a null teamID never matches.
			result = beacon.getTeamID().equals(teamID);
		}
		else if (object instanceof BCSite)
		{
			BCSite site = (BCSite) object;
			if (site.getTeamID() == null)
				return false;
			result = site.getTeamID().equals(teamID);
		}

		return result;
	}

	private final String teamID;

	TeamIdPredicate(String teamID)
	{
		this.teamID = teamID;
	}
}
