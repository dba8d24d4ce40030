package com.valtenor.sdk;

import android.os.Parcel;

/**
 * Insights loaded for one app.
 */
public class BCAppInsights extends BCInsights {

    public static final Creator<BCAppInsights> CREATOR = new Creator<BCAppInsights>() {
        @Override
        public BCAppInsights createFromParcel(Parcel source) {
            return GsonHolder.getGson().fromJson(source.readString(), BCAppInsights.class);
        }

        @Override
        public BCAppInsights[] newArray(int size) {
            return new BCAppInsights[size];
        }
    };
}
