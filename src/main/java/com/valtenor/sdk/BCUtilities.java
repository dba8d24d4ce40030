package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * List filters and sorts built on the predicates and comparators, and the cache expiry check.
 */
final class BCUtilities {

    static List<BCBeacon> filterBeaconsBySiteID(List<BCBeacon> beacons, String siteID) {
        return filter(beacons, new SiteIdPredicate(siteID));
    }

    static List<BCTeam> filterTeamsByOwner(List<BCTeam> teams, String ownerUserName) {
        return filter(teams, new TeamOwnerPredicate(ownerUserName));
    }

    @SuppressWarnings( "unchecked" )
    static List<BCTeam> sortTeams(List<BCTeam> teams, boolean ascending) {
        List<BCTeam> sorted = new ArrayList<BCTeam>(teams);
        Collections.sort(sorted, new TeamNameComparator(ascending));
        return sorted;
    }

    /**
     * True when nothing was cached yet, or the cache is older than the refresh interval in the
     * SDK settings.
     */
    static boolean hasCacheExpired(Date cachedAt) {
        return cachedAt == null ||
               new Date().getTime() - cachedAt.getTime() > SdkCore.SdkComponents.context.getSettings().getCacheRefreshInterval();
    }

    static boolean isNullOrEmpty(String value) {
        return BCAccountManagerUtils.isEmpty(value);
    }

    private static <T> List<T> filter(List<T> items, BCPredicate predicate) {
        List<T> result = new ArrayList<T>();
        for (T item : items) {
            if (predicate.apply(item)) {
                result.add(item);
            }
        }
        return result;
    }
}
