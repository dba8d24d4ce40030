package com.valtenor.sdk;

/**
 * Holds the state of one site's activity.
 */
public class BCSiteActivityMonitor {

    private BCSite.BCSiteState siteState;

    public BCSite.BCSiteState getSiteState() {
        return siteState;
    }
}
