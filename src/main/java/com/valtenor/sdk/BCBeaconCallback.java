/*
 * One listener for every BCBeaconApi request: each kind of success has its own method, and every
 * failure arrives at onDidFailWithError.
 */
package com.valtenor.sdk;

/**
 * Results of BCBeaconApi requests.
 */
public interface BCBeaconCallback {
    void onDidUpdateBeacon();
    void onDidLoadBeaconInsights(BCBeaconInsights beaconInsights);
    void onDidGetBeaconVersion(BCBeaconVersion version);
    void onDidGetLatestBeaconVersion(BCBeaconVersion version);
    void onDidConfirmBeaconVersion();
    void onDidRefreshBeacon();
    void onDidGetLatestBeacon(BCBeacon latestBeacon);
    void onDidFailWithError(BCError error);
}
