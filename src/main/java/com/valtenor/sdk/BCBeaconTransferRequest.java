/*
 * Holds a JSON body in a package-visible field; start ignores its listener and service, and
 * execute changes no operation state.
 */
package com.valtenor.sdk;

import org.json.JSONObject;

/**
 * A POST for the management APIs (BCBeaconApi, BCPersonApi), which nothing in the app runs: it
 * compiles, and does nothing.
 */
final class BCBeaconTransferRequest extends BCOperation {

    JSONObject body;

    public void start(OperationListener listener, ServiceInterface service) {
    }

    @Override
    void execute() {
    }
}
