package com.valtenor.sdk;

import android.os.Parcel;

/**
 * Insights loaded for one beacon.
 */
public class BCBeaconInsights extends BCInsights {

    public static final Creator<BCBeaconInsights> CREATOR = new Creator<BCBeaconInsights>() {
        @Override
        public BCBeaconInsights createFromParcel(Parcel source) {
            return GsonHolder.getGson().fromJson(source.readString(), BCBeaconInsights.class);
        }

        @Override
        public BCBeaconInsights[] newArray(int size) {
            return new BCBeaconInsights[size];
        }
    };
}
