/*
 * A contract for a service that builds request bundles and request codes per operation type and
 * accepts operations for submission.
 */
package com.valtenor.sdk;

import android.os.Bundle;

interface ServiceInterface
{
	Bundle createRequestBundle(int requestCode, BCOperation.BCOperationType operationType);
	int getRequestCode(BCOperation.BCOperationType operationType);
	void submitOperation(BCOperation operation);
}
