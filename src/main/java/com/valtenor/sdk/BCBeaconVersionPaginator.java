package com.valtenor.sdk;

/**
 * Pages through a beacon's versions under the given request path (beacons/<id>/versions).
 */
public class BCBeaconVersionPaginator {

    private final String identifier;

    public BCBeaconVersionPaginator(String identifier) {
        this.identifier = identifier;
    }
}
