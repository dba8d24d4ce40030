/*
 * Static helpers that the API classes share. The beacon filter tests each beacon against one
 * SiteIdPredicate and collects the ones that match.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * List filters built on the predicates. The team helpers and the cache expiry check are
 * BCPersonApi's, which nothing in the app runs: they compile, and do nothing.
 */
final class BCUtilities {

    /**
     * Always returns a new list, so the caller's list is never changed, and matching beacons keep
     * their input order. One predicate is built before the loop and reused for every beacon. An
     * empty input gives an empty list, and a null input throws a NullPointerException when the
     * loop starts.
     */
    static List<BCBeacon> filterBeaconsBySiteID(List<BCBeacon> beacons, String siteID) {
        List<BCBeacon> result = new ArrayList<BCBeacon>();
        BCPredicate predicate = new SiteIdPredicate(siteID);
        for (BCBeacon beacon : beacons) {
            if (predicate.apply(beacon)) {
                result.add(beacon);
            }
        }
        return result;
    }

    static List<BCTeam> filterTeamsByOwner(List<BCTeam> teams, String ownerUserName) {
        return null;
    }

    static List<BCTeam> sortTeams(List<BCTeam> teams, boolean ascending) {
        return null;
    }

    static boolean hasCacheExpired(Date cachedAt) {
        return true;
    }
}
