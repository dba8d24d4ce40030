package com.valtenor.sdk;

import org.json.JSONObject;

/**
 * A PUT to the beacon API resource named by the identifier. Callers fill body or data; body is
 * sent when set, otherwise data.
 */
final class BCBeaconUpdateRequest extends BCOperation {

    JSONObject body;
    JSONObject data;

    private OperationListener listener;

    /**
     * Queues the request on the SDK's operation thread; the listener hears from that thread.
     */
    public final void execute(OperationListener listener) {
        this.listener = listener;
        SdkCore.SdkComponents.context.submit(this);
    }

    /**
     * Another form of execute: callers set the listener as the last step of a request.
     */
    public final void setListener(OperationListener listener) {
        execute(listener);
    }

    @Override
    final void execute() {
        setState(BCOperationState.BC_OPERATION_EXECUTING_STATE);
        HttpRequest request = SdkCore.SdkComponents.context.createRequest(getIdentifier(), null);
        request.put(body != null ? body : data);
        setState(BCOperationState.BC_OPERATION_FINISHED_STATE);
        BCGetOperation.deliver(this, listener, request, null);
    }
}
