/*
 * apply returns true on a match; an object of the wrong type fails the cast.
 */
package com.valtenor.sdk;

/**
 * A test on one object. Each predicate casts the object to the type it matches.
 */
interface BCPredicate
{
	boolean apply(Object object);
}
