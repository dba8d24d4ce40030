/*
 * A listener for ranging results, which gets all the ranged beacons as one list on each call.
 */
package com.valtenor.sdk;

import java.util.List;

/**
 * Receives the beacons ranged in the current site, once a second.
 */
interface BeaconManagerListener {
    void onBeaconsRanged(List<BCBeacon> beacons);
}
