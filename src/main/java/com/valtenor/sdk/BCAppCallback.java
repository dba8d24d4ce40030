/*
 * One listener for every BCAppApi request: each kind of success has its own method, and every
 * failure arrives at onDidFailWithError.
 */
package com.valtenor.sdk;

import java.util.List;

/**
 * Results of BCAppApi requests.
 */
public interface BCAppCallback {
    void onDidUpdateApp();
    void onDidGetAppToken(String appToken);
    void onDidLoadBeacons(List<BCBeacon> beacons);
    void onDidLoadSites(List<BCSite> sites);
    void onDidLoadAppInsights(BCAppInsights appInsights);
    void onDidFailWithError(BCError error);
}
