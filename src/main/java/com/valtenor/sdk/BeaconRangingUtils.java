/*
 * Static helpers with no state: a distance estimate worked out from signal strength, and list
 * ordering that never changes its input.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Accuracy and ordering helpers for ranged beacons, used by BeaconRanger, and the site ordering
 * used by BCAppApi.
 */
final class BeaconRangingUtils {

    /**
     * Indoor-positioning estimate of the distance in metres from the RSSI and the beacon's
     * measured power at 1 m. -1 when either is unknown (RSSI 0 or no power).
     */
    static double calculateAccuracy(int rssi, Integer power) {
        if (rssi == 0 || power == null || power == 0) {
            return -1.0D;
        }
        // Both readings are negative dBm values, so the ratio is positive, and a ratio below 1
        // means the beacon is heard louder than it is at 1 m. For example, rssi -30 and power -60
        // give a ratio of 0.5, and 0.5^10 is about 0.001 m. A ratio of exactly 1 takes the curve
        // below and gives about 1.01 m.
        double ratio = rssi * 1.0D / power;
        if (ratio < 1.0D) {
            return Math.pow(ratio, 10);
        }
        return 0.89976D * Math.pow(ratio, 7.7095D) + 0.111D;
    }

    /**
     * A sorted copy, by accuracy; unknown accuracies go last when ascending.
     */
    @SuppressWarnings( "unchecked" )
    static List<BCBeacon> sortBeacons(List<BCBeacon> beacons, boolean ascending) {
        // The list is copied before sorting, so the caller's order is kept. Collections.sort is
        // stable, so beacons with equal accuracy stay in their input order.
        List<BCBeacon> sorted = new ArrayList<BCBeacon>(beacons);
        Collections.sort(sorted, new AccuracyComparator(ascending));
        return sorted;
    }

    /**
     * BCAppApi's, which nothing in the app runs: it gives the sites as they are.
     */
    static List<BCSite> sortSites(List<BCSite> sites, boolean ascending) {
        return sites;
    }
}
