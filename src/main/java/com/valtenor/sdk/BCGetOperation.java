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
 * A GET of the beacon API resource named by the identifier, with the fields that are set sent as
 * query parameters. The sites and beacons read are stored in the caches, and passed to the listener
 * in a Bundle under the ValteNorSDK_* keys.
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
        if (iBeaconKey != null) {
            query.put("iBeaconKey", iBeaconKey);
        }
        if (bluetoothAddress != null) {
            query.put("bluetoothAddress", bluetoothAddress);
        }
        if (siteID != null) {
            query.put("siteID", siteID);
        }
        if (location != null) {
            query.put("latitude", String.valueOf(location.getLatitude()));
            query.put("longitude", String.valueOf(location.getLongitude()));
        }
        HttpRequest request = SdkCore.SdkComponents.context.createRequest(getIdentifier(), query);
        request.get();
        setState(BCOperationState.BC_OPERATION_FINISHED_STATE);
        deliver(this, listener, request, siteID);
    }

    /**
     * Reports a request's outcome to the listener: a failure with the HTTP code (or -1), or the
     * reply read for the operation's type.
     */
    static void deliver(BCOperation operation, OperationListener listener, HttpRequest request, String siteID) {
        if (listener == null) {
            return;
        }
        if (!request.response.isSuccess()) {
            listener.notifyFailure(operation, new BCError(request.response.code, request.response.message));
            return;
        }
        Bundle result;
        try {
            result = readResult(operation.getType(), request.responseBody, siteID);
        } catch (JsonParseException e) {
            listener.notifyFailure(operation, new BCError(-1, e.toString()));
            return;
        }
        listener.notifyResult(operation, result);
    }

    /**
     * Reads a reply body for the operation type. Lists of sites or beacons go into the caches; any
     * other type's body is passed on as text under EXTRA_JSON_DATA.
     */
    private static Bundle readResult(BCOperationType type, String body, String siteID) {
        Gson gson = GsonHolder.getGson();
        CacheManager cacheManager = CacheManager.Holder.INSTANCE;
        Bundle result = new Bundle();
        switch (type) {
            case BC_OPERATION_TYPE_VERIFY_APP_WITH_TOKEN:
                result.putParcelable(ValteNorSDK.EXTRA_APP, gson.fromJson(body, BCApp.class));
                break;
            case BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION:
            case BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP: {
                ArrayList<BCSite> sites = new ArrayList<BCSite>(Arrays.asList(gson.fromJson(body, BCSite[].class)));
                cacheManager.getSiteCache().updateSites(sites, type == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP);
                result.putParcelableArrayList(ValteNorSDK.EXTRA_SITES, sites);
                break;
            }
            case BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID: {
                BCSite site = gson.fromJson(body, BCSite.class);
                cacheManager.getSiteCache().updateSites(Arrays.asList(site), false);
                result.putParcelable(ValteNorSDK.EXTRA_SITE, site);
                break;
            }
            case BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID:
            case BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS:
            case BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY:
            case BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP: {
                ArrayList<BCBeacon> beacons = new ArrayList<BCBeacon>(Arrays.asList(gson.fromJson(body, BCBeacon[].class)));
                cacheManager.getBeaconCache().updateBeacons(beacons,
                        type == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID ? siteID : null,
                        type == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP);
                result.putParcelableArrayList(ValteNorSDK.EXTRA_BEACONS, beacons);
                break;
            }
            case BC_OPERATION_TYPE_GET_CATEGORIES:
                result.putParcelableArrayList(ValteNorSDK.EXTRA_CATEGORIES,
                        new ArrayList<BCCategory>(Arrays.asList(gson.fromJson(body, BCCategory[].class))));
                break;
            case BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID:
            case BC_OPERATION_TYPE_LATEST_BEACON:
                result.putParcelable(ValteNorSDK.EXTRA_BEACON, gson.fromJson(body, BCBeacon.class));
                break;
            default:
                result.putString(ValteNorSDK.EXTRA_JSON_DATA, body);
        }
        return result;
    }
}
