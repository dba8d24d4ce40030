package com.valtenor.sdk;

import android.database.Cursor;
import android.location.Location;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One period during which a beacon was in range of the device: the beacon's identity, the closest
 * distance and proximity reached with their times and RSSI values, and when the visit began and
 * ended. Visits are kept by the VisitStore.
 */
public class BCBeaconVisit {
    private String beaconVisitID;
    private boolean isCurrentlyVisiting;
    private Integer verificationStatusID;
    private Integer beaconModeID;
    private Double cDist;
    private Date deviceWasClosestAt;
    private Integer rssiWhenDeviceWasClosest;
    private BCBeacon.BCProximity cProx;
    private Date enteredCProxAt;
    private Date exitedCProxAt;
    private Integer rssiWhenCProxEntered;
    private Integer rssiWhenCProxExited;
    private String proximityUUIDString;
    private String bluetoothAddress;
    private Integer major;
    private Integer minor;
    private String version;
    private String serialNumber;
    private String sdkVersion;
    private String firmwareVersion;
    private int batteryLevel;
    private String siteID;
    private Location location;
    private String deviceUUID;
    private String sessionUUID;
    private Date beganAt;
    private Integer rssiWhenVisitBegan;
    private Integer rssiWhenVisitEnded;
    private Date lastRangedAt;
    private Date endedAt;
    private boolean beganInBackground;
    private boolean endedInBackground;

    /**
     * Reads the stored visits that match the given where clause (with any order by), whose ? are
     * filled from selectionArgs.
     */
    public static List<BCBeaconVisit> getStoredVisitsForSelection(String selection, String[] selectionArgs) {
        List<BCBeaconVisit> visits = new ArrayList<BCBeaconVisit>();
        Cursor cursor = VisitStore.getDatabase().rawQuery("select visit from visits where " + selection, selectionArgs);
        try {
            while (cursor.moveToNext()) {
                visits.add(GsonHolder.getGson().fromJson(cursor.getString(0), BCBeaconVisit.class));
            }
        } finally {
            cursor.close();
        }
        return visits;
    }

    public String getBeaconVisitID() {
        return beaconVisitID;
    }

    public void setBeaconVisitID(String value) {
        beaconVisitID = value;
    }

    public boolean isCurrentlyVisiting() {
        return isCurrentlyVisiting;
    }

    public void setIsCurrentlyVisiting(boolean value) {
        isCurrentlyVisiting = value;
    }

    public void setVerificationStatusID(Integer value) {
        verificationStatusID = value;
    }

    public void setBeaconModeID(Integer value) {
        beaconModeID = value;
    }

    public Double getCDist() {
        return cDist;
    }

    public void setCDist(Double value) {
        cDist = value;
    }

    public void setDeviceWasClosestAt(Date value) {
        deviceWasClosestAt = value;
    }

    public void setRSSIWhenDeviceWasClosest(Integer value) {
        rssiWhenDeviceWasClosest = value;
    }

    public BCBeacon.BCProximity getCProx() {
        return cProx;
    }

    public void setCProx(BCBeacon.BCProximity value) {
        cProx = value;
    }

    public void setEnteredCProxAt(Date value) {
        enteredCProxAt = value;
    }

    public Date getExitedCProxAt() {
        return exitedCProxAt;
    }

    public void setExitedCProxAt(Date value) {
        exitedCProxAt = value;
    }

    public void setRSSIWhenCProxEntered(Integer value) {
        rssiWhenCProxEntered = value;
    }

    public void setRSSIWhenCProxExited(Integer value) {
        rssiWhenCProxExited = value;
    }

    public void setProximityUUIDString(String value) {
        proximityUUIDString = value;
    }

    public void setBluetoothAddress(String value) {
        bluetoothAddress = value;
    }

    public void setMajor(Integer value) {
        major = value;
    }

    public void setMinor(Integer value) {
        minor = value;
    }

    public void setVersion(String value) {
        version = value;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String value) {
        serialNumber = value;
    }

    public void setSDKVersion(String value) {
        sdkVersion = value;
    }

    public void setFirmwareVersion(String value) {
        firmwareVersion = value;
    }

    public void setBatteryLevel(int value) {
        batteryLevel = value;
    }

    public void setSiteID(String value) {
        siteID = value;
    }

    public void setLocation(Location value) {
        location = value;
    }

    public void setDeviceUUID(String value) {
        deviceUUID = value;
    }

    public void setSessionUUID(String value) {
        sessionUUID = value;
    }

    public void setBeganAt(Date value) {
        beganAt = value;
    }

    public void setRSSIWhenVisitBegan(Integer value) {
        rssiWhenVisitBegan = value;
    }

    public void setRSSIWhenVisitEnded(Integer value) {
        rssiWhenVisitEnded = value;
    }

    public Date getLastRangedAt() {
        return lastRangedAt;
    }

    public void setLastRangedAt(Date value) {
        lastRangedAt = value;
    }

    public Date getEndedAt() {
        return endedAt;
    }

    public void setEndedAt(Date value) {
        endedAt = value;
    }

    public void setBeganInBackground(boolean value) {
        beganInBackground = value;
    }

    public void setEndedInBackground(boolean value) {
        endedInBackground = value;
    }
}
