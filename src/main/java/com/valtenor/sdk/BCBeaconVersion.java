/*
 * Has no fields: describeContents reports no special contents and writeToParcel writes no bytes,
 * so a parcel carries nothing.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One stored version of a beacon's settings, for BCBeaconApi and the GATT commands, which nothing
 * in the app runs: it compiles, and holds nothing.
 */
public class BCBeaconVersion implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
