package com.valtenor.sdk;

/**
 * Another form of component access (see SdkCore): the parts that visit tracking uses. The beacon
 * manager is the one of SdkCore.SdkComponents.context.
 */
final class SdkComponents {

    static final class Holder {
        static final SdkComponents INSTANCE = new SdkComponents();
    }

    private final DeviceIdentity deviceIdentity = new DeviceIdentity();
    private final VisitStore visitStore = new VisitStore();
    private final LocationMonitor locationProvider = new LocationMonitor();
    private final VisitUploader visitUploader = new VisitUploader();

    DeviceIdentity getDeviceIdentity() {
        return deviceIdentity;
    }

    VisitStore getVisitStore() {
        return visitStore;
    }

    LocationMonitor getLocationProvider() {
        return locationProvider;
    }

    VisitUploader getVisitUploader() {
        return visitUploader;
    }

    BCBeaconManager getBeaconManager() {
        return SdkCore.SdkComponents.context.getBeaconManager();
    }
}
