package com.valtenor.sdk;

import org.json.JSONObject;

/**
 * Tool-made name used by BCAppApi only, which nothing in the app runs: it compiles, and does
 * nothing.
 */
final class ac extends BCOperation {

    JSONObject c;

    void a(BCOperationType type) {
    }

    void a(String identifier) {
    }

    void a(OperationListener listener) {
    }

    @Override
    void execute() {
    }
}
