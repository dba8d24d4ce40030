package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Base of the insights results: the end date, period and duration that a request asked for. The
 * subclasses travel in Bundles as Parcelables, written as their Gson text.
 */
public abstract class BCInsights implements Parcelable {

    /**
     * The callers name no period, so none is listed here.
     */
    public enum BCInsightsPeriod {
    }

    protected Date endDate;
    protected BCInsightsPeriod period;
    protected long duration;

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setPeriod(BCInsightsPeriod period) {
        this.period = period;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * The period's position in BCInsightsPeriod, which insight requests send as the period.
     */
    public static int getPeriodAsInt(BCInsightsPeriod period) {
        return period.ordinal();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(GsonHolder.getGson().toJson(this));
    }
}
