/*
 * A value holder whose fields are set once in the constructor. The scan record array is stored as
 * given, not copied, so changes to it by the caller show through.
 */
package com.valtenor.sdk;

import java.util.Date;
import java.util.UUID;

/**
 * One advert seen by a scanner: the scan session it came in, when, from which address, its RSSI
 * and the raw scan record.
 */
final class BeaconScanResult {

    final UUID sessionUuid;
    final Date timestamp;
    final String address;
    final int rssi;
    final byte[] scanRecord;

    BeaconScanResult(UUID sessionUuid, Date timestamp, String address, int rssi, byte[] scanRecord) {
        this.sessionUuid = sessionUuid;
        this.timestamp = timestamp;
        this.address = address;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }
}
