/*
 * Subclass of BCPersonApi whose only own member, getUserName, always returns null.
 */
package com.valtenor.sdk;

/**
 * A user of the beacon API (see BCPersonApi), for the management APIs, which nothing in the app
 * runs: it compiles, and holds nothing.
 */
public class BCPerson extends BCPersonApi {

    public String getUserName() {
        return null;
    }
}
