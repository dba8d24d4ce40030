/*
 * One method per team result: updates, apps, teammates, sites, beacon regions, categories,
 * beacons, invites, alerts and insights. Loads pass a List or an object and deletes pass nothing,
 * and onDidFailWithError reports failures. Implementations must define every method, even those a
 * caller never triggers.
 */
package com.valtenor.sdk;

import java.util.List;

/**
 * Results of team requests.
 */
public interface BCTeamCallback {
    void onDidUpdateTeam();
    void onDidLoadApps(List<BCApp> apps);
    void onDidCreateApp(BCApp app);
    void onDidDeleteApp();
    void onDidLoadTeammates(List<BCPerson> teammates);
    void onDidLoadSites(List<BCSite> sites);
    void onDidCreateSite(BCSite site);
    void onDidDeleteSite();
    void onDidLoadBeaconRegions(List<BCBeaconRegion> beaconRegions);
    void onDidLoadCategories(List<BCCategory> categories);
    void onDidCreateCategory(BCCategory category);
    void onDidCreateCategories(List<BCCategory> categories);
    void onDidDeleteCategory();
    void onDidLoadBeacons(List<BCBeacon> beacons);
    void onDidLoadTeamInvites(List<BCTeamInvite> teamInvites);
    void onDidSendTeamInvite(BCTeamInvite teamInvite);
    void onDidLoadAlerts(List<BCAlert> alerts);
    void onDidLoadTeamInsights(BCTeamInsights teamInsights);
    void onDidFailWithError(BCError error);
}
