package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One stored version of a beacon's settings.
 */
public class BCBeaconVersion implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<BCBeaconVersion> CREATOR = new Creator<BCBeaconVersion>() {
        @Override
        public BCBeaconVersion createFromParcel(Parcel source) {
            return new BCBeaconVersion();
        }

        @Override
        public BCBeaconVersion[] newArray(int size) {
            return new BCBeaconVersion[size];
        }
    };
}
