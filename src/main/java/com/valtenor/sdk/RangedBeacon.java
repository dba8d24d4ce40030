/*
 * A mutable pair of readings, both 0 until set, kept for each beacon by SiteVisit.
 */
package com.valtenor.sdk;

/**
 * The RSSI of one beacon within a site visit. A negative rssi is a live reading; 0 means the
 * beacon is not heard now. lastRssi keeps the reading before.
 */
final class RangedBeacon {

    int rssi;
    int lastRssi;
}
