/*
 * Base for server and cache operations. Each carries a BCOperationType, an identifier and a state,
 * with the state and type each behind its own read/write lock; the state starts as ready.
 * dispatchCallbacks starts the operation with a listener through whichever of BCGetOperation,
 * BCOperationRequest or BCBeaconTransferRequest it is. needsRefresh returns false when the beacon
 * cache, the site cache or the last location already covers what the type would load, so the
 * caller can skip it. Subclasses supply the work in execute().
 */
package com.valtenor.sdk;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

abstract class BCOperation {

    /**
     * Names what the operation loads or changes; needsRefresh and the result listeners branch on
     * this value.
     */
    public enum BCOperationType {
        BC_OPERATION_TYPE_UNKNOWN,
        BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION,
        BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID,
        BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID,
        BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS,
        BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY,
        BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS,
        BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP,
        BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP,
        BC_OPERATION_TYPE_POST_BEACON_VISITS,
        BC_OPERATION_TYPE_POST_EVENTS,
        BC_OPERATION_TYPE_CACHE_BEACON_REGIONS,
        BC_OPERATION_TYPE_VERIFY_CREDENTIALS,
        BC_OPERATION_TYPE_VERIFY_APP_WITH_TOKEN,
        BC_OPERATION_TYPE_GET_PLATFORM_TYPES,
        BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES,
        BC_OPERATION_TYPE_GET_TARGET_SPEEDS,
        BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES,
        BC_OPERATION_TYPE_GET_BEACON_MODES,
        BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID,
        BC_OPERATION_TYPE_GET_BEACON_VERSION,
        BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION,
        BC_OPERATION_TYPE_CONFIRM_BEACON_VERSION,
        BC_OPERATION_TYPE_LATEST_BEACON,
        BC_OPERATION_TYPE_DOWNLOAD_OTA_FILE,
        BC_OPERATION_TYPE_GET_APP_TOKEN,
        BC_OPERATION_TYPE_GET_TEAMS,
        BC_OPERATION_TYPE_GET_APPS,
        BC_OPERATION_TYPE_GET_TEAMMATES,
        BC_OPERATION_TYPE_GET_SITES,
        BC_OPERATION_TYPE_GET_CATEGORIES,
        BC_OPERATION_TYPE_GET_BEACONS,
        BC_OPERATION_TYPE_GET_TEAM_INVITES,
        BC_OPERATION_TYPE_SEND_TEAM_INVITE,
        BC_OPERATION_TYPE_GET_ALERTS,
        BC_OPERATION_TYPE_GET_TEAM_INSIGHTS,
        BC_OPERATION_TYPE_GET_SITE_INSIGHTS,
        BC_OPERATION_TYPE_GET_CATEGORY_INSIGHTS,
        BC_OPERATION_TYPE_GET_BEACON_INSIGHTS,
        BC_OPERATION_TYPE_GET_APP_INSIGHTS,
        BC_OPERATION_TYPE_CREATE_BEACON,
        BC_OPERATION_TYPE_UPDATE_BEACON,
        BC_OPERATION_TYPE_MOVE_BEACON,
        BC_OPERATION_TYPE_DELETE_BEACON,
        BC_OPERATION_TYPE_CREATE_TEAM,
        BC_OPERATION_TYPE_UPDATE_TEAM,
        BC_OPERATION_TYPE_DELETE_TEAM,
        BC_OPERATION_TYPE_SWITCH_TO_TEAM,
        BC_OPERATION_TYPE_CREATE_APP,
        BC_OPERATION_TYPE_UPDATE_APP,
        BC_OPERATION_TYPE_DELETE_APP,
        BC_OPERATION_TYPE_CREATE_SITE,
        BC_OPERATION_TYPE_UPDATE_SITE,
        BC_OPERATION_TYPE_DELETE_SITE,
        BC_OPERATION_TYPE_CREATE_CATEGORY,
        BC_OPERATION_TYPE_CREATE_CATEGORIES,
        BC_OPERATION_TYPE_UPDATE_CATEGORY,
        BC_OPERATION_TYPE_DELETE_CATEGORY,
        BC_OPERATION_TYPE_GET_LATEST_LOGGED_EVENT_WITH_IDENTIFIER
    }

    /**
     * State and type have separate read/write locks, so reading one never waits on a write to the
     * other, and many threads may read at once.
     */
    private final ReentrantReadWriteLock stateLock = new ReentrantReadWriteLock();
    private final Lock stateReadLock = stateLock.readLock();
    private final Lock stateWriteLock = stateLock.writeLock();
    private final ReentrantReadWriteLock typeLock = new ReentrantReadWriteLock();
    private final Lock typeReadLock = typeLock.readLock();
    private final Lock typeWriteLock = typeLock.writeLock();
    private volatile String identifier = "";
    volatile Boolean active = false;
    public enum BCOperationState {
        BC_OPERATION_PAUSED_STATE,
        BC_OPERATION_READY_STATE,
        BC_OPERATION_EXECUTING_STATE,
        BC_OPERATION_FINISHED_STATE,
        BC_OPERATION_CANCELLED_STATE,
    }
    /**
     * New operations start READY. isFinished and isCancelled read it through getState, so they
     * take the read lock.
     */
    private volatile BCOperationState state = BCOperationState.BC_OPERATION_READY_STATE;
    /**
     * Null until setType is called; a null type matches no branch in needsRefresh, so it returns
     * true.
     */
    private volatile BCOperationType type;

    public BCOperation() {}

    public final String getIdentifier() {
        synchronized (identifier) {
            return identifier;
        }
    }

    public final void setIdentifier(String newIdentifier) {
        synchronized (identifier) {
            identifier = newIdentifier;
        }
    }

    public final Boolean getActive() {
        synchronized (active) {
            return active;
        }
    }

    public final BCOperationState getState() {
        stateReadLock.lock();
        try {
            return state;
        } finally {
            stateReadLock.unlock();
        }
    }
    public final void setState(BCOperationState newState) {
        stateWriteLock.lock();
        try {
            state = newState;
        } finally {
            stateWriteLock.unlock();
        }
    }
    public final BCOperationType getType() {
        typeReadLock.lock();
        try {
            return this.type;
        } finally {
            typeReadLock.unlock();
        }
    }
    public final void setType(BCOperationType newType) {
        typeWriteLock.lock();
        try {
            this.type = newType;
        } finally {
            typeWriteLock.unlock();
        }
    }
    /**
     * Picks the start() overload by runtime subclass, and BCOperationRequest's start takes no
     * service. An operation that is none of the three subclasses is not started and its listener
     * hears nothing.
     */
    public final void dispatchCallbacks(ServiceInterface service, OperationListener newCallback) {
        if (this instanceof BCGetOperation) {
            ((BCGetOperation) this).start(newCallback, service);
        } else if (this instanceof BCOperationRequest) {
            ((BCOperationRequest) this).start(newCallback);
        } else if (this instanceof BCBeaconTransferRequest) {
            ((BCBeaconTransferRequest) this).start(newCallback, service);
        }
    }
    public final boolean isFinished() { return getState() == BCOperationState.BC_OPERATION_FINISHED_STATE; }
    public final boolean isCancelled() { return getState() == BCOperationState.BC_OPERATION_CANCELLED_STATE; }

    /**
     * Returns false when the cache already holds what this operation would load
     */
    public final boolean needsRefresh(){
        // Each branch returns false only when cached data covers the request; every other path
        // falls through to the final return true.
        if(this instanceof BCGetOperation) {
            BCGetOperation req = (BCGetOperation) this;
            // For whole-app beacon loads, the answer is just the beacon cache's own expiry flag.
            if (req.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP) {
                return CacheManager.Holder.INSTANCE.getBeaconCache().isExpired();
            } else if (req.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY) {
                // One synced cached beacon with this iBeacon key is enough to skip the
                // nearby-beacons load; a missing or unsynced beacon means a refresh.
                BCBeacon beacon = CacheManager.Holder.INSTANCE.getBeaconCache().getBeaconWithIBeaconKey(req.iBeaconKey);
                if (beacon != null && beacon.isSynced()) {
                    return false;
                }
            } else if (req.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS) {
                BCBeacon beacon = CacheManager.Holder.INSTANCE.getBeaconCache().getBeaconWithBluetoothAddress(req.bluetoothAddress);
                if (beacon != null && beacon.isSynced()) {
                    return false;
                }
            } else if (req.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID) {
                // Counts as cached when any cached beacon belongs to the site. For example, 40
                // cached beacons with 3 in the site gives false, while an empty cache or 0 matches
                // gives true.
                List<BCBeacon> beacons = CacheManager.Holder.INSTANCE.getBeaconCache().getAllBeacons();
                if (beacons != null && beacons.size() > 0) {
                    List<BCBeacon> result = BCUtilities.filterBeaconsBySiteID(beacons, req.siteID);
                    if (result != null && result.size() > 0) {
                        return false;
                    }
                }
            } else if (req.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP){
                return CacheManager.Holder.INSTANCE.getSiteCache().isExpired();
            } else if (req.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION){
                // Skips the nearby-sites load when the request's location is under 250 metres from
                // the tracker's last fix. For example, 180 m gives false, while 250 m or more, or
                // no last fix, gives true.
                if (LocationTracker.getLastLocation() != null && req.location.distanceTo(LocationTracker.getLastLocation()) < 250) {
                    return false;
                }
            }
        } else if(this instanceof BCOperationRequest) {
            BCOperationRequest req = (BCOperationRequest) this;
            if (req.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {
                BCBeacon beacon = CacheManager.Holder.INSTANCE.getBeaconCache().getBeaconWithBluetoothAddress(null);
                if (beacon != null && beacon.isSynced()) {
                    return false;
                }
            } else if (req.getType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
                // A synced cached site with this ID makes the single-site load unnecessary.
                BCSite site = CacheManager.Holder.INSTANCE.getSiteCache().getSiteWithSiteID(req.siteID);
                if (site != null && site.isSynced()) {
                    return false;
                }
            }
        }
        // Reached by every type without a cache check and by every check that found too little.
        return true;
    }

    /**
     * Subclasses put the actual load or request here.
     */
    abstract void execute();
}
