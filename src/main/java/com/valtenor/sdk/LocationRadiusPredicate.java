/*
 * Accepts sites whose location lies within the radius of the given point, measured in meters by
 * Location.distanceTo. Sites without a location are rejected.
 */
package com.valtenor.sdk;

import android.location.Location;

final class LocationRadiusPredicate implements BCPredicate
{
	@Override
	public final boolean apply(Object object)
	{
		BCSite site = (BCSite) object;
		return site.getLocation() != null &&
			site.getLocation().distanceTo(location) <= radius;
	}

	private final Location location;
	private final double radius;

	LocationRadiusPredicate(Location location, double radius)
	{
		this.location = location;
		this.radius = radius;
	}
}
