/*
 * The only state is the name, which Gson fills from JSON. A category is parcelled by writing its
 * Gson JSON as one string, and CREATOR rebuilds it through GsonCreator.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A category of a site or beacon, as the beacon API gives it. Parcelled as its JSON.
 */
public class BCCategory implements Parcelable {

    private String name;

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(GsonHolder.getGson().toJson(this));
    }

    public static final Creator<BCCategory> CREATOR = new GsonCreator<BCCategory>(BCCategory.class);
}
