/*
 * Writes itself into the parcel as one JSON string from GsonHolder's Gson; CREATOR builds
 * instances through GsonCreator for the same class.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An app of the beacon API; its ID and team are BCAppApi's. Parcelled as its JSON.
 */
public class BCApp extends BCAppApi implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(GsonHolder.getGson().toJson(this, BCApp.class));
    }

    public static final Creator<BCApp> CREATOR = new GsonCreator<BCApp>(BCApp.class);
}
