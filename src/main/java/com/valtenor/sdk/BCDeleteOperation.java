/*
 * Holds request data in a Bundle; start ignores its listener and execute changes no operation
 * state.
 */
package com.valtenor.sdk;

import android.os.Bundle;

/**
 * A DELETE for BCPersonApi's deleteTeam, which nothing in the app runs: it compiles, and does
 * nothing.
 */
final class BCDeleteOperation extends BCOperation {

    Bundle bundle;

    public void start(OperationListener listener) {
    }

    @Override
    void execute() {
    }
}
