/*
 * Parcels as nothing: writeToParcel writes no data, and describeContents reports no special
 * objects.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A beacon firmware download, and the opcodes that lead each control write to a beacon, for the
 * GATT commands and BCBeaconApi, which nothing in the app runs: it compiles, and holds nothing.
 */
public class BCBeaconFirmware implements Parcelable {

    /**
     * The numbers are not given by the callers; each opcode's number is its position here.
     */
    public enum BCBeaconOpcode {
        /**
         * getValue is the ordinal, so reordering or inserting constants changes the numbers sent
         * with these opcodes.
         */
        BC_BEACON_OPCODE_WRITE_VERSION_LINE_1,
        BC_BEACON_OPCODE_WRITE_VERSION_LINE_2,
        BC_BEACON_OPCODE_WRITE_VERSION_LINE_3,
        BC_BEACON_OPCODE_REQUEST_DATA;

        public int getValue() {
            return ordinal();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
