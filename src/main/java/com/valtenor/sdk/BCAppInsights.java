package com.valtenor.sdk;

/**
 * Insights of one app, for the management APIs, which nothing in the app runs (see BCInsights).
 */
public class BCAppInsights extends BCInsights {
}
