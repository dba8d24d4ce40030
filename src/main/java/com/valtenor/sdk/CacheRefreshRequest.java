/*
 * An operation whose query parameters sit in a field that the caller sets directly before start.
 */
package com.valtenor.sdk;

import java.util.Map;

/**
 * The beacons and sites request of BCAppApi, which refreshes its caches, with query parameters.
 * Nothing in the app runs it: it compiles, and does nothing.
 */
final class CacheRefreshRequest extends BCOperation {

    Map<String, String> parameters;

    void start(OperationListener listener, ServiceInterface service) {
    }

    @Override
    void execute() {
    }
}
