package com.valtenor.sdk;

import android.os.Parcel;

/**
 * Insights loaded for one category.
 */
public class BCCategoryInsights extends BCInsights {

    public static final Creator<BCCategoryInsights> CREATOR = new Creator<BCCategoryInsights>() {
        @Override
        public BCCategoryInsights createFromParcel(Parcel source) {
            return GsonHolder.getGson().fromJson(source.readString(), BCCategoryInsights.class);
        }

        @Override
        public BCCategoryInsights[] newArray(int size) {
            return new BCCategoryInsights[size];
        }
    };
}
