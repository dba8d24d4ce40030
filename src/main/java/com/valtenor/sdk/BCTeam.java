/*
 * A Parcelable team whose getters return null or 0, whose setBeaconCount discards its value and
 * whose getCategories never calls its callback; writeToParcel writes no bytes.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A team of the beacon API, for the management APIs and the team predicates and comparators,
 * which nothing in the app runs: it compiles, and holds nothing.
 */
public class BCTeam implements Parcelable {

    public String getTeamID() {
        return null;
    }

    public String getName() {
        return null;
    }

    public BCPerson getOwner() {
        return null;
    }

    public int getBeaconCount() {
        return 0;
    }

    public void setBeaconCount(int beaconCount) {
    }

    /**
     * Returns null for any site ID, so callers must handle the case of no site.
     */
    public BCSite getCachedSiteWithSiteID(String siteID) {
        return null;
    }

    public void getCategories(boolean preferCached, BCTeamCallback callback) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
