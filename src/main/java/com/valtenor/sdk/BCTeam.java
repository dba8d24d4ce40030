package com.valtenor.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A team of the beacon API: its ID, name, owner and beacon count. It travels in Bundles as a
 * Parcelable, written as its Gson text.
 */
public class BCTeam implements Parcelable {

    private String teamID;
    private String name;
    private BCPerson owner;
    private int beaconCount;

    public String getTeamID() {
        return teamID;
    }

    public String getName() {
        return name;
    }

    public BCPerson getOwner() {
        return owner;
    }

    public int getBeaconCount() {
        return beaconCount;
    }

    public void setBeaconCount(int beaconCount) {
        this.beaconCount = beaconCount;
    }

    /**
     * The cached site with this ID if it belongs to this team, otherwise null.
     */
    public BCSite getCachedSiteWithSiteID(String siteID) {
        BCSite site = CacheManager.Holder.INSTANCE.getSiteCache().getSiteWithSiteID(siteID);
        return (site != null && teamID != null && teamID.equals(site.getTeamID())) ? site : null;
    }

    /**
     * Loads the team's categories from the beacon API, on the SDK's operation thread. The team
     * keeps no categories, so preferCached has no cache to use.
     */
    public void getCategories(boolean preferCached, final BCTeamCallback callback) {
        BCOperationRequest request = new BCOperationRequest();
        request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES);
        request.setIdentifier("teams/" + teamID + "/categories");
        request.start(new OperationListener() {
            @Override
            public void notifyComplete(Bundle bundle) {
            }

            @Override
            public void notifyFailure(BCOperation operation, BCError error) {
                callback.onDidFailWithError(error);
            }

            @Override
            public void notifyResult(BCOperation operation, Bundle bundle) {
                List<BCCategory> categories = bundle.getParcelableArrayList(ValteNorSDK.EXTRA_CATEGORIES);
                callback.onDidLoadCategories(categories);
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

    public static final Creator<BCTeam> CREATOR = new Creator<BCTeam>() {
        @Override
        public BCTeam createFromParcel(Parcel source) {
            return GsonHolder.getGson().fromJson(source.readString(), BCTeam.class);
        }

        @Override
        public BCTeam[] newArray(int size) {
            return new BCTeam[size];
        }
    };
}
