/*
 * Each request method builds an operation and records its callback in requestCallbacks. It then
 * starts the operation with one shared OperationListener. When a result or failure comes back, the
 * listener removes that callback and dispatches on the operation type. Beacon and site results
 * also refresh AppApiCache before the callback runs. getBeacons and getSites can instead answer at
 * once from that cache. Identifiers are built from id and teamID, so both must be set before the
 * requests that use them.
 */
package com.valtenor.sdk;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends app, beacon, site, token and insight requests and reports each result to the BCAppCallback
 * given with its request, also when requests overlap.
 */
public class BCAppApi {

    /**
     * The one listener created in the constructor; every request passes it to start.
     */
    private OperationListener mOperationCallback;

    private static final String TAG = "BCApp";

    protected String id;
    protected String teamID;

    /**
     * Overwritten by every request method, but it is read only on the cached-answer paths of
     * getBeacons and getSites; network results use requestCallbacks instead.
     */
    protected BCAppCallback mAppCallback;
    /**
     * The callback of each request sent and not yet answered.
     */
    private final Map<BCOperation, BCAppCallback> requestCallbacks = Collections.synchronizedMap(new HashMap<BCOperation, BCAppCallback>());

    /**
     * Written by getAppInsightsForEndDate and read when an insights result arrives, so they hold
     * the values of the most recent insights call.
     */
    private Date mEndDate;
    private BCInsights.BCInsightsPeriod mPeriod;
    private Long mDuration;

    public String getAppID() {
        return this.id;
    }

    public void setAppID(String value) {
        this.id = value;
    }

    public String getTeamID() {
        return this.teamID;
    }

    public void setTeamID(String value) {
        this.teamID = value;
    }

    public BCAppApi(){

        final BCAppApi appApi = this;

        // One handler serves all requests and dispatches on the operation type. A success reaches
        // only the matching callback method of the request's callback, and any failure goes to its
        // onDidFailWithError. Nothing is reported when no callback is set.
        this.mOperationCallback = new OperationListener() {
            @Override
            public final void notifyResult(BCOperation operation, Bundle result) {
                // The entry is removed before the type check, so it is freed for every operation
                // type. An operation with no entry yields null, and then no callback runs.
                BCAppCallback appCallback = appApi.requestCallbacks.remove(operation);

                if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_APP) {
                    if (appCallback != null) {
                        appCallback.onDidUpdateApp();
                    }
                }
                else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_TOKEN) {
                    String appToken = result.getString("ValteNorSDK_APP_TOKEN");
                    if (appCallback != null) {
                        appCallback.onDidGetAppToken(appToken);
                    }
                }
                else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS){

                    ArrayList<BCBeacon> beacons = result.getParcelableArrayList("ValteNorSDK_BEACONS");

                    // The cache is updated before the callback, so a getCachedBeacons call made
                    // inside onDidLoadBeacons already sees the new beacons.
                    AppApiCache.Holder.INSTANCE.getBeaconCache().updateBeacons(beacons, null, true);

                    if (appCallback != null) {
                        appCallback.onDidLoadBeacons(beacons);
                    }
                }
                else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITES){

                    ArrayList<BCSite> sites = result.getParcelableArrayList("ValteNorSDK_SITES");

                    // A failed cache update is only logged; the callback still receives the sites.
                    try {
                        AppApiCache.Holder.INSTANCE.getSiteCache().updateSites(sites, true);
                    }
                    catch (Exception e){
                        Log.e(TAG, e.toString());
                    }

                    if (appCallback != null) {
                        appCallback.onDidLoadSites(sites);
                    }
                }
                else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_INSIGHTS){

                    // Each of these three values is overwritten only when it is non-null, so
                    // before the first insights call the values from the result stay in place.
                    BCAppInsights appInsights = result.getParcelable("ValteNorSDK_APP_INSIGHTS");

                    if (appApi.mEndDate != null){
                        appInsights.setEndDate(appApi.mEndDate);
                    }

                    if (appApi.mPeriod != null){
                        appInsights.setPeriod(appApi.mPeriod);
                    }

                    if (appApi.mDuration != null){
                        appInsights.setDuration(appApi.mDuration);
                    }

                    if (appCallback != null) {
                        appCallback.onDidLoadAppInsights(appInsights);
                    }
                }
            }

            // Completion carries no operation, so no callback can be looked up here.
            @Override
            public final void notifyComplete(Bundle result) {
            }

            @Override
            public final void notifyFailure(BCOperation operation, BCError error) {
                BCAppCallback appCallback = appApi.requestCallbacks.remove(operation);
                if (appCallback != null) {
                    appCallback.onDidFailWithError(error);
                }
            }
        };
    }

    // -------------- conveniences for cached Beacons and Sites -------------- //

    public Date getCachedBeaconsAt(){
        return AppApiCache.Holder.INSTANCE.getBeaconCache().getCachedAt();
    }

    public List<BCBeacon> getCachedBeacons(){
        return AppApiCache.Holder.INSTANCE.getBeaconCache().getAllBeacons();
    }

    public boolean hasBeaconsCacheExpired(){
        return AppApiCache.Holder.INSTANCE.getBeaconCache().hasBeaconsExpired();
    }

    public Date getCachedSitesAt(){
        return AppApiCache.Holder.INSTANCE.getSiteCache().getCachedAt();
    }

    public List<BCSite> getCachedSites(){
        // Cached sites are passed through BeaconRangingUtils.sortSites before they are returned.
        return BeaconRangingUtils.sortSites(AppApiCache.Holder.INSTANCE.getSiteCache().getAllSites(), true);
    }

    public boolean hasSitesCacheExpired(){
        return AppApiCache.Holder.INSTANCE.getSiteCache().hasSitesExpired();
    }

    // -------------- public API: app, beacons, sites -------------- //

    public void updateApp(BCApp app, BCAppCallback appCallback) {

        this.mAppCallback = appCallback;

        try {

            // The app is serialized with Gson and then parsed into a JSONObject. On a
            // JSONException the error is logged, no request starts and the callback is never
            // registered or called.
            JSONObject appJsonObject = new JSONObject(GsonHolder.getGson().toJson(app, BCApp.class));
            AppUpdateRequest appUpdateRequest = new AppUpdateRequest();

            appUpdateRequest.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_APP);
            appUpdateRequest.setIdentifier("apps/" + this.id);
            appUpdateRequest.body = appJsonObject;

            // The callback is registered before start. If the result arrived before the put,
            // remove would find nothing and the callback would be skipped.
            requestCallbacks.put(appUpdateRequest, appCallback);
            appUpdateRequest.start(mOperationCallback);
        }
        catch (JSONException e){
            Log.e(TAG, e.toString());
        }
    }

    public void getBeacons(boolean preferCached, BCAppCallback appCallback) {

        this.mAppCallback = appCallback;

        // A request is sent when preferCached is false, or when it is true but the cache has
        // expired. Only preferCached true with a fresh cache answers from memory.
        if (!preferCached || hasBeaconsCacheExpired()) {
            CacheRefreshRequest beaconsRequest = new CacheRefreshRequest();

            beaconsRequest.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS);
            beaconsRequest.setIdentifier("beacons");
            // The modifiedAfter parameter is added only when the cache holds a last-modified date.
            // Otherwise the request carries no parameters.
            Date modifiedAfter = AppApiCache.Holder.INSTANCE.getBeaconCache().getLastModifiedAt();
            if (modifiedAfter != null) {
                Map<String, String> queryParams = new HashMap<String, String>();
                queryParams.put("modifiedAfter", BCAccountManagerUtils.formatDate(modifiedAfter));
                beaconsRequest.parameters = queryParams;
            }

            requestCallbacks.put(beaconsRequest, appCallback);
            beaconsRequest.start(mOperationCallback, null);
        }
        else{
            // This answer is given synchronously on the caller's thread, and no entry is added to
            // requestCallbacks.
            if (this.mAppCallback != null) {
                this.mAppCallback.onDidLoadBeacons(this.getCachedBeacons());
            }
        }
    }

    public void getSites(boolean preferCached, BCAppCallback appCallback) {

        this.mAppCallback = appCallback;

        // Same choice as getBeacons: a request is sent unless preferCached is true and the site
        // cache is still fresh.
        if (!preferCached || hasSitesCacheExpired()) {
            CacheRefreshRequest sitesRequest = new CacheRefreshRequest();
            sitesRequest.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITES);
            sitesRequest.setIdentifier("sites");
            Date modifiedAfter = AppApiCache.Holder.INSTANCE.getSiteCache().getLastModifiedAt();
            if (modifiedAfter != null) {
                Map<String, String> queryParams = new HashMap<String, String>();
                queryParams.put("modifiedAfter", BCAccountManagerUtils.formatDate(modifiedAfter));
                sitesRequest.parameters = queryParams;
            }
            requestCallbacks.put(sitesRequest, appCallback);
            sitesRequest.start(mOperationCallback, null);
        }
        else{
            // The cached answer goes through getCachedSites, so it arrives sorted like any other
            // cached read.
            if (this.mAppCallback != null) {
                this.mAppCallback.onDidLoadSites(this.getCachedSites());
            }
        }
    }

    // -------------- Get App Token -------------- //

    public void getAppToken(BCApp app, String appToken, BCAppCallback appCallback) {

        this.mAppCallback = appCallback;

        // The identifier uses id, so setAppID must come first. The token key is read in the shared
        // handler.
        AppQueryRequest operationRequest = new AppQueryRequest();

        operationRequest.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_TOKEN);
        // The token comes back through the shared handler under the key ValteNorSDK_APP_TOKEN.
        operationRequest.setIdentifier("apps/" + this.id + "/requestapptoken");

        requestCallbacks.put(operationRequest, appCallback);
        operationRequest.start(mOperationCallback);
    }

    // -------------- public API: app insights -------------- //

    public void getAppInsightsForEndDate(Date endDate, BCInsights.BCInsightsPeriod period, long duration, BCAppCallback appCallback) {

        this.mAppCallback = appCallback;
        this.mEndDate = endDate;
        this.mPeriod = period;
        // The long duration is boxed into mDuration. After any insights call it is therefore
        // non-null, and the handler always applies it.
        this.mDuration = duration;

        AppQueryRequest operationRequest = new AppQueryRequest();

        operationRequest.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_INSIGHTS);
        operationRequest.setIdentifier("teams/" + this.teamID + "/apps/" + this.id + "/insights");

        // Every query value is a string. For example, duration 7 becomes "7", and the period is
        // sent as the integer from BCInsights.getPeriodAsInt.
        String endDateString = BCAccountManagerUtils.formatDate(endDate);
        String periodString = String.valueOf(BCInsights.getPeriodAsInt(period));
        String durationString = String.valueOf(duration);
        // The offset from DateUtils.getTimezoneOffset is sent with the other query values.
        String timeOffsetString = DateUtils.getTimezoneOffset();

        Map<String, String> queryParams = new HashMap<String, String>();
        queryParams.put("endDate", endDateString);
        queryParams.put("period", periodString);
        queryParams.put("duration", durationString);
        queryParams.put("offset", timeOffsetString);

        operationRequest.parameters = queryParams;

        // As in the other request methods, the callback goes into the map before start so the
        // handler can find it.
        requestCallbacks.put(operationRequest, appCallback);
        operationRequest.start(mOperationCallback);
    }
}
