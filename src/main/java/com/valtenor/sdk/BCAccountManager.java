/*
 * getLoggedInPerson always returns null, so callers never get a person.
 */
package com.valtenor.sdk;

/**
 * The signed-in account, for BCBeaconApi's switchToTeam, which nothing in the app runs: it
 * compiles, and has no person.
 */
public class BCAccountManager {

    public BCPerson getLoggedInPerson() {
        return null;
    }
}
