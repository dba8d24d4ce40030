package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory caches of the beacons and sites loaded from the beacon API. Entries stored here count
 * as synced with the server.
 */
final class CacheManager {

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

        private final Map<String, BCBeacon> beaconsById = new ConcurrentHashMap<String, BCBeacon>();
        private volatile Date cachedAt;

        /**
         * Stores the beacons, replacing those with the same ID. With a site ID, cached beacons of
         * that site missing from the list are dropped. complete marks the list as all the app's
         * beacons, which restarts the expiry time.
         */
        void updateBeacons(List<BCBeacon> beacons, String siteID, boolean complete) {
            if (siteID != null) {
                for (BCBeacon cached : BCUtilities.filterBeaconsBySiteID(getAllBeacons(), siteID)) {
                    beaconsById.remove(cached.getBeaconID());
                }
            }
            for (BCBeacon beacon : beacons) {
                if (beacon != null && beacon.getBeaconID() != null) {
                    beacon.setSynced(true);
                    beaconsById.put(beacon.getBeaconID(), beacon);
                }
            }
            if (complete) {
                cachedAt = new Date();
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
            for (BCBeacon beacon : beaconsById.values()) {
                if (iBeaconKey != null && iBeaconKey.equals(beacon.getIBeaconKey())) {
                    return beacon;
                }
            }
            return null;
        }

        BCBeacon getBeaconWithBluetoothAddress(String bluetoothAddress) {
            for (BCBeacon beacon : beaconsById.values()) {
                if (bluetoothAddress != null && bluetoothAddress.equalsIgnoreCase(beacon.getBluetoothAddress())) {
                    return beacon;
                }
            }
            return null;
        }

        List<BCBeacon> getAllBeacons() {
            return new ArrayList<BCBeacon>(beaconsById.values());
        }

        boolean isExpired() {
            return BCUtilities.hasCacheExpired(cachedAt);
        }

        void clear() {
            beaconsById.clear();
            cachedAt = null;
        }
    }

    static final class SiteCache {

        private final Map<String, BCSite> sitesById = new ConcurrentHashMap<String, BCSite>();
        private volatile Date cachedAt;

        /**
         * Stores the sites, replacing those with the same ID. complete marks the list as all the
         * app's sites, which restarts the expiry time.
         */
        void updateSites(List<BCSite> sites, boolean complete) {
            for (BCSite site : sites) {
                if (site != null && site.getSiteID() != null) {
                    site.setSynced(true);
                    sitesById.put(site.getSiteID(), site);
                }
            }
            if (complete) {
                cachedAt = new Date();
            }
        }

        BCSite getSiteWithSiteID(String siteID) {
            return siteID != null ? sitesById.get(siteID) : null;
        }

        List<BCSite> getAllSites() {
            return new ArrayList<BCSite>(sitesById.values());
        }

        boolean isExpired() {
            return BCUtilities.hasCacheExpired(cachedAt);
        }
    }
}
