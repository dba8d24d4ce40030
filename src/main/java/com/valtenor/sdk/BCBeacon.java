/*
 * Combines the API record inherited from BCBeaconApi with two kinds of local data: the iBeacon
 * identity parsed from a scan record, and the transient ranging state. fromScanRecord builds a
 * bare beacon that holds only the advert. BCBeaconManager matches it to a cached beacon by
 * getIBeaconKey and then moves the advert onto that beacon with setAdvert. The UUID, major, minor
 * and address travel with the API fields in the JSON. Ranging values are written only by the
 * setters, which the ranging code calls.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * A beacon: its identity and placement as the beacon API gives it (ID, team, site and categories
 * are BCBeaconApi's), the iBeacon advert last heard from it, and the ranging values (RSSI,
 * accuracy, proximity) set while ranging. Parcelled as its JSON; the ranging values and the
 * advert stay local. The settings read by the GATT commands and visit tracking, which nothing in
 * the app runs, compile and are not kept.
 */
public class BCBeacon extends BCBeaconApi implements Parcelable {

    /**
     * Proximity bands; a smaller value is closer, and UNKNOWN is 0.
     */
    public enum BCProximity {
        BC_PROXIMITY_UNKNOWN(0),
        BC_PROXIMITY_IMMEDIATE(1),
        BC_PROXIMITY_NEAR(2),
        BC_PROXIMITY_FAR(3);

        private final int value;

        BCProximity(int value) {
            this.value = value;
        }

        /**
         * Returns the band number, for example 2 for BC_PROXIMITY_NEAR.
         */
        public int getVaue() {
            return value;
        }
    }

    /**
     * Each setting type below reports 0 from its getter, and the beacon's own getters for these
     * settings return null.
     */
    public static class BCVerificationStatus {
        public int getValue() {
            return 0;
        }
    }

    public static class BCBeaconMode {
        public int getBeaconModeID() {
            return 0;
        }
    }

    public static class BCBeaconLoudness {
        public int getLevel() {
            return 0;
        }
    }

    public static class BCTargetSpeed {
        public int getMilliseconds() {
            return 0;
        }
    }

    /**
     * Apple's company ID (0x004C, little-endian) followed by the iBeacon type 0x02 and length 0x15.
     */
    private static final byte[] IBEACON_PREFIX = { 0x4C, 0x00, 0x02, 0x15 };
    /**
     * Manufacturer data of an iBeacon advert: prefix 4, UUID 16, major 2, minor 2, measured power 1.
     */
    private static final int IBEACON_DATA_LENGTH = 25;

    /**
     * Upper-cased when parsed from a scan record; major and minor hold 0 to 65535.
     */
    private String proximityUUIDString;
    private Integer major;
    private Integer minor;
    private String bluetoothAddress;

    /**
     * The 25 manufacturer-data bytes of the last advert, from the prefix through measured power.
     * setAdvert and copy share the array rather than copying it.
     */
    private transient byte[] appleAdData;
    private transient int rssi;
    /**
     * Starts at -1.0 and keeps that value until ranging sets it.
     */
    private transient Double accuracy = -1.0D;
    private transient BCProximity proximity = BCProximity.BC_PROXIMITY_UNKNOWN;
    private transient Date lastRangedAt;
    private transient Date firstRangedAt;
    private transient boolean synced;

    public BCBeacon() {
    }

    /**
     * Reads an iBeacon advert (the manufacturer-specific AD structure of Apple's iBeacon format)
     * from a scan record. Null when the record holds none.
     */
    static BCBeacon fromScanRecord(byte[] scanRecord, String bluetoothAddress) {
        int index = 0;
        // Walks the AD structures. Each is a length byte followed by that many bytes, the first of
        // them the type; index + 1 < length keeps the type byte inside the record.
        while (scanRecord != null && index + 1 < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            // A zero length ends the data, and a structure running past the record's end stops the
            // walk instead of reading out of bounds.
            if (length == 0 || index + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[index + 1] & 0xFF;
            // Type 0xFF is manufacturer-specific data; its payload is length - 1 bytes, must hold
            // all 25, and must begin with IBEACON_PREFIX.
            if (type == 0xFF && length - 1 >= IBEACON_DATA_LENGTH &&
                Arrays.equals(Arrays.copyOfRange(scanRecord, index + 2, index + 6), IBEACON_PREFIX)) {
                byte[] data = Arrays.copyOfRange(scanRecord, index + 2, index + 2 + IBEACON_DATA_LENGTH);
                // Skips the 4-byte prefix and reads 20 bytes big-endian: two longs for the UUID's
                // high and low halves, then major and minor. The last byte, measured power, is
                // left in data.
                ByteBuffer buffer = ByteBuffer.wrap(data, 4, 20);
                BCBeacon beacon = new BCBeacon();
                beacon.proximityUUIDString = new UUID(buffer.getLong(), buffer.getLong()).toString().toUpperCase(Locale.US);
                // The mask turns the signed short into 0 to 65535, so bytes FF FE give 65534
                // rather than -2.
                beacon.major = buffer.getShort() & 0xFFFF;
                beacon.minor = buffer.getShort() & 0xFFFF;
                beacon.bluetoothAddress = bluetoothAddress;
                beacon.appleAdData = data;
                return beacon;
            }
            // Moves past the length byte and its length bytes. In a record starting 02 01 06 1A
            // FF, the first structure has length 2, so the next starts at index 3, where length
            // 0x1A (26) and type 0xFF give a 25-byte payload. Only the first matching structure is
            // returned.
            index += length + 1;
        }
        return null;
    }

    /**
     * "UUID:major:minor" with the UUID in upper case; null while any part is unknown.
     */
    String getIBeaconKey() {
        // Upper-cased again, so a UUID loaded from JSON in another case gives the same key as a
        // scanned one; major 1 and minor 7 end the key in ":1:7".
        if (proximityUUIDString == null || major == null || minor == null) {
            return null;
        }
        return proximityUUIDString.toUpperCase(Locale.US) + ":" + major + ":" + minor;
    }

    /**
     * Takes the advert and address of a beacon read from a scan record.
     */
    void setAdvert(BCBeacon advert) {
        // Only the advert bytes and the address move over; the identity and ranging values stay
        // the cached beacon's.
        appleAdData = advert.appleAdData;
        bluetoothAddress = advert.bluetoothAddress;
    }

    public BCBeacon copy() {
        // Shallow: the objects behind the fields, such as appleAdData, categories and the dates,
        // are shared with the original.
        BCBeacon copy = new BCBeacon();
        copy.id = id;
        copy.teamID = teamID;
        copy.siteID = siteID;
        copy.siteName = siteName;
        copy.categories = categories;
        copy.customValues = customValues;
        copy.proximityUUIDString = proximityUUIDString;
        copy.major = major;
        copy.minor = minor;
        copy.bluetoothAddress = bluetoothAddress;
        copy.appleAdData = appleAdData;
        copy.rssi = rssi;
        copy.accuracy = accuracy;
        copy.proximity = proximity;
        copy.lastRangedAt = lastRangedAt;
        copy.firstRangedAt = firstRangedAt;
        copy.synced = synced;
        return copy;
    }

    /**
     * The measured power byte of the last iBeacon advert heard, or null before one.
     */
    public Integer getMeasuredPowerAt1MeterFromAppleAdData() {
        // Index 24, the last byte; the cast keeps the sign, so 0xC5 reads as -59.
        return appleAdData != null ? (int) appleAdData[IBEACON_DATA_LENGTH - 1] : null;
    }

    /**
     * The ValteNor advert format is not read by this build, so there is no value.
     */
    public Integer getMeasuredPowerAt1MeterFromBCAdData() {
        return null;
    }

    /**
     * The ValteNor advert format is not read by this build, so there is no value for any key.
     */
    public String getStringFromValteNorAdDataForKey(String key) {
        return null;
    }

    public void needsToRediscoverPeripheral() {
    }

    public String getSerialNumber() {
        return null;
    }

    public String getProximityUUIDString() {
        return proximityUUIDString;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    public int getVersion() {
        return 0;
    }

    public Integer getPrivacyDuration() {
        return null;
    }

    public Integer getMeasuredPowerAt1Meter() {
        return null;
    }

    public BCVerificationStatus getVerificationStatus() {
        return null;
    }

    public BCBeaconMode getBeaconMode() {
        return null;
    }

    public BCBeaconLoudness getBeaconLoudness() {
        return null;
    }

    public BCTargetSpeed getTargetSpeed() {
        return null;
    }

    public int getRSSI() {
        return rssi;
    }

    public void setRSSI(int rssi) {
        this.rssi = rssi;
    }

    public Double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public BCProximity getProximity() {
        return proximity;
    }

    public void setProximity(BCProximity proximity) {
        this.proximity = proximity;
    }

    public Date getLastRangedAt() {
        return lastRangedAt;
    }

    public void setLastRangedAt(Date lastRangedAt) {
        this.lastRangedAt = lastRangedAt;
    }

    public Date getFirstRangedAt() {
        return firstRangedAt;
    }

    public void setFirstRangedAt(Date firstRangedAt) {
        this.firstRangedAt = firstRangedAt;
    }

    /**
     * True once stored in the beacon cache from the API.
     */
    public boolean isSynced() {
        // Only package code can change this flag, through setSynced.
        return synced;
    }

    void setSynced(boolean synced) {
        this.synced = synced;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(GsonHolder.getGson().toJson(this, BCBeacon.class));
    }

    public static final Creator<BCBeacon> CREATOR = new GsonCreator<BCBeacon>(BCBeacon.class);
}
