package com.valtenor.sdk;

import android.os.Bundle;

/**
 * Tool-made name used by BCAppApi: the operation listener it hands to its requests. Each
 * OperationListener call goes to the a method with the same arguments.
 */
abstract class ay implements OperationListener
{
	public abstract void a(BCOperation operation, Bundle result);

	public abstract void a(Bundle result);

	public abstract void a(BCOperation operation, BCError error);

	@Override
	public final void notifyResult(BCOperation operation, Bundle bundle)
	{
		a(operation, bundle);
	}

	@Override
	public final void notifyComplete(Bundle bundle)
	{
		a(bundle);
	}

	@Override
	public final void notifyFailure(BCOperation operation, BCError error)
	{
		a(operation, error);
	}
}
