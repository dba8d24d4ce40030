package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Turns each ranging event into visit updates for the single tracker it is built with.
 */
class BeaconRangeListener {
    final BeaconVisitTracker tracker;

    BeaconRangeListener(BeaconVisitTracker tracker) { this.tracker = tracker; }

    /**
     * Range Listener
     * This is where the BeaconVisitTracker begins its processing of beacon visits.
     *
     * Proximity changes.
     * Updates the cached visit of each ranged beacon: closest distance, closest proximity and the RSSI values recorded with them.
     *
     * Unknown beacons found.
     * Creates a new visit for each ranged beacon with a known proximity and a serial number.
     *
     * Ended / Lost visits.
     * Ends visits whose beacon was not ranged for more than 40 seconds or was missing from more than
     * 6 consecutive ranges, and drops visits not ranged for more than 40 seconds from the cache.
     *
     * New and ended visits are passed to the location listener if one is set.
     */

    public void onBeaconsRanged(List<BCBeacon> beacons) {
        // If not running, do nothing
        if (!tracker.getRunning())
            return;

        // A single timestamp is shared by every proximity and distance update in this event.
        Date now = new Date();

        List<BCBeaconVisit> beaconVisitsSinceLastTime = new ArrayList<BCBeaconVisit>();
        // Serials seen in this event. The ended / lost visit check uses it to tell which open visits
        // were missed.
        Map<String, BCBeacon> beaconsPresentThisTime = new HashMap<String, BCBeacon>();

        /**************************************************************************
         * Update Proximity, Attempts to find a corresponding visit for
         * 		each ranged beacon in our memory cache.
         *************************************************************************/

        // Find visits associated with each beacon and update it.
        for (BCBeacon beacon : beacons) {
            BCBeacon.BCProximity beaconProximity = beacon.getProximity();
            // the visit cache does not accept null keys
            BCBeaconVisit foundVisit = beacon.getSerialNumber() != null ? tracker.visitsByserial.get(beacon.getSerialNumber()) : null;

            if (foundVisit != null) {

                // A cached visit that had ended (or was restored as ended) is reopened when its
                // beacon is ranged again, and is queued for upload.
                if (!foundVisit.isCurrentlyVisiting())
                {
                    foundVisit.setIsCurrentlyVisiting(true);
                    // visit ranged again, so start posting it
                    tracker.visitUploader.upload(foundVisit);
                }

                // already created visit
                foundVisit.setVerificationStatusID(beacon.getVerificationStatus().getValue());

                if (beacon.getBeaconMode() != null) {
                    foundVisit.setBeaconModeID(beacon.getBeaconMode().getBeaconModeID());
                }

                // keep track closest accuracy (distance) to visit, plus the time
                // handle case of accuracy = -1.0
                if ( beacon.getAccuracy() > -0.5 )
                {
                    // The first valid reading fills an empty closest distance. For example, a
                    // stored 2.3 is replaced by 1.8 but not by 3.0, and the time and RSSI are
                    // replaced with it.
                    if (foundVisit.getCDist() == null || beacon.getAccuracy() < foundVisit.getCDist()) {
                        foundVisit.setCDist(beacon.getAccuracy());
                        foundVisit.setDeviceWasClosestAt(now);
                        foundVisit.setRSSIWhenDeviceWasClosest(beacon.getRSSI());
                    }
                }

                // A smaller getVaue() counts as closer here. UNKNOWN is excluded, so it can never
                // become the closest proximity.
                if (beaconProximity.getVaue() < foundVisit.getCProx().getVaue() && beaconProximity != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) {
                    // closer proximity update entered and remove exited
                    foundVisit.setEnteredCProxAt(now);
                    // Clearing the exit time lets the next move away from this new closest
                    // proximity be recorded.
                    foundVisit.setExitedCProxAt(null);
                    foundVisit.setCProx(beaconProximity);
                    foundVisit.setRSSIWhenCProxEntered(beacon.getRSSI());

                } else {
                    // Only the first move away after entering the closest proximity sets the exit
                    // time. Later readings leave it alone until a closer proximity clears it.
                    if (foundVisit.getExitedCProxAt() == null
                            && (beaconProximity.getVaue() > foundVisit.getCProx().getVaue() || beaconProximity == BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN)) {
                        // further away proximity, just update exited if not set yet
                        foundVisit.setExitedCProxAt(now);
                        // A reading equal to the closest proximity changes nothing.
                        foundVisit.setRSSIWhenCProxExited(beacon.getRSSI());
                    }
                }
            } else if (beaconProximity != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN && beacon.getSerialNumber() != null) {
                /**************************************************************************
                 * Unknown beacons found
                 * Create new visit, and record as much information about this visit as we have available.
                 * Beacons with an unknown proximity or without a serial number are not visited.
                 *************************************************************************/

                // create a new visit
                Date nowAfterCreate = new Date();

                // Ad data values are stored as returned, including null when a key is absent.
                String vmajor = beacon.getStringFromValteNorAdDataForKey("BC_VALTENOR_AD_DATA_VERSION_KEY");
                String vminor = beacon.getStringFromValteNorAdDataForKey("BC_VALTENOR_AD_DATA_FIRMWARE_VERSION_KEY");

                String pbatteryLevel = beacon.getStringFromValteNorAdDataForKey("BC_VALTENOR_AD_DATA_BATTERY_LEVEL_KEY");

                // create record
                BCBeaconVisit newVisit = new BCBeaconVisit();
                newVisit.setBeaconVisitID(UUID.randomUUID().toString());

                newVisit.setProximityUUIDString(beacon.getProximityUUIDString());

                newVisit.setBluetoothAddress(beacon.getBluetoothAddress());
                newVisit.setMajor(beacon.getMajor());
                newVisit.setMinor(beacon.getMinor());

                newVisit.setVersion(vmajor);
                newVisit.setSerialNumber(beacon.getSerialNumber());
                newVisit.setSDKVersion("1.10.2");
                newVisit.setFirmwareVersion(vminor);

                // A non-numeric battery level makes parseInt throw NumberFormatException, which
                // leaves onBeaconsRanged before ended and lost visits are checked.
                if (!BCAccountManagerUtils.isEmpty(pbatteryLevel)) {
                    newVisit.setBatteryLevel(Integer.parseInt(pbatteryLevel));
                }

                newVisit.setSiteID(beacon.getSiteID());

                newVisit.setLocation(tracker.locationProvider.getCurrentLocation());
                newVisit.setDeviceUUID(tracker.deviceIdentity.getDeviceUuid());
                newVisit.setSessionUUID(tracker.deviceIdentity.getSessionUuid());

                // dates
                newVisit.setBeganAt(nowAfterCreate);
                newVisit.setRSSIWhenVisitBegan(beacon.getRSSI());
                newVisit.setRSSIWhenVisitEnded(null);

                //proximities
                newVisit.setCProx(beacon.getProximity());
                newVisit.setEnteredCProxAt(nowAfterCreate);
                newVisit.setRSSIWhenCProxEntered(beacon.getRSSI());
                newVisit.setExitedCProxAt(null);
                newVisit.setRSSIWhenCProxExited(null);

                newVisit.setDeviceWasClosestAt(nowAfterCreate);
                newVisit.setCDist(beacon.getAccuracy());
                newVisit.setRSSIWhenDeviceWasClosest(beacon.getRSSI());

                // Uses the beacon's own ranging time, not now. The lost visit check measures the 40
                // second loss window from this value.
                newVisit.setLastRangedAt(beacon.getLastRangedAt());
                newVisit.setEndedAt(null);
                newVisit.setBeganInBackground(!tracker.getForeground());

                // beacon mode
                if (beacon.getBeaconMode() != null) {
                    newVisit.setBeaconModeID(beacon.getBeaconMode().getBeaconModeID());
                }

                // keep track of currently visited beacons
                newVisit.setIsCurrentlyVisiting(true);
                // A second beacon with the same serial later in this event finds this visit in the
                // proximity update, so it is updated instead of duplicated.
                tracker.visitsByserial.put(newVisit.getSerialNumber(), newVisit);
                // Collected for one batch upload and for onVisitsStarted.
                beaconVisitsSinceLastTime.add(newVisit);
            }

            // Add ranged beacon to the hashtable.
            if (beacon.getSerialNumber() != null)
                beaconsPresentThisTime.put(beacon.getSerialNumber(), beacon);
        }


        // beaconVisitsSinceLastTime will contain all new visits created this ranging event
        if (beaconVisitsSinceLastTime.size() > 0)
            tracker.visitUploader.upload(beaconVisitsSinceLastTime);

        // if location listener is registered tell them
        if (tracker.locationListener != null)
            tracker.locationListener.onVisitsStarted(beaconVisitsSinceLastTime);


        /**************************************************************************
         * Ended / Lost visits
         * Visits not ranged for more than 40 seconds are ended (if still open) and removed from the cache.
         * Open visits whose beacon was missing from more than 6 consecutive ranges are ended.
         */


        List<BCBeaconVisit> visitsToEnd = new ArrayList<BCBeaconVisit>();
        // Removals are applied only after endVisits, so an ended visit is saved and uploaded
        // before it leaves the cache.
        List<String> visitsBySerialToRemove = new ArrayList<String>();

        // Covers every cached visit, including ones restored at service start and ones never
        // ranged this time.
        for (BCBeaconVisit visit : tracker.visitsByserial.values()) {
            // check last ranged date against current date, for beacons not ranged this time
            if (!beaconsPresentThisTime.containsKey(visit.getSerialNumber())
                    && (new Date()).getTime() - visit.getLastRangedAt().getTime() > 40000L) {
                // beacon verified lost, end the visit if it is still open
                if (visit.isCurrentlyVisiting()) {
                    visitsToEnd.add(visit);
                }

                // The entry is dropped whether or not the visit was open. The counter reset means
                // a returning beacon starts counting misses from zero.
                visitsBySerialToRemove.add(visit.getSerialNumber());
                tracker.missedRangeCounts.put(visit.getSerialNumber(), 0);
                continue;
            }

            // Closed visits that are still cached are not counted.
            if (visit.isCurrentlyVisiting()) {
                // not ranged this time, increment the ranges missed
                BCBeacon beacon = beaconsPresentThisTime.get(visit.getSerialNumber());

                if (beacon == null) {
                    Integer missedRanges = tracker.missedRangeCounts.get(visit.getSerialNumber());
                    // Counts consecutive events without this beacon. For example, the 7th miss
                    // gives 7 > 6 and ends the visit. The visit then stays cached and can be
                    // reopened by the proximity update until 40 seconds pass.
                    missedRanges = missedRanges != null ? missedRanges + 1 : 1;
                    tracker.missedRangeCounts.put(visit.getSerialNumber(), missedRanges);
                    if (missedRanges > 6) {
                        // missing from more than 6 consecutive ranges
                        visitsToEnd.add(visit);
                    }

                } else {
                    // set last ranged off of ranging event timestamp
                    visit.setLastRangedAt(beacon.getLastRangedAt());
                    visit.setEndedInBackground(!tracker.getForeground());
                    // Any sighting resets the count, so only consecutive misses end a visit.
                    tracker.missedRangeCounts.put(visit.getSerialNumber(), 0);
                }
            }
        }

        // end visits here
        tracker.endVisits(visitsToEnd);

        // lets clean up if verifiably lost
        for (String serial : visitsBySerialToRemove)
            tracker.visitsByserial.remove(serial);

        // Called even when no visit ended, with an empty list.
        if (tracker.locationListener != null)
            tracker.locationListener.onVisitsEnded(visitsToEnd);
    }
}
