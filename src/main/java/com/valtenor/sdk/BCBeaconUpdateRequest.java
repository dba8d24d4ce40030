/*
 * Sends the body as a PUT and reports the outcome through BCGetOperation.deliver, so the Bundle
 * key depends on the operation type. The caller sets type, identifier and body, then calls
 * execute(listener), which queues the request; the queue later runs the no-argument execute.
 */
package com.valtenor.sdk;

import org.json.JSONObject;

/**
 * A PUT of the body to the beacon API resource named by the identifier, for the management APIs
 * (BCBeaconApi, BCCategoryApi). The reply is read as BCGetOperation reads it.
 */
final class BCBeaconUpdateRequest extends BCOperation {

    JSONObject body;

    private OperationListener listener;

    /**
     * Queues the request on the SDK's operation thread; the listener hears from that thread.
     */
    public void execute(OperationListener listener) {
        this.listener = listener;
        SdkCore.SdkComponents.context.submit(this);
    }

    @Override
    void execute() {
        setState(BCOperationState.BC_OPERATION_EXECUTING_STATE);
        HttpRequest request = SdkCore.SdkComponents.context.createRequest(getIdentifier(), null);
        request.put(body);
        // The operation is marked finished before delivery, so the listener already sees it
        // finished; with a null listener, deliver returns without reading the reply.
        setState(BCOperationState.BC_OPERATION_FINISHED_STATE);
        BCGetOperation.deliver(this, listener, request);
    }
}
