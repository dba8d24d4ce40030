/*
 * Runs a GET with caller-supplied query parameters on the SDK's queue and reports through
 * BCGetOperation.deliver, so the Bundle key follows the operation type the caller set. execute
 * never reads siteID.
 */
package com.valtenor.sdk;

import java.util.Map;

/**
 * A GET of the beacon API resource named by the identifier, with parameters as its query. The
 * reply is read as BCGetOperation reads it.
 */
final class BCOperationRequest extends BCOperation {

    String siteID;
    Map<String, String> parameters;

    private OperationListener listener;

    /**
     * Queues the request on the SDK's operation thread; the listener hears from that thread.
     */
    public final void start(OperationListener listener) {
        this.listener = listener;
        SdkCore.SdkComponents.context.submit(this);
    }

    @Override
    final void execute() {
        setState(BCOperationState.BC_OPERATION_EXECUTING_STATE);
        HttpRequest request = SdkCore.SdkComponents.context.createRequest(getIdentifier(), parameters);
        request.get();
        setState(BCOperationState.BC_OPERATION_FINISHED_STATE);
        // The operation is marked finished before delivery, as in the other operations.
        BCGetOperation.deliver(this, listener, request);
    }
}
