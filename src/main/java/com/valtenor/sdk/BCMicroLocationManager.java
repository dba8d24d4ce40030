/*
 * Keeps two kinds of registrations on a lazily created singleton: callbacks for site entry and
 * exit, and one ranging callback for each site ID. The package-private did* methods turn each
 * event into Runnables posted to the main looper, so callbacks run on the main thread, in
 * registration order for each event. The collections are concurrent, so registrations may be added
 * while events are being dispatched.
 */
package com.valtenor.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the SDK's site entry, site exit and ranging events to the app's callbacks, on the main
 * thread. The events come from BCBeaconManager while ValteNorSDKService runs.
 */
public class BCMicroLocationManager {

    /**
     * Receives the beacon visits that start and end.
     */
    public interface VisitListener {
        void onVisitsStarted(List<BCBeaconVisit> visits);

        void onVisitsEnded(List<BCBeaconVisit> visits);
    }

    private static BCMicroLocationManager instance;

    /**
     * Bound to the main looper when the instance is built, so posts land on the main thread
     * whichever thread calls the did* methods.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BCMicroLocationManagerCallback> callbacks = new CopyOnWriteArrayList<BCMicroLocationManagerCallback>();
    /**
     * The sites being ranged and their callbacks, by site ID.
     */
    private final Map<String, BCSite> rangedSites = new ConcurrentHashMap<String, BCSite>();
    private final Map<String, BCMicroLocationManagerCallback> rangingCallbacks = new ConcurrentHashMap<String, BCMicroLocationManagerCallback>();

    /**
     * Synchronized so that threads calling at the same time still share one instance.
     */
    public static synchronized BCMicroLocationManager getInstance() {
        if (instance == null) {
            instance = new BCMicroLocationManager();
        }
        return instance;
    }

    /**
     * The callback hears every site entered and exited. A callback given again is kept once.
     */
    public void startUpdatingMicroLocation(BCMicroLocationManagerCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /**
     * The callback hears, about once a second, the beacons of the site that are in range. A
     * later call for the same site replaces the callback.
     */
    public void startRangingBeaconsInSite(BCSite site, BCMicroLocationManagerCallback callback) {
        // Both maps are keyed by the same site ID, so didRangeBeacons can find the site for each
        // callback; ConcurrentHashMap rejects null, so a null site ID or callback throws
        // NullPointerException.
        rangedSites.put(site.getSiteID(), site);
        rangingCallbacks.put(site.getSiteID(), callback);
    }

    void didEnterSite(final BCSite site) {
        for (final BCMicroLocationManagerCallback callback : callbacks) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onDidEnterSite(site);
                }
            });
        }
    }

    void didExitSite(final BCSite site) {
        for (final BCMicroLocationManagerCallback callback : callbacks) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onDidExitSite(site);
                }
            });
        }
    }

    /**
     * Passes each ranged site's beacons from the list to that site's callback; sites with none
     * in the list hear nothing.
     */
    void didRangeBeacons(List<BCBeacon> beacons) {
        for (Map.Entry<String, BCMicroLocationManagerCallback> entry : rangingCallbacks.entrySet()) {
            // Each ranged site gets the beacons the filter keeps for its ID. Example: with three
            // sites ranged and matching beacons for only one of them, only that site's callback is
            // posted.
            final List<BCBeacon> beaconsInSite = BCUtilities.filterBeaconsBySiteID(beacons, entry.getKey());
            if (beaconsInSite.isEmpty()) {
                continue;
            }
            // Read when the event is dispatched, so this is the site given in the latest
            // startRangingBeaconsInSite call for this ID.
            final BCSite site = rangedSites.get(entry.getKey());
            final BCMicroLocationManagerCallback callback = entry.getValue();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onDidRangeBeaconsForSiteID(site, beaconsInSite);
                }
            });
        }
    }
}
