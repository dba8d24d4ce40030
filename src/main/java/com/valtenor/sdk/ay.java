package com.valtenor.sdk;

import android.os.Bundle;

/**
 * Tool-made name used by BCAppApi only: the listener it hands to its requests, which nothing in the
 * app runs.
 */
abstract class ay
{
	abstract void a(BCOperation operation, Bundle result);

	abstract void a(Bundle result);

	abstract void a(BCOperation operation, BCError error);
}
