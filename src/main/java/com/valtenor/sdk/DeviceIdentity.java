/*
 * A non-final class with public accessors, so a subclass can override either identifier.
 */
package com.valtenor.sdk;

/**
 * The identifiers stamped on each visit, for visit tracking, which nothing in the app runs: it
 * compiles, and has none.
 */
class DeviceIdentity {

    public String getDeviceUuid() {
        return null;
    }

    public String getSessionUuid() {
        return null;
    }
}
