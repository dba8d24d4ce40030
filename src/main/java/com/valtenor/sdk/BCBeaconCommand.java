/*
 * Runs one Bluetooth LE exchange with a beacon's peripheral through a GattController: connecting,
 * writing byte payloads to fixed characteristics, reading one characteristic and tracking progress
 * in a state enum. Results are fed in through dispatchResult, which passes them to the current
 * handler. readWater installs a handler that turns the read value into a reply write and then
 * hands control to the caller's handler. Failures go to the controller, and failWithMessage also
 * asks the beacon to rediscover its peripheral.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BCBeaconCommand {

    private String peripheralIdentifier;

    public final String getPeripheralIdentifier() {
        return peripheralIdentifier;
    }

    /**
     * Set both by setState and by direct assignment; only setState updates stateChangedDate, so
     * direct writes such as those in finish and fail keep the old timestamp.
     */
    protected BCBeaconCommandState state;

    public final BCBeaconCommandState getState() {
        return state;
    }

    /**
     * A repeat of the current state is ignored, so the timestamp marks the last real change.
     */
    public final void setState(BCBeaconCommandState newState) {
        if (newState != state) {
            state = newState;
            stateChangedDate = new Date();
        }
    }

    private Date stateChangedDate;


    public final Date getStateChangedDate() {
        return stateChangedDate;
    }

    public int retryCount;

    protected BCBeacon beacon;

    private BluetoothDevice peripheral;

    /**
     * Supplies the device, GATT object and service and receives completion or failure; while it is
     * null, GATT steps are skipped.
     */
    GattController connectionProvider;

    BCBeaconCommandCallback progressCallback;

    /**
     * Field initializers run before this body, so finishedHandler already exists here.
     */
    public BCBeaconCommand(BCBeacon beacon, String peripheralIdentifier) {
        this.currentHandler = finishedHandler;
        this.pendingHandler = null;
        this.beacon = beacon;
        this.peripheralIdentifier = peripheralIdentifier;
    }

    protected final void notifyProgress(int value, String label) {
        if (progressCallback != null) {
            progressCallback.onDidUpdateProgress(value, label);
        }
    }

    public void prepareForConnection() {
        this.state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION;
    }

    /**
     * Does nothing without a controller; with one, an unknown identifier fails the command,
     * otherwise the state becomes connecting before the controller connects.
     */
    public final void connect() {
        if (connectionProvider != null) {

            peripheral = connectionProvider.getRemoteDevice(this.peripheralIdentifier);

            if (peripheral != null) {
                setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTING);
                connectionProvider.connect(peripheral);
            } else {
                failWithMessage("Peripheral is null");
            }
        }
    }

    public final void disconnect() {
        state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_DISCONNECTING;
        if (connectionProvider != null) {
            connectionProvider.disconnect(peripheral);
        }
    }

    public final void finish() {
        state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED;
        if (connectionProvider != null) {
            connectionProvider.completeCommand(this);
        }
    }

    public final void fail(BCError error) {
        state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
        if (connectionProvider != null) {
            connectionProvider.failCommand(this, error);
        }
    }

    /**
     * Uses error code -1 and asks the beacon to rediscover its peripheral even when no controller
     * is set.
     */
    public final void failWithMessage(String message) {
        BCError error = new BCError(-1, message);
        fail(error);
        beacon.needsToRediscoverPeripheral();
    }

    /**
     * True means the value was set and the write handed to the GATT object; false means no
     * controller, GATT or service, with state set to failed in the last two cases.
     */
    public final boolean writeCharacteristic(byte[] data, String UUIDString) {

        boolean status = false;

        if (connectionProvider != null) {
            BluetoothGatt gatt = connectionProvider.getGatt();
            if (gatt == null) {
                state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
                status = false;
            } else {
                BluetoothGattService gattService = connectionProvider.getGattService();
                if (gattService == null) {
                    state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
                    status = false;
                } else {
                    status = true;
                    UUID UUID_WRITEN_NOTIFY_CHARACTER = UUID.fromString(UUIDString);
                    BluetoothGattCharacteristic writeCharacteristic = gattService.getCharacteristic(UUID_WRITEN_NOTIFY_CHARACTER);
                    writeCharacteristic.setValue(data);

                    gatt.writeCharacteristic(writeCharacteristic);
                }
            }
        }

        return status;
    }

    /**
     * Prefixes the data with the opcode value as one byte: value v and data {0x10, 0x20} give {v,
     * 0x10, 0x20}.
     */
    public final void writeControlData(BCBeaconFirmware.BCBeaconOpcode opcode, byte[] data) {
        byte[] payload = new byte[1 + data.length];
        payload[0] = (byte) opcode.getValue();
        System.arraycopy(data, 0, payload, 1, data.length);

        if (!this.writeCharacteristic(payload, "67A29537-CA4A-4536-ABEC-8B5C0A5B425B")) {
            failWithMessage("Write control data fail");
        }
    }

    /**
     * Any character other than 0-9 or uppercase A-F yields 0, which is why writeUuid uppercases
     * first.
     */
    private static byte hexNibble(char c) {
        if ('0' <= c && c <= '9') {
            return (byte) (c - '0');
        } else if ('A' <= c && c <= 'F') {
            return (byte) (c - 'A' + 10);
        }
        return 0;
    }

    /**
     * Packs 32 hex digits into 16 bytes: "A3" gives 10 shifted left 4, or-ed with 3, so 0xA3. Any
     * other length sends an empty payload, so only the opcode byte is written.
     */
    public final void writeUuid(final String uuidString) {
        String noDashes = uuidString.replace("-", "");
        byte[] uuidData;
        if (noDashes.length() == 32) {
            noDashes = noDashes.toUpperCase(Locale.US);
            uuidData = new byte[16];
            for (int i = 0; i < uuidData.length; i++) {
                uuidData[i] = (byte) (hexNibble(noDashes.charAt(i * 2)) << 4);
                uuidData[i] |= hexNibble(noDashes.charAt(i * 2 + 1));
            }
        } else {
            uuidData = new byte[]{};
        }

        writeControlData(BCBeaconFirmware.BCBeaconOpcode.BC_BEACON_OPCODE_WRITE_VERSION_LINE_2, uuidData);
    }

    public final void writeVersion(final byte version) {
        byte[] data = new byte[]{version};
        writeControlData(BCBeaconFirmware.BCBeaconOpcode.BC_BEACON_OPCODE_WRITE_VERSION_LINE_3, data);
    }


    private CommandResultHandler currentHandler;

    interface CommandResultHandler {
        void handle(Object obj);
    }

    /**
     * Default handler; sets the state directly, so no timestamp is recorded and the controller is
     * not told.
     */
    private CommandResultHandler finishedHandler = new CommandResultHandler() {
        @Override
        public void handle(Object obj) {
            BCBeaconCommand.this.state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED;
        }
    };

    /**
     * For a 4-byte value, bytes 1 and 2 form a little-endian number (0x34, 0x12 give 0x1234)
     * passed to waterToMilk. Any other length, or a null characteristic, writes nothing and leaves
     * this handler installed.
     */
    private CommandResultHandler readWaterHandler = new CommandResultHandler() {
        @Override
        public void handle(Object obj) {
            BluetoothGattCharacteristic waterCharacteristic = (BluetoothGattCharacteristic) obj;
            if (waterCharacteristic != null) {
                byte[] value = waterCharacteristic.getValue();
                byte[] milk = null;

                if (value != null && value.length == 4) {
                    int tempWater = 0;

                    byte value1 = value[1];
                    tempWater |= value1 & 0xFF;
                    byte value2 = value[2];
                    // The byte is sign-extended before the shift; the 0xFF00 mask keeps 0x80 as
                    // 0x8000.
                    tempWater |= (value2 << 8) & 0xFF00;

                    long realWater = BCAccountManagerUtils.waterToMilk((long) tempWater);
                    // The low two bytes of the result sit between two random bytes; bits above 15
                    // are not sent.
                    milk = new byte[]{
                            (byte) (Math.random() * 256),
                            (byte) (realWater & 0xFF),
                            (byte) ((realWater >>>= 8) & 0xFF),
                            (byte) (Math.random() * 256)
                    };
                }

                if (milk != null) {
                    // On success the caller's handler from readWater takes over the next result;
                    // clearing pendingHandler means it is installed once.
                    if (!writeCharacteristic(milk, "233E302C-8BD5-42C7-9868-2F8D67555051")) {
                        failWithMessage("Write milk fail");
                    } else {
                        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_LOGIN_WRITE_MILK);
                        setHandler(pendingHandler);
                        pendingHandler = null;
                    }
                }
            }
        }
    };

    CommandResultHandler pendingHandler;

    public final void setHandler(CommandResultHandler handler) {
        this.currentHandler = handler;
    }


    /**
     * A handler may install another during handle, as readWaterHandler does; the replacement
     * applies to the next result.
     */
    public final void dispatchResult(Object result) {
        if (currentHandler != null) {
            CommandResultHandler methodBlock = this.currentHandler;
            methodBlock.handle(result);
        }
    }

    //------ public start method -----------

    public final void readWater(CommandResultHandler handler) {
        // Without a controller, GATT object or service, status stays false and the command fails
        // below.
        boolean status = false;

        if (connectionProvider != null) {
            BluetoothGatt gatt = connectionProvider.getGatt();
            if (gatt == null) {
                status = false;
            } else {
                BluetoothGattService gattService = connectionProvider.getGattService();
                if (gattService == null) {
                    state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
                    status = false;
                } else {
                    status = true;
                    BluetoothGattCharacteristic readCharacteristic = gattService.getCharacteristic(UUID.fromString("9993F233-AC1E-4139-84C2-62DB29EA081C"));
                    gatt.readCharacteristic(readCharacteristic);
                }
            }
        }

        if (status == false) {
            failWithMessage("Read water fail");
        } else {
            // Handlers are swapped only after the read is issued; the caller's handler waits in
            // pendingHandler until the reply is written.
            setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_LOGIN_READ_WATER);
            setHandler(readWaterHandler);
            pendingHandler = handler;
        }
    }

    //------ public end of start method -----------

    public enum BCBeaconCommandState {

        /**
         * Integer codes run 0 to 15 in declaration order.
         */
        BC_BEACON_COMMAND_STATE_UNKNOWN("Unknown", 0),
        BC_BEACON_COMMAND_STATE_READY("Ready", 1),
        BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION("Preparing For Connection", 2),
        BC_BEACON_COMMAND_STATE_CONNECTING("Connecting", 3),
        BC_BEACON_COMMAND_STATE_CONNECTED("Connected", 4),
        BC_BEACON_COMMAND_STATE_DISCONNECTING("Disconnected", 5),
        BC_BEACON_COMMAND_STATE_FINISHED("Finished", 6),
        BC_BEACON_COMMAND_STATE_FAILED("Failed", 7),
        BC_BEACON_COMMAND_STATE_LOGIN_READ_WATER("login read water", 8),
        BC_BEACON_COMMAND_STATE_LOGIN_WRITE_MILK("login write milk", 9),
        BC_BEACON_COMMAND_STATE_WRITE_CONTROL_DATA("write control data", 10),
        BC_BEACON_COMMAND_STATE_WRITE_UUID("write uuid", 11),
        BC_BEACON_COMMAND_STATE_WRITE_VERSION("write version", 12),
        BC_BEACON_COMMAND_STATE_CONFIRM_VERSION("confirm version", 13),
        BC_BEACON_COMMAND_STATE_REFRESH_BEACON("refresh beacon", 14),
        BC_BEACON_COMMAND_STATE_CONTINUE_BLOCK_DATA("continue block data", 15);

        private String mDisplayName;
        private int mValue;

        public final String getDisplayName() {
            return this.mDisplayName;
        }

        public final int getValue() {
            return this.mValue;
        }

        BCBeaconCommandState(String displayName, int value) {
            this.mDisplayName = displayName;
            this.mValue = value;
        }
    }
}
