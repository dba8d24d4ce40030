/*
 * Checks that SiteDistanceComparator, built with null as its second argument, compares two new
 * BCSites without a location as equal, ascending or descending and with the arguments swapped.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SiteDistanceComparatorTest {

	@Test
	public void twoSitesWithoutLocationCompareEqualEitherWay() {
		BCSite first = new BCSite(), second = new BCSite();
		assertEquals(0, new SiteDistanceComparator(true, null).compare(first, second));
		assertEquals(0, new SiteDistanceComparator(false, null).compare(second, first));
	}
}
