package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Api: a name for a service given to GoogleApiClient.Builder.addApi.
 */
public final class Api {
}
