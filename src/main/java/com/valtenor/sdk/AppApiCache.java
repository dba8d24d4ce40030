/*
 * Declares the cache calls that BCAppApi makes, reached through a holder whose two getters return
 * null, so a caller must check what they return before using it. Every read gives null, and both
 * expiry checks always report the data expired.
 */
package com.valtenor.sdk;

import java.util.Date;
import java.util.List;

/**
 * The beacon cache and the site cache of BCAppApi, which reaches them through Holder.INSTANCE.
 * Nothing in the app runs them: they compile, and do nothing.
 */
final class AppApiCache {

    static final class Holder {

        /**
         * One holder for the whole process, made when the class loads.
         */
        static final Holder INSTANCE = new Holder();

        AppApiCache getBeaconCache() {
            return null;
        }

        AppApiCache getSiteCache() {
            return null;
        }
    }

    void updateBeacons(List<BCBeacon> beacons, String siteID, boolean complete) {
    }

    void updateSites(List<BCSite> sites, boolean complete) {
    }

    Date getCachedAt() {
        return null;
    }

    Date getLastModifiedAt() {
        return null;
    }

    List<BCSite> getAllSites() {
        return null;
    }

    boolean hasSitesExpired() {
        return true;
    }

    List<BCBeacon> getAllBeacons() {
        return null;
    }

    boolean hasBeaconsExpired() {
        return true;
    }
}
