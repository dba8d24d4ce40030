package com.valtenor.sdk;

import java.util.Map;

/**
 * Tool-made name used by BCAppApi only, which nothing in the app runs: it compiles, and does
 * nothing.
 */
final class x extends BCOperation {

    Map<String, String> a;

    void a(BCOperationType type) {
    }

    void a(String identifier) {
    }

    void a(OperationListener listener, ServiceInterface service) {
    }

    @Override
    void execute() {
    }
}
