package com.valtenor.sdk;

/**
 * A micro-location update. Nothing in this build reports one.
 */
public class BCMicroLocation {
}
