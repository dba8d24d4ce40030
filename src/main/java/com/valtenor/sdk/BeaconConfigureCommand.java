/*
 * Writes a beacon's stored settings to the device over a connection and then confirms the new
 * version. prepareForConnection asks for the latest beacon data, and the command connects only
 * when that data arrives. From then on each CommandResultHandler installs the next one with
 * setHandler, so results move through the start, control data, UUID and version writes in that
 * order. The last handler disconnects and confirms the version through beaconCallback, whose
 * confirm and refresh callbacks end in finish(); an error reported there calls fail. targetBeacon,
 * set once the data arrives, is the shared source for every write.
 */
package com.valtenor.sdk;

final class BeaconConfigureCommand extends BCBeaconCommand {

    BCBeacon targetBeacon;

    public BeaconConfigureCommand(BCBeacon beacon, String peripheralIdentifier)
    {
        super(beacon,peripheralIdentifier);
        this.retryCount = 5;
    }

    @Override
    public final void prepareForConnection()
    {
        // Connecting waits for onDidGetLatestBeacon, so the writes use freshly fetched settings
        // rather than the beacon passed in.
        beacon.getLatestBeacon(beaconCallback);
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);
    }

    /**
     * Serves both ends of the command: retrieval at the start, and confirm then refresh at the
     * end. The version, update and insights callbacks do nothing here.
     */
    BCBeaconCallback beaconCallback = new BCBeaconCallback() {
        @Override
        public void onDidRefreshBeacon() {
            finish();
        }

        @Override
        public void onDidGetLatestBeacon(BCBeacon latestBeacon) {
            targetBeacon = latestBeacon;
            notifyProgress(10, "Retrieved");
            connect();
            setHandler(writeStartCallback);
        }

        @Override
        public void onDidFailWithError(BCError error) {
            fail(error);
        }

        @Override
        public void onDidGetLatestBeaconVersion(BCBeaconVersion latestVersion) {
        }

        @Override
        public void onDidGetBeaconVersion(BCBeaconVersion version) {
        }

        @Override
        public void onDidUpdateBeacon() {
        }

        @Override
        public void onDidLoadBeaconInsights(BCBeaconInsights beaconInsights) {

        }

        @Override
        public void onDidConfirmBeaconVersion() {
            // Passing this routes the refresh result to onDidRefreshBeacon, which finishes the
            // command.
            beacon.refreshBeacon(this);
        }
    };


    CommandResultHandler writeUuidCallback = new CommandResultHandler() {
        @Override
        public void handle(Object result) {
            // With no targetBeacon the handler writes nothing and installs no next handler.
            if (targetBeacon != null) {
                notifyProgress(70, "Writing 2");

                // An empty or missing proximity UUID is written as the all-zero UUID.
                String UUIDString = (!BCAccountManagerUtils.isEmpty(targetBeacon.getProximityUUIDString())) ? targetBeacon.getProximityUUIDString() : "00000000-0000-0000-0000-000000000000";

                writeUuid(UUIDString);
                setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_UUID);

                setHandler(writeVersionCallback);
            }
        }
    };


    CommandResultHandler writeControlCallback = new CommandResultHandler() {
        @Override
        public void handle(Object result) {
            if (targetBeacon != null) {
                notifyProgress(60, "Writing 1");

                // Write Version Line 1
                //Build the Control Settings Data array
                int minor = 0;
                // Missing values default to minor 0, major 0 and a privacy duration of 1440.
                if (targetBeacon.getMinor() != null) minor = targetBeacon.getMinor();

                int major = 0;
                if (targetBeacon.getMajor() != null) major = targetBeacon.getMajor();

                int privacyDuration = 1440;
                if (targetBeacon.getPrivacyDuration() != null)
                    privacyDuration = targetBeacon.getPrivacyDuration();

                // Thirteen bytes in this order: loudness, speed, calibrated RSSI, mode, major,
                // minor, a fixed pair, privacy duration. Two-byte values go low byte first, so
                // major 258 (0x0102) becomes 0x02, 0x01 and a speed of 1000 ms becomes 0xE8, 0x03.
                // A missing measured power is written as 0xb0.
                byte[] controlSettings = new byte[]{

                        (byte) targetBeacon.getBeaconLoudness().getLevel(),     //Beacon loudness

                        (byte) (targetBeacon.getTargetSpeed().getMilliseconds() & 0x00FF),     //the transmitter frequency
                        (byte) ((targetBeacon.getTargetSpeed().getMilliseconds() >>> 8) & 0x00FF),

                        (targetBeacon.getMeasuredPowerAt1Meter() != null) ? targetBeacon.getMeasuredPowerAt1Meter().byteValue() : (byte) 0xb0, //Calibrated RSSI
                        (byte) targetBeacon.getBeaconMode().getBeaconModeID(),   //Beacon Mode
                        (byte) (major & 0x00FF),   //Major value
                        (byte) ((major >>> 8) & 0x00FF),

                        (byte) (minor & 0x00FF),   //Minor value
                        (byte) ((minor >>> 8) & 0x00FF),

                        (byte) (0x10 & 0xFF),
                        (byte) (0x27 & 0xFF),

                        (byte) (privacyDuration & 0x00FF),         //Temporary Privacy Duration
                        (byte) ((privacyDuration >>> 8) & 0x00FF)  //Temporary Privacy Duration

                };

                writeControlData(BCBeaconFirmware.BCBeaconOpcode.BC_BEACON_OPCODE_WRITE_VERSION_LINE_1, controlSettings);
                setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_CONTROL_DATA);
                setHandler(writeUuidCallback);
            }
        }
    };

    CommandResultHandler writeStartCallback = new CommandResultHandler()
    {
        @Override
        public void handle(Object result) {
            // readWater is given writeControlCallback, so its result drives the control data
            // write.
            setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED);
            notifyProgress(20, "Writing 0");
            readWater(writeControlCallback);
        }
    };



    CommandResultHandler writeVersionCallback = new CommandResultHandler() {
        @Override
        public void handle(Object result) {
            if (targetBeacon != null) {
                notifyProgress(80, "Writing 3");

                // byteValue keeps only the low 8 bits of the version, so 300 would be sent as 44.
                writeVersion(Integer.valueOf(targetBeacon.getVersion()).byteValue());
                setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_VERSION);
                setHandler(confirmCallback);
            }
        }
    };

    CommandResultHandler confirmCallback = new CommandResultHandler() {
        @Override
        public void handle(Object result) {
            // Sets the finished state directly, without going through setState, before
            // disconnecting.
            state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED;
            notifyProgress(90, "Comfirming");

            beacon.needsToRediscoverPeripheral();

            disconnect();
            if (targetBeacon != null) {
                // Reusing beaconCallback makes onDidConfirmBeaconVersion trigger the refresh that
                // finishes the command.
                targetBeacon.confirmBeaconVersion(targetBeacon.getVersion(), beaconCallback);
            }
        }
    };

}
