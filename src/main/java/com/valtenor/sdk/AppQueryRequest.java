/*
 * Holds the query parameters of one request; start and execute have empty bodies, so a listener
 * given to start is never called.
 */
package com.valtenor.sdk;

import java.util.Map;

/**
 * The app token and app insights request of BCAppApi, with query parameters. Nothing in the app
 * runs it: it compiles, and does nothing.
 */
final class AppQueryRequest extends BCOperation {

    Map<String, String> parameters;

    void start(OperationListener listener) {
    }

    @Override
    void execute() {
    }
}
