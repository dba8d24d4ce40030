package com.valtenor.sdk;

import android.location.Location;

import java.util.Comparator;

final class SiteDistanceComparator implements Comparator
{
	@Override
	public final int compare(Object obj1, Object obj2)
	{
		BCSite first = (BCSite) obj1;
		BCSite second = (BCSite) obj2;

		// A site without a location goes last when ascending and first otherwise. With no origin,
		// or at equal distance, sites compare equal, as do two sites without a location.
		if (first.getLocation() == null && second.getLocation() == null)
			return 0;
		if (first.getLocation() == null)
			return (ascending) ? 1: -1;
		if (second.getLocation() == null)
			return (ascending) ? -1: 1;
		if (origin != null)
		{
			if (first.getLocation().distanceTo(origin) < second.getLocation().distanceTo(origin))
				return (ascending) ? -1: 1;
			if (first.getLocation().distanceTo(origin) > second.getLocation().distanceTo(origin))
				return (ascending) ? 1: -1;
		}
		return 0;
	}

	private final boolean ascending;
	private final Location origin;

	SiteDistanceComparator(boolean ascending, Location origin)
	{
		this.ascending = ascending;
		this.origin = origin;
	}
}
