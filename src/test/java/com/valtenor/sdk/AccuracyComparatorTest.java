/*
 * Sorts beacons with accuracies 0.5, 4.0 and -1.0 through AccuracyComparator. Ascending must give
 * 0.5, 4.0, then the -1.0 beacon, and descending the exact reverse, so the -1.0 beacon comes after
 * the known ones ascending and before them descending.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class AccuracyComparatorTest {

	@Test
	public void sortsKnownAccuraciesBothWaysAndUnknownOnesLastWhenAscending() {
		BCBeacon near = beacon(0.5), far = beacon(4.0), unknown = beacon(-1.0);
		List<BCBeacon> beacons = Arrays.asList(far, unknown, near);
		Collections.sort(beacons, new AccuracyComparator(true));
		assertEquals(Arrays.asList(near, far, unknown), beacons);
		Collections.sort(beacons, new AccuracyComparator(false));
		assertEquals(Arrays.asList(unknown, far, near), beacons);
	}

	private static BCBeacon beacon(double accuracy) {
		BCBeacon beacon = new BCBeacon();
		beacon.setAccuracy(accuracy);
		return beacon;
	}
}
