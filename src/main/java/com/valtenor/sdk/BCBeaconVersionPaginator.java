/*
 * The constructor accepts a beacon identifier but keeps no reference to it.
 */
package com.valtenor.sdk;

/**
 * Pages through a beacon's versions, for BCBeaconApi, which nothing in the app runs: it compiles,
 * and pages nothing.
 */
public class BCBeaconVersionPaginator {

    public BCBeaconVersionPaginator(String identifier) {
    }
}
