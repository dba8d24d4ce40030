/*
 * Holds a site's ID and custom values from JSON, a per-instance category cache and a sync flag.
 * getCategories either answers from that cache or sends a GET_CATEGORIES BCOperationRequest, whose
 * reply readResult puts under EXTRA_CATEGORIES; the result refills the cache and is posted to the
 * callback. A site is parcelled as its Gson JSON, so synced, being transient, comes back false,
 * while cached categories are included.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A site (a place holding beacons) as the beacon API gives it: ID and custom values. Parcelled as
 * its JSON. Name, team, beacon count and position are for the management APIs, predicates and
 * comparators, which nothing in the app runs: they compile, and are not kept.
 */
public class BCSite implements Parcelable {

    /**
     * Whether the device is in a site. No state is named in this build.
     */
    public enum BCSiteState {
    }

    private String id;
    private BCCustomValue[] customValues;
    /**
     * Volatile because the thread that delivers results writes it while later getCategories calls
     * read it; it stays null until a load succeeds.
     */
    private volatile BCCategory[] categories;
    /**
     * True once stored in the site cache from the API.
     */
    private transient boolean synced;

    public String getSiteID() {
        return id;
    }

    public String getName() {
        return null;
    }

    public String getTeamID() {
        return null;
    }

    public BCCustomValue[] getCustomValues() {
        return customValues;
    }

    public int getBeaconCount() {
        return 0;
    }

    public void setBeaconCount(int beaconCount) {
    }

    public Location getLocation() {
        return null;
    }

    public boolean isSynced() {
        return synced;
    }

    void setSynced(boolean synced) {
        this.synced = synced;
    }

    /**
     * Loads the site's categories from the beacon API (GET sites/{id}/categories), or takes those
     * loaded before when preferCached is set. The callback is called on the main thread.
     */
    public void getCategories(boolean preferCached, final BCSiteCallback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Read once into a local, so the check and the posted list use the same array even if a
        // load replaces the field in between.
        final BCCategory[] cached = categories;
        // An empty cached array still counts as cached, so with preferCached set an empty list is
        // posted and no request is made.
        if (preferCached && cached != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A new ArrayList each time, so the callback can change the list without
                    // touching the cache.
                    callback.onDidLoadCategories(new ArrayList<BCCategory>(Arrays.asList(cached)));
                }
            });
            return;
        }

        BCOperationRequest request = new BCOperationRequest();
        request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES);
        request.setIdentifier("sites/" + id + "/categories");
        request.siteID = id;
        request.start(new OperationListener() {
            @Override
            public void notifyComplete(Bundle bundle) {
            }

            @Override
            public void notifyFailure(BCOperation operation, final BCError error) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDidFailWithError(error);
                    }
                });
            }

            @Override
            public void notifyResult(BCOperation operation, Bundle bundle) {
                // The cache is replaced before the post, and the callback receives the same list
                // that was copied into the array.
                final List<BCCategory> loaded = bundle.getParcelableArrayList(ValteNorSDK.EXTRA_CATEGORIES);
                categories = loaded.toArray(new BCCategory[loaded.size()]);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDidLoadCategories(loaded);
                    }
                });
            }
        });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(GsonHolder.getGson().toJson(this));
    }

    public static final Creator<BCSite> CREATOR = new GsonCreator<BCSite>(BCSite.class);
}
