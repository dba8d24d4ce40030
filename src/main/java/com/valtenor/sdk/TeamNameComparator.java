/*
 * Orders teams by name with a default-locale collator at tertiary strength, so case and accent
 * differences affect the order. Descending order negates the result.
 */
package com.valtenor.sdk;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

final class TeamNameComparator implements Comparator
{
	@Override
	public final int compare(Object obj1, Object obj2)
	{
		BCTeam o1 = (BCTeam) obj1;
		BCTeam o2 = (BCTeam) obj2;

        Collator collator = Collator.getInstance(Locale.getDefault());
        collator.setStrength(Collator.TERTIARY);

		return ascending ?
			collator.compare(o1.getName(), o2.getName()):
			-collator.compare(o1.getName(), o2.getName());
	}

	private final boolean ascending;

	TeamNameComparator(boolean ascending)
	{
		this.ascending = ascending;
	}
}
