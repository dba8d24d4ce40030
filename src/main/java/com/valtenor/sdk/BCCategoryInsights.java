package com.valtenor.sdk;

/**
 * Insights of one category, for the management APIs, which nothing in the app runs (see BCInsights).
 */
public class BCCategoryInsights extends BCInsights {
}
