/*
 * Abstract Parcelable base for insight results; its end date, period and duration setters discard
 * their arguments, and writeToParcel writes no bytes.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Base of the insights results, for the management APIs, which nothing in the app runs: it
 * compiles, and holds nothing.
 */
public abstract class BCInsights implements Parcelable {

    /**
     * The callers name no period, so none is listed here.
     */
    public enum BCInsightsPeriod {
    }

    public void setEndDate(Date endDate) {
    }

    public void setPeriod(BCInsightsPeriod period) {
    }

    public void setDuration(long duration) {
    }

    /**
     * Static, and the parameter is never read, so every period, null included, gives 0.
     */
    public static int getPeriodAsInt(BCInsightsPeriod period) {
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
