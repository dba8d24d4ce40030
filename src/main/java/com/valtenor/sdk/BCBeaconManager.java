/*
 * Adverts enter through onBeaconScanned. heard and the ranging pass both take this object's lock
 * and, inside it, the ranger's siteStates, so a site visit is never changed by both at once. A
 * beacon or site missing from the caches triggers one API look-up per key. Later adverts for that
 * key are kept only as the latest in pendingAdverts and are replayed when the answer arrives.
 * start must run first, because each look-up dispatches its callbacks to the service that start
 * stores.
 */
package com.valtenor.sdk;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns scanned adverts into site entry, ranging and site exit. An advert is matched to a cached
 * beacon by its iBeacon key; unknown beacons and their sites are loaded from the beacon API first.
 * Hearing a beacon of a site enters that site in the BeaconRanger, whose once-a-second report is
 * passed to BCMicroLocationManager.
 */
final class BCBeaconManager implements BeaconManagerListener {

    /**
     * A beacon not heard for this long is no longer ranged: its RSSI in the visit becomes 0.
     */
    private static final long BEACON_LOST_MS = 10000L;
    /**
     * The site is left when none of its beacons has been heard for this long.
     */
    private static final long SITE_EXIT_MS = 30000L;

    private final BeaconRanger ranger = new BeaconRanger(this, this);
    /**
     * When each beacon (by beacon ID) was last heard.
     */
    private final Map<String, Long> lastHeard = new ConcurrentHashMap<String, Long>();
    /**
     * The latest advert waiting for a beacon API answer, keyed by iBeacon key or site ID.
     */
    private final Map<String, BeaconScanResult> pendingAdverts = new ConcurrentHashMap<String, BeaconScanResult>();
    /**
     * iBeacon keys the beacon API does not know; they are not asked for again.
     */
    private final Set<String> unknownKeys = ConcurrentHashMap.newKeySet();
    /**
     * Set by start and read whenever a look-up is dispatched; volatile makes the latest value
     * visible to any thread.
     */
    private volatile ServiceInterface service;

    /**
     * Reads the beacon cache only; it never starts a look-up.
     */
    BCBeacon findBeacon(String beaconID) {
        return CacheManager.Holder.INSTANCE.getBeaconCache().getBeacon(beaconID);
    }

    /**
     * For visit tracking, which nothing in the app runs: it does nothing.
     */
    void addRangeListener(BeaconRangeListener listener) {
    }

    void start(ServiceInterface service) {
        this.service = service;
        ranger.startRanging();
    }

    /**
     * The maps here are kept, so a key found unknown before stop is still skipped after a restart.
     */
    void stop() {
        ranger.stopRanging();
    }

    void onBeaconScanned(final BeaconScanResult result) {
        // Adverts without an iBeacon structure end here.
        BCBeacon advert = BCBeacon.fromScanRecord(result.scanRecord, result.address);
        if (advert == null) {
            return;
        }
        // Never null here, because fromScanRecord sets the UUID, major and minor.
        final String key = advert.getIBeaconKey();
        BCBeacon beacon = CacheManager.Holder.INSTANCE.getBeaconCache().getBeaconWithIBeaconKey(key);
        if (beacon != null) {
            beacon.setAdvert(advert);
            heard(beacon, result);
            return;
        }
        // A key the API did not know is ignored. Otherwise the advert becomes the pending one, and
        // if one was already pending a look-up is under way, so this advert only replaces it.
        // Three adverts for a new key before the answer send one request, and the third advert is
        // replayed.
        if (unknownKeys.contains(key) || pendingAdverts.put(key, result) != null) {
            return;
        }
        BCGetOperation operation = new BCGetOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY);
        operation.setIdentifier("beacons/nearby");
        operation.iBeaconKey = key;
        // Keyed by the iBeacon key, so the answer takes exactly the advert that was pending for
        // it.
        operation.dispatchCallbacks(service, new ApiListener(key) {
            @Override
            void loaded(BeaconScanResult latest) {
                // The answer itself is not read: success is judged by whether the cache now knows
                // the key, and a miss marks the key unknown for the life of this manager.
                if (CacheManager.Holder.INSTANCE.getBeaconCache().getBeaconWithIBeaconKey(key) == null) {
                    unknownKeys.add(key);
                } else {
                    onBeaconScanned(latest);
                }
            }
        });
    }

    private synchronized void heard(BCBeacon beacon, final BeaconScanResult result) {
        final String siteID = beacon.getSiteID();
        // Beacons not placed in a site are never ranged.
        if (BCAccountManagerUtils.isEmpty(siteID)) {
            return;
        }
        BCSite site = CacheManager.Holder.INSTANCE.getSiteCache().getSiteWithSiteID(siteID);
        if (site == null) {
            // Site look-ups share pendingAdverts with key look-ups, keyed by site ID; only the
            // first advert for a missing site sends a request.
            if (pendingAdverts.put(siteID, result) == null) {
                BCOperationRequest request = new BCOperationRequest();
                request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID);
                request.setIdentifier("sites/" + siteID);
                request.siteID = siteID;
                request.dispatchCallbacks(service, new ApiListener(siteID) {
                    @Override
                    void loaded(BeaconScanResult latest) {
                        // Replays through onBeaconScanned, so the beacon is looked up in the cache
                        // again before heard runs.
                        onBeaconScanned(latest);
                    }
                });
            }
            return;
        }

        // Silence is later measured as System.currentTimeMillis minus this time, so it is in epoch
        // milliseconds.
        long time = result.timestamp.getTime();
        lastHeard.put(beacon.getBeaconID(), time);
        String currentSiteID = ranger.getSiteId();
        // A beacon of another site makes this one exit the current site first, so at most one site
        // is entered at a time; both the exit and the entry use the advert's time.
        if (!siteID.equals(currentSiteID)) {
            if (!BCAccountManagerUtils.isEmpty(currentSiteID)) {
                exit(currentSiteID, time);
            }
            ranger.enterSite(siteID, time);
            BCMicroLocationManager.getInstance().didEnterSite(site);
        }
        synchronized (ranger.siteStates) {
            SiteVisit visit = ranger.siteStates.get(siteID);
            RangedBeacon rangedBeacon = visit.beacons.get(beacon.getBeaconID());
            if (rangedBeacon == null) {
                rangedBeacon = new RangedBeacon();
                visit.beacons.put(beacon.getBeaconID(), rangedBeacon);
            }
            // The old reading moves into lastRssi before the new one is stored, so the pair always
            // shows the latest change.
            rangedBeacon.lastRssi = rangedBeacon.rssi;
            rangedBeacon.rssi = result.rssi;
        }
    }

    /**
     * Called by the ranger thread once a second while in a site: ages the beacons not heard
     * lately, leaves the site when all of them are silent, then passes the ranged beacons on.
     */
    @Override
    public void onBeaconsRanged(List<BCBeacon> beacons) {
        // The same lock as heard, so no site is entered or left while beacons are being aged.
        synchronized (this) {
            String siteID = ranger.getSiteId();
            if (!BCAccountManagerUtils.isEmpty(siteID)) {
                long now = System.currentTimeMillis();
                boolean anyHeard = false;
                synchronized (ranger.siteStates) {
                    SiteVisit visit = ranger.siteStates.get(siteID);
                    if (visit != null) {
                        for (Map.Entry<String, RangedBeacon> entry : visit.beacons.entrySet()) {
                            Long heardAt = lastHeard.get(entry.getKey());
                            // A beacon in the visit with no recorded time counts as silent without
                            // end.
                            long silence = heardAt != null ? now - heardAt : Long.MAX_VALUE;
                            RangedBeacon rangedBeacon = entry.getValue();
                            // Only a negative RSSI is zeroed, so a beacon already at 0 keeps its
                            // lastRssi. Last heard 12 s ago with rssi -70: lastRssi becomes -70
                            // and rssi 0.
                            if (silence > BEACON_LOST_MS && rangedBeacon.rssi < 0) {
                                rangedBeacon.lastRssi = rangedBeacon.rssi;
                                rangedBeacon.rssi = 0;
                            }
                            // One beacon heard within 30 s keeps the site. With beacons silent 12
                            // s and 45 s, the first keeps it, even though its RSSI was just
                            // zeroed.
                            anyHeard = anyHeard || silence <= SITE_EXIT_MS;
                        }
                    }
                }
                // A missing or empty visit also leaves anyHeard false, so the site is exited.
                if (!anyHeard) {
                    exit(siteID, now);
                }
            }
        }
        // Runs outside the locks and always, even when the site was just left or no site is
        // entered.
        BCMicroLocationManager.getInstance().didRangeBeacons(beacons);
    }

    /**
     * The ranger exits the site even when it is no longer cached; BCMicroLocationManager is told
     * only when the site is found.
     */
    private void exit(String siteID, long time) {
        ranger.exitSite(siteID, time);
        BCSite site = CacheManager.Holder.INSTANCE.getSiteCache().getSiteWithSiteID(siteID);
        if (site != null) {
            BCMicroLocationManager.getInstance().didExitSite(site);
        }
    }

    /**
     * Hears the answer to a look-up made for a pending advert, and replays the latest advert once
     * the answer is cached. A failed look-up drops the advert; the next one asks again.
     */
    private abstract class ApiListener implements OperationListener {
        private final String pendingKey;

        ApiListener(String pendingKey) {
            this.pendingKey = pendingKey;
        }

        abstract void loaded(BeaconScanResult latest);

        @Override
        public void notifyComplete(android.os.Bundle bundle) {
        }

        @Override
        public void notifyFailure(BCOperation operation, BCError error) {
            pendingAdverts.remove(pendingKey);
        }

        @Override
        public void notifyResult(BCOperation operation, android.os.Bundle bundle) {
            // remove takes the latest advert and clears the key in one step, so a later advert is
            // not held back as pending.
            BeaconScanResult latest = pendingAdverts.remove(pendingKey);
            // Null when a failure or an earlier answer already took it; then nothing is replayed.
            if (latest != null) {
                loaded(latest);
            }
        }
    }
}
