/*
 * Accepts teams whose owner's user name equals the given one; a team with no owner is rejected.
 */
package com.valtenor.sdk;

final class TeamOwnerPredicate implements BCPredicate
{
	@Override
	public final boolean apply(Object object)
	{
		BCTeam team = (BCTeam) object;

		if (team.getOwner() == null)
			return false;

		return team.getOwner().getUserName().equals(ownerUserName);
	}

	private final String ownerUserName;

	TeamOwnerPredicate(String ownerUserName)
	{
		this.ownerUserName = ownerUserName;
	}
}
