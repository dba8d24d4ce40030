/*
 * A per-visit record that BeaconRanger fills. The beacon map is a plain HashMap, so using it from
 * more than one thread needs outside locking.
 */
package com.valtenor.sdk;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One stay in a site, as BeaconRanger keeps it: the site, the site left before it, when it began
 * (when it ended, once left), and the RSSI of each beacon heard in it, keyed by beacon ID.
 */
final class SiteVisit {

    final String siteId;
    final String previousSiteId;
    Date timestamp;
    final Map<String, RangedBeacon> beacons = new HashMap<String, RangedBeacon>();

    SiteVisit(String siteId, String previousSiteId, Date timestamp) {
        this.siteId = siteId;
        this.previousSiteId = previousSiteId;
        this.timestamp = timestamp;
    }

    /**
     * Takes over the beacons of an earlier visit that this one has not heard. They come in as not
     * heard now (rssi 0), with their last reading kept in lastRssi.
     */
    void merge(SiteVisit other) {
        // Example: this visit has A at -70, and the other has A at -60 and B at -80. Afterwards A
        // stays at -70, and B is added with rssi 0 and lastRssi -80. The other visit is only read,
        // never changed.
        for (Map.Entry<String, RangedBeacon> entry : other.beacons.entrySet()) {
            if (!beacons.containsKey(entry.getKey())) {
                RangedBeacon rangedBeacon = new RangedBeacon();
                rangedBeacon.lastRssi = entry.getValue().rssi;
                beacons.put(entry.getKey(), rangedBeacon);
            }
        }
    }
}
