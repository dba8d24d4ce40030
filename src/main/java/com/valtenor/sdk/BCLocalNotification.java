/*
 * Both getters return null, so a notification names no site and no time to fire after.
 */
package com.valtenor.sdk;

import java.util.Date;

/**
 * A local notification, for LocalNotificationPredicate, which nothing in the app runs: it
 * compiles, and holds nothing.
 */
public class BCLocalNotification {

    public BCSite getFireInSite() {
        return null;
    }

    public Date getFireAfter() {
        return null;
    }
}
