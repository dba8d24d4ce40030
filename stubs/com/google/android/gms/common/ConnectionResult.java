package com.google.android.gms.common;

/**
 * Stand-in for Play services' ConnectionResult: the stand-in GoogleApiClient always connects, so
 * none is ever made; BCLocationManager only names the type.
 */
public class ConnectionResult {
}
