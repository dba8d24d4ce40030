/*
 * Fetches one beacon API resource and turns the reply into a Bundle. start records the listener
 * and queues the operation; execute, run later from the queue, marks the operation executing,
 * issues the GET, marks it finished and calls deliver. deliver and readResult are static and
 * shared with BCOperationRequest and BCBeaconUpdateRequest, so all three report results the same
 * way.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A GET of the beacon API resource named by the identifier, with the iBeacon key, when set, as a
 * query parameter. The sites and beacons read are stored in the caches, and passed to the listener
 * in a Bundle under the ValteNorSDK_* keys. Only BCOperation.needsRefresh, which nothing calls,
 * reads the other fields.
 */
final class BCGetOperation extends BCOperation {

    String iBeaconKey;
    String bluetoothAddress;
    String siteID;
    Location location;

    private OperationListener listener;

    /**
     * Hands the operation to the service's queue, or to the SDK's own when there is no service.
     */
    public final void start(OperationListener listener, ServiceInterface service) {
        this.listener = listener;
        if (service != null) {
            service.submitOperation(this);
        } else {
            SdkCore.SdkComponents.context.submit(this);
        }
    }

    @Override
    final void execute() {
        setState(BCOperationState.BC_OPERATION_EXECUTING_STATE);
        Map<String, String> query = new HashMap<String, String>();
        // Without a key the query map stays empty; bluetoothAddress, siteID and location never
        // become part of the query.
        if (iBeaconKey != null) {
            query.put("iBeaconKey", iBeaconKey);
        }
        HttpRequest request = SdkCore.SdkComponents.context.createRequest(getIdentifier(), query);
        request.get();
        // The operation is marked finished before delivery, so listeners see it finished even when
        // the reply is a failure.
        setState(BCOperationState.BC_OPERATION_FINISHED_STATE);
        deliver(this, listener, request);
    }

    /**
     * Reports a request's outcome to the listener: a failure with the HTTP code (or -1), or the
     * reply read for the operation's type.
     */
    static void deliver(BCOperation operation, OperationListener listener, HttpRequest request) {
        // With no listener the reply is dropped unread: nothing is parsed and, for site or beacon
        // types, the caches are not updated.
        if (listener == null) {
            return;
        }
        if (!request.response.isSuccess()) {
            listener.notifyFailure(operation, new BCError(request.response.code, request.response.message));
            return;
        }
        Bundle result;
        try {
            result = readResult(operation.getType(), request.responseBody);
        } catch (JsonParseException e) {
            listener.notifyFailure(operation, new BCError(-1, e.toString()));
            return;
        }
        listener.notifyResult(operation, result);
    }

    /**
     * Reads a reply body for the operation types the SDK sends. A site or beacons go into the
     * caches; any other type's body is passed on as text under EXTRA_JSON_DATA.
     */
    private static Bundle readResult(BCOperationType type, String body) {
        Gson gson = GsonHolder.getGson();
        CacheManager cacheManager = CacheManager.Holder.INSTANCE;
        Bundle result = new Bundle();
        switch (type) {
            case BC_OPERATION_TYPE_VERIFY_APP_WITH_TOKEN:
                result.putParcelable(ValteNorSDK.EXTRA_APP, gson.fromJson(body, BCApp.class));
                break;
            case BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID: {
                BCSite site = gson.fromJson(body, BCSite.class);
                // The site goes into the site cache before it is returned, so the cache is updated
                // even if the listener ignores the result.
                cacheManager.getSiteCache().updateSite(site);
                result.putParcelable(ValteNorSDK.EXTRA_SITE, site);
                break;
            }
            case BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY: {
                // The array is copied into an ArrayList because putParcelableArrayList requires
                // one; Arrays.asList alone gives a fixed-size list.
                ArrayList<BCBeacon> beacons = new ArrayList<BCBeacon>(Arrays.asList(gson.fromJson(body, BCBeacon[].class)));
                cacheManager.getBeaconCache().updateBeacons(beacons, null, false);
                result.putParcelableArrayList(ValteNorSDK.EXTRA_BEACONS, beacons);
                break;
            }
            case BC_OPERATION_TYPE_GET_CATEGORIES:
                result.putParcelableArrayList(ValteNorSDK.EXTRA_CATEGORIES,
                        new ArrayList<BCCategory>(Arrays.asList(gson.fromJson(body, BCCategory[].class))));
                break;
            default:
                // A type without its own case gets the body as raw text, so it can never cause a
                // parse failure here.
                result.putString(ValteNorSDK.EXTRA_JSON_DATA, body);
        }
        return result;
    }
}
