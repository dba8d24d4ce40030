package com.valtenor.sdk;

import org.json.JSONObject;

/**
 * A PUT for the management APIs (BCBeaconApi, BCCategoryApi), which nothing in the app runs: it
 * compiles, and does nothing.
 */
final class BCBeaconUpdateRequest extends BCOperation {

    JSONObject body;

    public void execute(OperationListener listener) {
    }

    @Override
    void execute() {
    }
}
