/*
 * Declares what an implementer is told: updated micro-locations, entering and leaving a site,
 * changes to nearby sites, and beacons ranged within one site.
 */
package com.valtenor.sdk;

import java.util.List;

public interface BCMicroLocationManagerCallback {
    public abstract void onDidUpdateMicroLocation(List<BCMicroLocation> microLocations);

    public abstract void onDidEnterSite(BCSite enteredSite);

    public abstract void onDidExitSite(BCSite exitedSite);

    public abstract void onDidUpdateNearbySites(List<BCSite> nearbySites);

    public abstract void onDidRangeBeaconsForSiteID(BCSite nearbySite, List<BCBeacon> nearbyBeaconsWithinSite);
}
