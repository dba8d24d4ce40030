package com.valtenor.sdk;

import java.util.Date;

/**
 * A local notification that may be limited to one site and to times after a given date. Either
 * field may be null, meaning no limit.
 */
public class BCLocalNotification {

    private BCSite fireInSite;
    private Date fireAfter;

    public BCSite getFireInSite() {
        return fireInSite;
    }

    public Date getFireAfter() {
        return fireAfter;
    }
}
