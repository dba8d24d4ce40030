/*
 * A callback interface through which an operation's completion bundle, its failure with an error,
 * or a result bundle for it is delivered.
 */
package com.valtenor.sdk;

import android.os.Bundle;

interface OperationListener
{
	void notifyComplete(Bundle bundle);
	void notifyFailure(BCOperation operation, BCError error);
	void notifyResult(BCOperation operation, Bundle bundle);
}
