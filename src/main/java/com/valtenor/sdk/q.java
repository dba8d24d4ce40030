package com.valtenor.sdk;

import java.util.Map;

/**
 * Tool-made name used by BCAppApi: a GET of the beacon API resource named by the identifier, with
 * the query parameters in field b. a(BCOperationType) sets the type, a(String) the identifier.
 */
final class q extends BCOperation {

    Map<String, String> b;

    private OperationListener listener;

    final void a(BCOperationType type) {
        setType(type);
    }

    final void a(String identifier) {
        setIdentifier(identifier);
    }

    /**
     * Queues the request on the SDK's operation thread; the listener hears from that thread.
     */
    final void a(ay listener) {
        this.listener = listener;
        SdkCore.SdkComponents.context.submit(this);
    }

    @Override
    final void execute() {
        setState(BCOperationState.BC_OPERATION_EXECUTING_STATE);
        HttpRequest request = SdkCore.SdkComponents.context.createRequest(getIdentifier(), b);
        request.get();
        setState(BCOperationState.BC_OPERATION_FINISHED_STATE);
        BCGetOperation.deliver(this, listener, request, null);
    }
}
