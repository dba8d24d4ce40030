/*
 * An implementer gets progress and response data as they come, then one completion call.
 */
package com.valtenor.sdk;

/**
 * Receives a beacon command's progress, its response data and its completion (error is null on
 * success).
 */
public interface BCBeaconCommandCallback {
    void onDidUpdateProgress(int progress, String message);
    void onDidComplete(BCError error);
    void onDidResponseData(String data);
}
