/*
 * BCSite.getCategories calls only onDidLoadCategories and onDidFailWithError, posted to the main
 * thread; implementations must still supply all six methods.
 */
package com.valtenor.sdk;

import java.util.List;

/**
 * Receives the results of a site's requests.
 */
public interface BCSiteCallback {
    public abstract void onDidSwitchToTeam(BCSite site);

    public abstract void onDidUpdateSite();

    public abstract void onDidFailWithError(BCError error);

    public abstract void onDidLoadCategories(List<BCCategory> categories);

    public abstract void onDidLoadBeacons(List<BCBeacon> beacons);

    public abstract void onDidLoadSiteInsights(BCSiteInsights siteInsights);
}
