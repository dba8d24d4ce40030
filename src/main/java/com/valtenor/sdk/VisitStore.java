/*
 * A non-final class with a public save method, so a subclass can keep visits.
 */
package com.valtenor.sdk;

/**
 * Where beacon visits are kept, for visit tracking, which nothing in the app runs: it compiles,
 * and keeps nothing.
 */
class VisitStore {

    public void save(BCBeaconVisit visit) {
    }
}
