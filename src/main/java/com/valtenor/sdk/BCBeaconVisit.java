/*
 * Groups the accessors of a beacon visit: status, closest approach, proximity changes, beacon and
 * firmware details, and site, device, session and timing values. Every setter discards its value
 * and every getter returns a fixed default, so no value set can be read back.
 */
package com.valtenor.sdk;

import android.location.Location;

import java.util.Date;
import java.util.List;

/**
 * One period during which a beacon was in range of the device, for visit tracking, which nothing in
 * the app runs: it compiles, and holds nothing.
 */
public class BCBeaconVisit {

    /**
     * Returns null, not an empty list, for any selection and arguments, so a caller that iterates
     * the result must test for null first.
     */
    public static List<BCBeaconVisit> getStoredVisitsForSelection(String selection, String[] selectionArgs) {
        return null;
    }

    public void setBeaconVisitID(String value) {
    }

    /**
     * Always false, whatever was passed to setIsCurrentlyVisiting, so a visit never reads as
     * ongoing.
     */
    public boolean isCurrentlyVisiting() {
        return false;
    }

    public void setIsCurrentlyVisiting(boolean value) {
    }

    public void setVerificationStatusID(Integer value) {
    }

    public void setBeaconModeID(Integer value) {
    }

    /**
     * The return type is a boxed Double and the value is null, so unboxing it into a double throws
     * a NullPointerException.
     */
    public Double getCDist() {
        return null;
    }

    public void setCDist(Double value) {
    }

    public void setDeviceWasClosestAt(Date value) {
    }

    public void setRSSIWhenDeviceWasClosest(Integer value) {
    }

    public BCBeacon.BCProximity getCProx() {
        return null;
    }

    public void setCProx(BCBeacon.BCProximity value) {
    }

    public void setEnteredCProxAt(Date value) {
    }

    /**
     * Returns null, as getEndedAt and getLastRangedAt do, so code that compares visit dates must
     * handle null.
     */
    public Date getExitedCProxAt() {
        return null;
    }

    public void setExitedCProxAt(Date value) {
    }

    public void setRSSIWhenCProxEntered(Integer value) {
    }

    public void setRSSIWhenCProxExited(Integer value) {
    }

    public void setProximityUUIDString(String value) {
    }

    public void setBluetoothAddress(String value) {
    }

    public void setMajor(Integer value) {
    }

    public void setMinor(Integer value) {
    }

    public void setVersion(String value) {
    }

    public String getSerialNumber() {
        return null;
    }

    public void setSerialNumber(String value) {
    }

    public void setSDKVersion(String value) {
    }

    public void setFirmwareVersion(String value) {
    }

    /**
     * Takes a primitive int, unlike the other numeric setters, which take a boxed Integer and so
     * accept null.
     */
    public void setBatteryLevel(int value) {
    }

    public void setSiteID(String value) {
    }

    public void setLocation(Location value) {
    }

    public void setDeviceUUID(String value) {
    }

    public void setSessionUUID(String value) {
    }

    public void setBeganAt(Date value) {
    }

    public void setRSSIWhenVisitBegan(Integer value) {
    }

    public void setRSSIWhenVisitEnded(Integer value) {
    }

    public Date getLastRangedAt() {
        return null;
    }

    public void setLastRangedAt(Date value) {
    }

    public Date getEndedAt() {
        return null;
    }

    public void setEndedAt(Date value) {
    }

    public void setBeganInBackground(boolean value) {
    }

    public void setEndedInBackground(boolean value) {
    }
}
