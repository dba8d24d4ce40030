/*
 * A callback for the SDK service. Scan windows arrive as an ID with a timestamp, results arrive as
 * a single string, and failures arrive as a BCError.
 */
package com.valtenor.sdk;

/**
 * Receives the SDK service's lifecycle, site and scan events.
 */
interface IValteNorSDKServiceCallback
{
	void onDidStartService();
	void onDidStopService();
	void onDidEnterBackground();
	void onDidEnterForeground();
	void onDidEnterASite();
	void onDidExitAllSites();
	void onScanStart(String scanID, long timestamp);
	void onScanStop(String scanID, long timestamp);
	void onScanResult(String scanResult);
	void onDidFailWithError(BCError error);
}
