/*
 * Holds the in-memory visits keyed by serial number and the per-serial missed-range counters that
 * BeaconRangeListener reads and updates on each ranging event. The constructor takes its
 * components from SdkCore, registers a service callback, adds the range listener to the beacon
 * manager and requests an upload from the start of last month. On service start, stored visits are
 * reloaded into the cache. Foreground changes update the flag that visits record as began or ended
 * in background. running starts false, so ranging events are ignored until setRunning(true).
 */
package com.valtenor.sdk;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Beacon Visit Tracker
 *
 * The BeaconVisitTracker class processes beacon ranging information to create/update the related BCBeaconVisit objects in memory and in the visit store.
 * Each BCBeaconVisit instance represents a period of time during which a beacon is in range with the users mobile device.
 * The VisitUploader is also prompted to upload this visit data in this class.
 */

class BeaconVisitTracker {
    private volatile Boolean running;
    final boolean getRunning() { synchronized (running) { return running; } }
    public final void setRunning(boolean value) { synchronized (running) { running = value; } }
    /**
     * Both maps are keyed by serial number. When a visit is lost for 40 s, the range listener
     * removes it from visitsByserial but only resets its counter to 0.
     */
    Map<String, Integer> missedRangeCounts;
    Map<String, BCBeaconVisit> visitsByserial;

    private VisitStore visitStore;
    LocationMonitor locationProvider;
    VisitUploader visitUploader;
    DeviceIdentity deviceIdentity;

    private volatile Boolean foreground;
    final boolean getForeground() { synchronized (foreground) { return foreground; } }
    private void setForeground(boolean value) { synchronized (foreground) { foreground = value; } }

    private BCBeaconManager beaconManager;
    private BeaconRangeListener rangeListener;
    private IValteNorSDKServiceCallback serviceCallback;
    BCMicroLocationManager.VisitListener locationListener;
    public final void setLocationListener(BCMicroLocationManager.VisitListener listener) { this.locationListener = listener; }

    public BeaconVisitTracker() {
        rangeListener = new BeaconRangeListener(this);
        serviceCallback = new IValteNorSDKServiceCallback()
        {
            public final void onDidStartService() {
                // Selects rows that are still open, or that have ended but were last ranged within
                // the past 40 s, oldest first, so a later row overwrites an earlier row with the
                // same serial in the cache. For example, now = 100000 ms gives a threshold of
                // 60000.
                String whereClause = "endedAt is null or (lastRangedAt > ? and endedAt is not null) order by lastRangedAt asc";
                long now = new Date().getTime();
                long d40sbefore = now - 40000L;

                List<BCBeaconVisit> visits = BCBeaconVisit.getStoredVisitsForSelection(whereClause, new String[] {Long.valueOf(d40sbefore).toString()});

                for (BCBeaconVisit v : visits) {
                    if (v.getSerialNumber() != null) {
                        // Rows that have an end date are flagged as currently visiting before they
                        // are cached. The range listener then treats them as open, updating them
                        // when ranged and counting misses when not.
                        if (v.getEndedAt() != null)
                            v.setIsCurrentlyVisiting(true);

                        visitsByserial.put(v.getSerialNumber(), v);
                    }
                }

                // Selects ended rows that have no lastRangedAt, or that ended after they were last
                // posted, and passes each one with a serial number to visitStore.save.
                String whereClause2 = "(endedAt is not null and lastRangedAt is null) or endedAt > lastPostedAt";

                List<BCBeaconVisit> visits2 = BCBeaconVisit.getStoredVisitsForSelection(whereClause2, null);

                for (BCBeaconVisit v : visits2) {
                    if (v.getSerialNumber() != null) {
                        visitStore.save(v);
                    }
                }
            }

            public final void onDidStopService() { }

            public final void onDidEnterBackground() {
                setForeground(false);
            }

            public final void onDidEnterForeground() {
                setForeground(true);
                // Each return to the foreground requests the same upload from the start of last
                // month that the constructor requests.
                visitUploader.upload(DateUtils.getLastMonthStart());
            }

            public final void onDidEnterASite() { }

            public final void onDidExitAllSites() { }


            public final void onScanStart(String scanID, long timestamp) { }

            public final void onScanStop(String scanID, long timestamp) { }

            public final void onScanResult(String scanResult) {

            }

            public final void onDidFailWithError(BCError error) { }
        };

        // State
        running = false;

        // Visit caching
        visitsByserial = new ConcurrentHashMap<String, BCBeaconVisit>();
        missedRangeCounts = new ConcurrentHashMap<String, Integer>();

        // Local objects
        deviceIdentity = SdkCore.SdkComponents.context.getDeviceIdentity();

        visitStore = SdkCore.SdkComponents.context.getVisitStore();

        // Upkeep
        locationProvider = SdkCore.SdkComponents.context.getLocationProvider();
        visitUploader = SdkCore.SdkComponents.context.getVisitUploader();

        foreground = true;

        // The class name is the key under which the callback is registered with the service.
        ValteNorSDKService.registerValteNorSDKServiceCallback(this.getClass().getName(), serviceCallback);

        beaconManager = SdkCore.SdkComponents.context.getBeaconManager();
        beaconManager.addRangeListener(rangeListener);

        // Send off previous data
        visitUploader.upload(DateUtils.getLastMonthStart());
    }

    /**
     * End a set of open BeaconVisits
     * @param visits the visits to end
     */
    void endVisits(List<BCBeaconVisit> visits) {
        // The end time is the last ranged time, not now, so an ended visit does not count the 40 s
        // or 7-miss delay before it was detected.
        for (BCBeaconVisit visit : visits) {
            visit.setIsCurrentlyVisiting(false);
            visit.setEndedAt(visit.getLastRangedAt());
            visit.setEndedInBackground(!getForeground());
            visitStore.save(visit);
        }

        // The uploader gets the whole list even when it is empty, which happens when the range
        // listener calls this on a ranging event with nothing to end.
        visitUploader.upload(visits);
    }
}
