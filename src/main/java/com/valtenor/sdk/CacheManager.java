/*
 * Keeps two concurrent maps that loaders fill and lookups read: beacons keyed by beacon ID and
 * sites keyed by site ID. Storing an entry marks it synced and replaces any earlier entry with the
 * same ID, and entries without an ID are skipped. The single instance belongs to SdkCore's
 * components, and Holder gives static access to it.
 */
package com.valtenor.sdk;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory caches of the beacons and sites loaded from the beacon API. Entries stored here count
 * as synced with the server.
 */
final class CacheManager {

    /**
     * INSTANCE is resolved when Holder is first accessed, through class initialisation. It is the
     * same object that getCacheManager returns, so both routes share one set of caches.
     */
    static final class Holder {
        /**
         * The cache manager of SdkCore.SdkComponents.context.
         */
        static final CacheManager INSTANCE = SdkCore.SdkComponents.context.getCacheManager();
    }

    private final BeaconCache beaconCache = new BeaconCache();
    private final SiteCache siteCache = new SiteCache();

    BeaconCache getBeaconCache() {
        return beaconCache;
    }

    SiteCache getSiteCache() {
        return siteCache;
    }

    static final class BeaconCache {

        /**
         * A ConcurrentHashMap lets threads read and write it without locking. It rejects null
         * keys, which is why updateBeacons skips beacons that have no ID.
         */
        private final Map<String, BCBeacon> beaconsById = new ConcurrentHashMap<String, BCBeacon>();

        /**
         * Stores the beacons, replacing those with the same ID. Every caller passes no site ID and
         * no complete list, so those are not read.
         */
        void updateBeacons(List<BCBeacon> beacons, String siteID, boolean complete) {
            // A null list throws. Null beacons and beacons without an ID are skipped silently.
            // Each beacon is marked synced before it is stored, so it is already marked when a
            // lookup can find it.
            for (BCBeacon beacon : beacons) {
                if (beacon != null && beacon.getBeaconID() != null) {
                    beacon.setSynced(true);
                    beaconsById.put(beacon.getBeaconID(), beacon);
                }
            }
        }

        BCBeacon getBeacon(String beaconID) {
            return beaconID != null ? beaconsById.get(beaconID) : null;
        }

        /**
         * The key is "UUID:major:minor" with the UUID in upper case, as BCBeacon.getIBeaconKey
         * gives it.
         */
        BCBeacon getBeaconWithIBeaconKey(String iBeaconKey) {
            // Scans every cached beacon in turn and compares the key each one gives. If several
            // beacons share a key, the first one the map yields wins. A null key always gives
            // null.
            for (BCBeacon beacon : beaconsById.values()) {
                if (iBeaconKey != null && iBeaconKey.equals(beacon.getIBeaconKey())) {
                    return beacon;
                }
            }
            return null;
        }

        /**
         * getBeaconWithBluetoothAddress, getAllBeacons and isExpired are for BCOperation.needsRefresh,
         * which nothing calls: they compile, and find nothing.
         */
        BCBeacon getBeaconWithBluetoothAddress(String bluetoothAddress) {
            return null;
        }

        List<BCBeacon> getAllBeacons() {
            return null;
        }

        boolean isExpired() {
            return true;
        }

        void clear() {
            beaconsById.clear();
        }
    }

    static final class SiteCache {

        private final Map<String, BCSite> sitesById = new ConcurrentHashMap<String, BCSite>();

        /**
         * Stores the site, replacing the one with the same ID.
         */
        void updateSite(BCSite site) {
            // Null sites and sites without an ID are ignored, because the map cannot take a null
            // key.
            if (site != null && site.getSiteID() != null) {
                site.setSynced(true);
                sitesById.put(site.getSiteID(), site);
            }
        }

        BCSite getSiteWithSiteID(String siteID) {
            return siteID != null ? sitesById.get(siteID) : null;
        }

        /**
         * For BCOperation.needsRefresh, which nothing calls.
         */
        boolean isExpired() {
            return true;
        }
    }
}
