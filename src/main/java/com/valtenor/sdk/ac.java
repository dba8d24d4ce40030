package com.valtenor.sdk;

import org.json.JSONObject;

/**
 * Tool-made name used by BCAppApi: a PUT of field c to the beacon API resource named by the
 * identifier. a(BCOperationType) sets the type, a(String) the identifier.
 */
final class ac extends BCOperation {

    JSONObject c;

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
        HttpRequest request = SdkCore.SdkComponents.context.createRequest(getIdentifier(), null);
        request.put(c);
        setState(BCOperationState.BC_OPERATION_FINISHED_STATE);
        BCGetOperation.deliver(this, listener, request, null);
    }
}
