package com.valtenor.sdk;

import org.json.JSONObject;

/**
 * A POST of body to the beacon API resource named by the identifier.
 */
final class BCBeaconTransferRequest extends BCOperation {

    JSONObject body;

    private OperationListener listener;

    /**
     * Hands the request to the service's queue, or to the SDK's own when there is no service.
     */
    public final void start(OperationListener listener, ServiceInterface service) {
        this.listener = listener;
        if (service != null) {
            service.submitOperation(this);
        } else {
            SdkCore.SdkComponents.context.submit(this);
        }
    }

    /**
     * Another form of start.
     */
    public final void execute(OperationListener listener, ServiceInterface service) {
        start(listener, service);
    }

    @Override
    final void execute() {
        setState(BCOperationState.BC_OPERATION_EXECUTING_STATE);
        HttpRequest request = SdkCore.SdkComponents.context.createRequest(getIdentifier(), null);
        request.post(body);
        setState(BCOperationState.BC_OPERATION_FINISHED_STATE);
        BCGetOperation.deliver(this, listener, request, null);
    }
}
