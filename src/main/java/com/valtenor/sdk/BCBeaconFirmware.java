package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A beacon firmware download, and the opcodes that lead each control write to a beacon.
 */
public class BCBeaconFirmware implements Parcelable {

    /**
     * The numbers are not given by the callers; each opcode's number is its position here.
     */
    public enum BCBeaconOpcode {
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

    public static final Creator<BCBeaconFirmware> CREATOR = new Creator<BCBeaconFirmware>() {
        @Override
        public BCBeaconFirmware createFromParcel(Parcel source) {
            return new BCBeaconFirmware();
        }

        @Override
        public BCBeaconFirmware[] newArray(int size) {
            return new BCBeaconFirmware[size];
        }
    };
}
