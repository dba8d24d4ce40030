/*
 * Holds the JSON body of one request; start and execute have empty bodies, so a listener given to
 * start is never called.
 */
package com.valtenor.sdk;

import org.json.JSONObject;

/**
 * The request of BCAppApi's updateApp, with the app as its JSON body. Nothing in the app runs it:
 * it compiles, and does nothing.
 */
final class AppUpdateRequest extends BCOperation {

    JSONObject body;

    void start(OperationListener listener) {
    }

    @Override
    void execute() {
    }
}
