package com.valtenor.sdk;

/**
 * Insights of one site. Nothing in this build loads them.
 */
public class BCSiteInsights {
}
