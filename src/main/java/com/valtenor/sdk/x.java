package com.valtenor.sdk;

import java.util.Map;

/**
 * Tool-made name used by BCAppApi: a GET of the beacon API resource named by the identifier, with
 * the query parameters in field a. a(BCOperationType) sets the type, a(String) the identifier.
 */
final class x extends BCOperation {

    Map<String, String> a;

    private OperationListener listener;

    final void a(BCOperationType type) {
        setType(type);
    }

    final void a(String identifier) {
        setIdentifier(identifier);
    }

    /**
     * Hands the request to the service's queue, or to the SDK's own when there is no service.
     */
    final void a(ay listener, ServiceInterface service) {
        this.listener = listener;
        if (service != null) {
            service.submitOperation(this);
        } else {
            SdkCore.SdkComponents.context.submit(this);
        }
    }

    @Override
    final void execute() {
        setState(BCOperationState.BC_OPERATION_EXECUTING_STATE);
        HttpRequest request = SdkCore.SdkComponents.context.createRequest(getIdentifier(), a);
        request.get();
        setState(BCOperationState.BC_OPERATION_FINISHED_STATE);
        BCGetOperation.deliver(this, listener, request, null);
    }
}
