package com.valtenor.sdk;

import java.util.UUID;

/**
 * The identifiers stamped on each visit. Both are made when this object is created, so they last
 * as long as the process.
 */
class DeviceIdentity {

    private final String deviceUuid = UUID.randomUUID().toString();
    private final String sessionUuid = UUID.randomUUID().toString();

    public String getDeviceUuid() {
        return deviceUuid;
    }

    public String getSessionUuid() {
        return sessionUuid;
    }
}
