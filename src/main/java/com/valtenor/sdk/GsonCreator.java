/*
 * Rebuilds a parcelled model by reading one string from the parcel and parsing it as JSON for the
 * class given at construction. The model's writeToParcel must therefore write its Gson text with
 * writeString.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;

/**
 * The Parcelable.Creator of the models that are parcelled as their Gson text.
 */
final class GsonCreator<T> implements Parcelable.Creator<T> {

    private final Class<T> type;

    GsonCreator(Class<T> type) {
        this.type = type;
    }

    @Override
    public T createFromParcel(Parcel source) {
        return GsonHolder.getGson().fromJson(source.readString(), type);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T[] newArray(int size) {
        // Reflection is needed here because a generic T[] cannot be created with new.
        return (T[]) Array.newInstance(type, size);
    }
}
