package com.valtenor.sdk;

/**
 * Insights of one beacon, for the management APIs, which nothing in the app runs (see BCInsights).
 */
public class BCBeaconInsights extends BCInsights {
}
