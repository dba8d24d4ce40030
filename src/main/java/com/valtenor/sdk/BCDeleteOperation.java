package com.valtenor.sdk;

import android.os.Bundle;

/**
 * A DELETE of the beacon API resource named by the identifier. Success goes to notifyComplete
 * with bundle, to which the operation type is added under EXTRA_OPERATION_TYPE.
 */
final class BCDeleteOperation extends BCOperation {

    Bundle bundle;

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
        HttpRequest request = SdkCore.SdkComponents.context.createRequest(getIdentifier(), null);
        request.delete();
        setState(BCOperationState.BC_OPERATION_FINISHED_STATE);
        if (listener == null) {
            return;
        }
        if (!request.response.isSuccess()) {
            listener.notifyFailure(this, new BCError(request.response.code, request.response.message));
            return;
        }
        Bundle result = bundle != null ? bundle : new Bundle();
        result.putSerializable(ValteNorSDK.EXTRA_OPERATION_TYPE, getType());
        listener.notifyComplete(result);
    }
}
