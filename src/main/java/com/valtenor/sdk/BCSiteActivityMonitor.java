/*
 * getSiteState always returns null; BCSiteState has no constants to return in any case.
 */
package com.valtenor.sdk;

/**
 * A site's activity, for SiteStatePredicate, which nothing in the app runs: it compiles, and holds
 * nothing.
 */
public class BCSiteActivityMonitor {

    public BCSite.BCSiteState getSiteState() {
        return null;
    }
}
