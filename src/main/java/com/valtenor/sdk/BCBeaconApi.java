/*
 * Represents one beacon's server-side record and sends requests about it: insights, versions,
 * updates, refreshes and moves between teams. Request methods store the caller's callback in
 * mBeaconCallback, build a request whose identifier is a path such as beacons/<id>/insights, and
 * start it with the shared mOperationCallback. That listener decodes the result by operation type
 * and reports to whichever callback was stored last. Identity and placement fields each have their
 * own lock. switchToTeam writes the new placement into the fields, pushes them through
 * updateBeacon, and then either adjusts beacon counts or restores the old values.
 */
package com.valtenor.sdk;

import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BCBeaconApi {
    private static final String TAG = "BCBeaconApi";

    /**
     * Volatile, so a write on one thread is visible to readers on others; request paths read id
     * directly rather than through getBeaconID.
     */
    protected volatile String id;
    protected volatile String teamID;

    /**
     * Each field has its own lock, so an accessor for one field never waits on an accessor for
     * another.
     */
    private final Object mBeaconIDLock = new Object();
    private final Object mTeamIDLock = new Object();


    public String getBeaconID() {
        synchronized (mBeaconIDLock) {
            return id;
        }
    }

    public void setBeaconID(String value) {
        synchronized (mBeaconIDLock) {
            id = value;
        }
    }
    public String getTeamID() {
        synchronized (mTeamIDLock) {
            return teamID;
        }
    }

    public void setTeamID(String value) {
        synchronized (mTeamIDLock) {
            teamID = value;
        }
    }


    /**
     * Every request method overwrites this, so if two requests overlap, both results reach the
     * later caller's callback.
     */
    protected BCBeaconCallback mBeaconCallback;

    /**
     * No-op implementation of every beacon callback, so an anonymous subclass overrides only the
     * events it needs, as switchToTeam does for update success and failure.
     */
    class BeaconCallbackAdapter implements BCBeaconCallback {

        @Override
        public void onDidUpdateBeacon() {
        }

        @Override
        public void onDidLoadBeaconInsights(BCBeaconInsights beaconInsights) {

        }

        @Override
        public void onDidGetBeaconVersion(BCBeaconVersion ver) {

        }

        @Override
        public void onDidGetLatestBeaconVersion(BCBeaconVersion ver) {
        }

        @Override
        public void onDidConfirmBeaconVersion() {
        }

        @Override
        public void onDidRefreshBeacon() {

        }

        @Override
        public void onDidGetLatestBeacon(BCBeacon latestBeacon) {
        }

        @Override
        public void onDidFailWithError(BCError error) {

        }
    }

    /**
     * No-op team callback; switchToTeam subclasses it to receive only the loaded categories or an
     * error.
     */
    class TeamCallbackAdapter implements BCTeamCallback {

        @Override
        public void onDidUpdateTeam() {

        }

        @Override
        public void onDidLoadApps(List<BCApp> apps) {

        }

        @Override
        public void onDidCreateApp(BCApp app) {

        }

        @Override
        public void onDidDeleteApp() {

        }

        @Override
        public void onDidLoadTeammates(List<BCPerson> teammates) {

        }

        @Override
        public void onDidLoadSites(List<BCSite> sites) {

        }

        @Override
        public void onDidCreateSite(BCSite site) {

        }

        @Override
        public void onDidDeleteSite() {

        }

        @Override
        public void onDidLoadBeaconRegions(List<BCBeaconRegion> beaconRegions) {

        }

        @Override
        public void onDidLoadCategories(List<BCCategory> categories) {

        }

        @Override
        public void onDidCreateCategory(BCCategory category) {

        }

        @Override
        public void onDidCreateCategories(List<BCCategory> categories) {

        }

        @Override
        public void onDidDeleteCategory() {

        }

        @Override
        public void onDidLoadBeacons(List<BCBeacon> beacons) {

        }


        @Override
        public void onDidLoadTeamInvites(List<BCTeamInvite> teamInvites) {

        }

        @Override
        public void onDidSendTeamInvite(BCTeamInvite teamInvite) {

        }

        @Override
        public void onDidLoadAlerts(List<BCAlert> alerts) {

        }

        @Override
        public void onDidLoadTeamInsights(BCTeamInsights teamInsights) {

        }

        @Override
        public void onDidFailWithError(BCError error) {

        }


    }

    /**
     * One listener shared by all requests of this object; it picks the decoding step by the
     * completed operation's type and skips the report when mBeaconCallback is null.
     */
    protected OperationListener mOperationCallback = new OperationListener() {
        @Override
        public void notifyComplete(Bundle result) {

        }

        @Override
        public void notifyResult(BCOperation completeOperation, Bundle result) {

            if (completeOperation.getType() == (BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_BEACON)) {
                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidUpdateBeacon();
                }
            } else if (completeOperation.getType() == (BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_INSIGHTS)) {
                // Insights arrive as a JSON string parsed with the shared Gson. The end date,
                // period and duration saved by getBeaconInsightsForEndDate are then set on the
                // result, overwriting whatever the JSON held for them.
                BCBeaconInsights ins = GsonHolder.getGson().fromJson(result.getString(ValteNorSDK.EXTRA_JSON_DATA), BCBeaconInsights.class);
                if(mEndDate != null )
                {
                    ins.setEndDate(mEndDate);
                }

                if(mPeriod != null )
                {
                    ins.setPeriod(mPeriod);
                }

                if(mDuration != null)
                {
                    ins.setDuration(mDuration);
                }

                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidLoadBeaconInsights(ins);
                }
            } else if (completeOperation.getType() == (BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_VERSION)) {
                // Both version operations carry their result as a parcelable under the same key;
                // only the callback method differs.
                BCBeaconVersion ver = result.getParcelable("EXTRA_BEACON_VERSION");
                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidGetBeaconVersion(ver);
                }

            } else if (completeOperation.getType() == (BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION)) {
                BCBeaconVersion ver = result.getParcelable("EXTRA_BEACON_VERSION");
                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidGetLatestBeaconVersion(ver);
                }
            } else if (completeOperation.getType() == (BCOperation.BCOperationType.BC_OPERATION_TYPE_CONFIRM_BEACON_VERSION)) {
                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidConfirmBeaconVersion();
                }
            } else if (completeOperation.getType() == (BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID)) {
                // A refresh writes the fetched beacon into the shared beacon cache before
                // onDidRefreshBeacon fires.
                BCBeacon beacon = result.getParcelable("ValteNorSDK_BEACON");

                // Wrap the single refreshed beacon in a list for the beacon cache
                List<BCBeacon> beacons = new ArrayList<>();
                beacons.add(beacon);
                CacheManager.Holder.INSTANCE.getBeaconCache().updateBeacons(beacons,null,false);

                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidRefreshBeacon();
                }
            } else if (completeOperation.getType() == (BCOperation.BCOperationType.BC_OPERATION_TYPE_MOVE_BEACON)) {
                // A move has no payload to decode; success is reported through onDidRefreshBeacon
                // without touching the cache.
                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidRefreshBeacon();
                }
            } else if (completeOperation.getType() == (BCOperation.BCOperationType.BC_OPERATION_TYPE_LATEST_BEACON)) {
                // Same key as a refresh, but the beacon goes straight to the callback and the
                // cache is left alone.
                BCBeacon beacon = result.getParcelable("ValteNorSDK_BEACON");
                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidGetLatestBeacon(beacon);
                }
            } else if (completeOperation.getType() == (BCOperation.BCOperationType.BC_OPERATION_TYPE_DOWNLOAD_OTA_FILE)) {
                BCBeaconFirmware fw = result.getParcelable("ValteNorSDK_BEACON_FIRMWARE");
            }
        }

        @Override
        public void notifyFailure(BCOperation completeOperation, BCError error) {

            // Failures of every operation type go to the same callback method.
            if (mBeaconCallback != null) {
                mBeaconCallback.onDidFailWithError(error);
            }

        }
    };

    /**
     * Guarded per field like id and teamID, though switchToTeam writes siteID, siteName and
     * categories directly without taking their locks.
     */
    protected volatile String siteID;
    protected volatile String siteName;
    protected volatile BCCategory[] categories;
    protected volatile BCCustomValue[] customValues;

    private final Object mSiteIDLock = new Object();
    private final Object mSiteNameLock = new Object();
    private final Object mCategoriesLock = new Object();
    private final Object mCustomValuesLock = new Object();

    /**
     * Context of the last insights request, read by mOperationCallback when the result arrives;
     * not guarded by any lock.
     */
    private Date mEndDate;
    private BCInsights.BCInsightsPeriod mPeriod;
    private Long mDuration;


    public String getSiteID() {
        synchronized (mSiteIDLock) {
            {
                return siteID;
            }
        }
    }

    public void setSiteID(String value) {
        synchronized (mSiteIDLock) {
            {
                siteID = value;
            }
        }
    }


    public String getSiteName() {
        synchronized (mSiteNameLock) {
            {
                return siteName;
            }
        }
    }

    public void setSiteName(String value) {
        synchronized (mSiteNameLock) {
            {
                siteName = value;
            }
        }
    }


    public BCCategory[] getCategories() {
        synchronized (mCategoriesLock) {
            {
                return categories;
            }
        }
    }

    public void setCategories(BCCategory[] value) {
        synchronized (mCategoriesLock) {
            {
                categories = value;
            }
        }
    }


    public BCCustomValue[] getCustomValues() {
        synchronized (mCustomValuesLock) {
            {
                return customValues;
            }
        }
    }

    public void setCustomValues(BCCustomValue[] value) {
        synchronized (mCustomValuesLock) {
            {
                customValues = value;
            }
        }
    }

    /**
     * Requests beacons/<id>/insights. The arguments are kept in fields so the listener can attach
     * them to the returned insights. Sent parameters: the formatted end date, the period's integer
     * code, the duration as decimal text (7 becomes "7") and the timezone offset from DateUtils.
     */
    public void getBeaconInsightsForEndDate(Date endDate, BCInsights.BCInsightsPeriod period, long duration, BCBeaconCallback cb) {

        mBeaconCallback = cb;
        mEndDate = endDate;
        mPeriod = period;
        mDuration = duration;

        BCOperationRequest req = new BCOperationRequest();
        req.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_INSIGHTS);
        req.setIdentifier("beacons/" + this.id + "/insights");


        String endDateString = BCAccountManagerUtils.formatDate(endDate);
        String periodString = String.valueOf(BCInsights.getPeriodAsInt(period));
        String durationString = String.valueOf(duration);
        String offsetString = DateUtils.getTimezoneOffset();

        Map<String, String> params = new HashMap<String, String>();
        params.put("endDate", endDateString);
        params.put("period", periodString);
        params.put("duration", durationString);
        params.put("offset", offsetString);

        req.parameters = params;
        req.start(mOperationCallback);
    }

    /**
     * Moves this beacon through the beacontransfer endpoint. The body is a map turned into JSON by
     * Gson and then into a JSONObject; beaconIDs is a one-element list with this beacon's id and
     * keepCategories is 1 or 0. Success is reported as onDidRefreshBeacon.
     */
    public void moveBeaconToTeam(BCTeam toTeam, BCSite toSite, boolean withCategories, BCBeaconCallback cb) {
        mBeaconCallback = cb;

        String json = "";
        try {
            Map map = new HashMap();
            map.put("teamID", toTeam.getTeamID());
            map.put("siteID", toSite.getSiteID());
            map.put("beaconIDs", Arrays.asList(this.getBeaconID()));
            map.put("keepCategories", withCategories ? 1 : 0);

            Gson gson = GsonHolder.getGson();
            json = gson.toJson(map);
            JSONObject obj = new JSONObject(json);

            BCBeaconTransferRequest req = new BCBeaconTransferRequest();
            req.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_MOVE_BEACON);
            req.setIdentifier("beacontransfer");
            req.body = obj;

            req.start(mOperationCallback, null);

        } catch (JSONException e) {
            // A JSONException is only logged; no request starts and cb gets no callback, the same
            // as in updateBeacon.
            Log.e(TAG, e.toString());
        }


    }

    /**
     * Sends beaconApi's fields, serialized with BCBeacon.class as the declared type, as the body
     * of an update to beacons/<id>. The path uses this object's id, not beaconApi's; switchToTeam
     * passes this object itself.
     */
    public void updateBeacon(BCBeaconApi beaconApi, BCBeaconCallback cb) {
        mBeaconCallback = cb;

        String json = "";
        try {
            Gson gson = GsonHolder.getGson();
            json = gson.toJson(beaconApi, BCBeacon.class);
            JSONObject obj = new JSONObject(json);

            BCBeaconUpdateRequest req = new BCBeaconUpdateRequest();
            req.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_BEACON);
            req.setIdentifier("beacons/" + this.id);
            req.body = obj;
            req.execute(mOperationCallback);

        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }

    }


    /**
     * Captures where the beacon is now so a failure can restore it: the team from the logged-in
     * person's cache, the site only when siteID is non-empty, and the current category array. When
     * categories should be kept and there are any, the target team's categories are loaded first
     * and passed on; otherwise the beacon ends up with none.
     */
    public void switchToTeam(final BCTeam toTeam, final BCSite toSite, boolean withCategories, BCBeaconCallback cb) {
        mBeaconCallback = cb;
        final BCBeaconCallback callback = cb;

        BCPerson loggedInPerson = SdkCore.SdkComponents.context.getAccountManager().getLoggedInPerson();
        final BCTeam fromTeam = loggedInPerson.getCachedTeamWithTeamID(this.teamID);
        final BCSite fromSite = (siteID != null && siteID.length() > 0) ? fromTeam.getCachedSiteWithSiteID(siteID) : null;
        final BCCategory[] origCategories = this.categories;

        if (withCategories && this.categories != null && this.categories.length > 0) {
            toTeam.getCategories(true, new TeamCallbackAdapter(){

                @Override
                public void onDidLoadCategories(List<BCCategory> categories) {
                    BCCategory[] toCategories = categories.toArray(new BCCategory[categories.size()]);
                    switchToTeam(toTeam, toSite, toCategories, fromTeam, fromSite, origCategories, callback);
                }

                @Override
                public void onDidFailWithError(BCError error) {
                    // The second overload has not run yet, so the fields are still unchanged when
                    // this error is reported.
                    callback.onDidFailWithError(error);
                }
            });

        } else {
            BCCategory[] toCategories = null;
            switchToTeam(toTeam, toSite, toCategories, fromTeam, fromSite, origCategories, callback);
        }
    }

    /**
     * Writes the target placement into the fields before updateBeacon, which serializes this
     * object and must see the new values; a null team or site clears the matching fields.
     * updateBeacon then replaces mBeaconCallback with the adapter below, which forwards to cb.
     */
    public void switchToTeam(final BCTeam toTeam, final BCSite toSite, BCCategory[] toCategories, final BCTeam fromTeam, final BCSite fromSite, final BCCategory[] fromCategories, BCBeaconCallback cb) {
        mBeaconCallback = cb;

        final BCBeaconCallback callback = cb;

        this.teamID = (toTeam != null) ? toTeam.getTeamID() : null;
        this.siteID = (toSite != null) ? toSite.getSiteID() : null;
        this.siteName = (toSite != null) ? toSite.getName() : null;
        this.categories = toCategories;

        final BCBeaconApi self = this;

        this.updateBeacon(self,new BeaconCallbackAdapter() {

            @Override
            public void onDidUpdateBeacon() {

                // Counts follow the move, for example from team 5 to 4 and target team 2 to 3; a
                // site's count changes only when its team is non-null.
                if (fromTeam != null) {
                    fromTeam.setBeaconCount(fromTeam.getBeaconCount() - 1);
                    if (fromSite != null) {
                        fromSite.setBeaconCount(fromSite.getBeaconCount() - 1);
                    }
                }

                if (toTeam != null) {
                    toTeam.setBeaconCount(toTeam.getBeaconCount() + 1);
                    if (toSite != null) {
                        toSite.setBeaconCount(toSite.getBeaconCount() + 1);
                    }
                }

                callback.onDidUpdateBeacon();
            }

            @Override
            public void onDidFailWithError(BCError error) {
                // Puts back the values captured before the switch, so the object holds its earlier
                // placement again.
                self.teamID = (fromTeam != null) ? fromTeam.getTeamID() : null;
                self.siteID = (fromSite != null) ? fromSite.getSiteID() : null;
                self.siteName = (fromSite != null) ? fromSite.getName() : null;
                self.categories = fromCategories;
                callback.onDidFailWithError(error);
            }

        });


    }


    /**
     * Only builds a paginator over beacons/<id>/versions; nothing is sent here.
     */
    public BCBeaconVersionPaginator getBeaconVersionPaginator() {
        String identifier = "beacons/" + id + "/versions";
        BCBeaconVersionPaginator versionPaginator = new BCBeaconVersionPaginator(identifier);
        return versionPaginator;
    }

    /**
     * Fetches beacons/<id>/versions/<version>; a null version becomes the text null in the path.
     */
    public void getBeaconVersion(Integer version, BCBeaconCallback cb) {
        mBeaconCallback = cb;

        BCOperationRequest req = new BCOperationRequest();
        req.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_VERSION);
        req.setIdentifier("beacons/" + this.id + "/versions/" + version);
        req.start(mOperationCallback);
    }

    public void getLatestBeaconVersion(BCBeaconCallback cb) {
        mBeaconCallback = cb;

        BCOperationRequest req = new BCOperationRequest();
        req.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION);
        req.setIdentifier("beacons/" + this.id + "/versions/latest");
        req.start(mOperationCallback);
    }

    /**
     * Confirms with an update request whose body is an empty JSON object; success carries no data.
     */
    public void confirmBeaconVersion(Integer version, BCBeaconCallback cb) {
        mBeaconCallback = cb;

        BCBeaconUpdateRequest req = new BCBeaconUpdateRequest();
        req.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CONFIRM_BEACON_VERSION);
        req.setIdentifier("beacons/" + this.id + "/versions/" + version + "/confirm");
        req.body = new JSONObject();
        req.execute(mOperationCallback);
    }

    public void refreshBeacon(BCBeaconCallback cb) {
        mBeaconCallback = cb;

        BCOperationRequest req = new BCOperationRequest();
        req.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID);
        req.setIdentifier("beacons/" + this.id);
        req.start(mOperationCallback);
    }

    /**
     * Same path as refreshBeacon plus version=latest; the beacon goes to onDidGetLatestBeacon and
     * is not written to the cache.
     */
    public void getLatestBeacon(BCBeaconCallback cb) {
        mBeaconCallback = cb;

        BCOperationRequest req = new BCOperationRequest();
        req.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_LATEST_BEACON);
        req.setIdentifier("beacons/" + this.id);
        Map<String, String> params = new HashMap<String, String>();
        params.put("version", "latest");
        req.parameters = params;
        req.start(mOperationCallback);
    }



}
