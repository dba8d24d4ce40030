package com.valtenor.sdk;

import java.util.Date;
import java.util.List;

/**
 * Tool-made name used by BCAppApi, which reaches u.a.a through a null cast, so a is static. It
 * leads to the caches of SdkCore.SdkComponents.context: a() to the beacons, b() to the sites.
 */
final class u {

    static final class a {

        static final a a = new a();

        private final Beacons beacons = new Beacons();
        private final Sites sites = new Sites();

        Beacons a() {
            return beacons;
        }

        Sites b() {
            return sites;
        }
    }

    /**
     * a(list, siteID, complete) stores beacons; a() is when a complete list was last stored here,
     * and b() gives the same time as the one to ask for changes after; j() lists the cached
     * beacons and k() tells whether the cache has expired.
     */
    static final class Beacons {

        private volatile Date storedAt;

        void a(List<BCBeacon> beacons, String siteID, boolean complete) {
            CacheManager.Holder.INSTANCE.getBeaconCache().updateBeacons(beacons, siteID, complete);
            if (complete) {
                storedAt = new Date();
            }
        }

        Date a() {
            return storedAt;
        }

        Date b() {
            return storedAt;
        }

        List<BCBeacon> j() {
            return CacheManager.Holder.INSTANCE.getBeaconCache().getAllBeacons();
        }

        boolean k() {
            return CacheManager.Holder.INSTANCE.getBeaconCache().isExpired();
        }
    }

    /**
     * The same for sites: a(list, complete) stores, a() and b() the time, c() lists, d() tells
     * expiry.
     */
    static final class Sites {

        private volatile Date storedAt;

        void a(List<BCSite> sites, boolean complete) {
            CacheManager.Holder.INSTANCE.getSiteCache().updateSites(sites, complete);
            if (complete) {
                storedAt = new Date();
            }
        }

        Date a() {
            return storedAt;
        }

        Date b() {
            return storedAt;
        }

        List<BCSite> c() {
            return CacheManager.Holder.INSTANCE.getSiteCache().getAllSites();
        }

        boolean d() {
            return CacheManager.Holder.INSTANCE.getSiteCache().isExpired();
        }
    }
}
