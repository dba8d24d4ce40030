/*
 * Sends a list of strings to a beacon over Bluetooth GATT, one at a time, and collects one reply
 * string for each. After connecting, connectedCallback takes the next queued string, finds the
 * indicator and write characteristics, turns on indications and hands control to
 * indicationCallback. That handler writes the string in chunks, sending the next chunk each time a
 * write comes back, and rebuilds the reply from indication packets. Once a reply is whole it is
 * stored and the next string is sent. The command finishes when results holds as many entries as
 * pendingStrings.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
final class BeaconDataTransferCommand extends BCBeaconCommand {

    /**
     * Replies from the beacon arrive as indications on this characteristic; outgoing chunks go to
     * writeCharUuid.
     */
    private static final UUID  indicatorCharUuid = UUID.fromString("EB459771-C9D6-4841-8748-DF477740AC0B");
    private static final UUID  writeCharUuid = UUID.fromString("67A29537-CA4A-4536-ABEC-8B5C0A5B425B");

    private GattController connection;
    private BluetoothGatt gatt;
    private BluetoothGattService gattService;
    /**
     * Null between replies; it is allocated at the size given by the first byte of a reply's first
     * packet.
     */
    private byte[] receiveBuffer;

    /**
     * Holds the strings not yet sent; pendingStrings keeps the full list, whose size is the total
     * used for progress and completion.
     */
    private Queue<String> pendingQueue;
    private List<String> pendingStrings;
    public  List<Object> results;

    private byte[] commandBytes;
    private int writeOffset;
    private int receivedLength;

    /**
     * Number of service rediscoveries allowed while the characteristics are missing; it is reset
     * to the pending count each time a string is taken, and not by a rerun after a rediscovery.
     */
    private int rediscoveriesLeft;
    /**
     * Set while services are rediscovered, so the rerun of connectedCallback goes on with the
     * current string and the rediscoveries left.
     */
    private boolean rediscovering;

    public final void resetRetries(int count) {
        this.retryCount = 5;
    }

    /**
     * Replaces pendingStrings and starts a new results list, but appends to the queue without
     * clearing it, so strings already queued are sent first. results is only created here, so this
     * must run before any reply arrives.
     */
    public final void setPendingStrings(List<String> pendingStrings) {

        this.pendingStrings.clear();
        this.pendingStrings.addAll(pendingStrings);

        this.pendingQueue.addAll(this.pendingStrings);

        results = new ArrayList<Object>();
    }

    //constructor
    public BeaconDataTransferCommand(BCBeacon beacon, String peripheralIdentifier)
    {
        super(beacon,peripheralIdentifier);

        pendingStrings = new ArrayList<String>();
        pendingQueue = new ConcurrentLinkedQueue<String>();

        this.retryCount = 5;  //try 5 times
    }

    @Override
    public final void prepareForConnection() {

        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);
        connect();
        setHandler(connectedCallback);
    }

    CommandResultHandler connectedCallback = new CommandResultHandler()
    {
        @Override
        public void handle(Object result) {

            setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED);
            notifyProgress(20,"Connected");

            boolean doNextData = true;
            byte[] commandData = null;
            // The flag is cleared at once, so only the run right after a rediscovery counts as a
            // rerun. A first run allows as many rediscoveries as there are strings, for example
            // three for three strings.
            boolean rerun = rediscovering;
            rediscovering = false;
            if (!rerun)
                rediscoveriesLeft = pendingStrings.size();
            // On a rerun the queue is left alone and the string in commandBytes is kept; nextData
            // then only needs to be non-null.
            String nextData = rerun ? new String(commandBytes) : pendingQueue.peek();

            // An empty queue at connect time finishes the command with no results.
            if (nextData == null) {
                doNextData = false;
                disconnect();
                beacon.needsToRediscoverPeripheral();
                notifyProgress(100,"Finished");
                finish();
            }
            else if (!rerun) {
                // poll removes the string just peeked, and setting writeOffset to 0 restarts
                // chunking from its first byte.
                String currentString = pendingQueue.poll();
                commandData = currentString.getBytes();
                commandBytes = commandData;
                writeOffset = 0;
            }

            if (doNextData) {

                boolean shouldFail = false;

                // A missing connection, gatt or service all end in the same failure message.
                connection = connectionProvider;

                if (connection != null)
                {
                    gatt = connection.getGatt();

                    if (gatt != null)
                    {
                        gattService = connection.getGattService();

                        if (gattService == null)
                            shouldFail = true;
                    }
                    else
                    {
                        shouldFail = true;
                    }
                }
                else {
                    shouldFail = true;
                }

                if (shouldFail)
                {
                    failWithMessage("getBeaconCommandManagerCallback is null");
                }
                else {

                    BluetoothGattCharacteristic indicatorChar = gattService.getCharacteristic(indicatorCharUuid);
                    BluetoothGattCharacteristic writeChar = gattService.getCharacteristic(writeCharUuid);

                    if(indicatorChar != null && writeChar != null) {
                        // Enabling the notification locally is not enough. Writing
                        // ENABLE_INDICATION_VALUE to the 0x2902 Client Characteristic
                        // Configuration descriptor asks the device to send indications. The
                        // completion of that write reaches indicationCallback as a
                        // BluetoothGattDescriptor.
                        gatt.setCharacteristicNotification(indicatorChar, true); //TODO: return value ignored
                        final UUID cccdUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                        BluetoothGattDescriptor descriptor = indicatorChar.getDescriptor(cccdUuid);
                        final byte[] value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                        descriptor.setValue(value);
                        gatt.writeDescriptor(descriptor);
                        //once discovered, move to 'indication' state
                        setHandler(indicationCallback);
                    } else {
                        // If either characteristic is missing, rediscover services and run this
                        // handler again, up to rediscoveriesLeft times.
                        if (rediscoveriesLeft > 0) {
                            // Set before discoverServices so the next run of connectedCallback is
                            // treated as a rerun of the current string.
                            rediscovering = true;
                            gatt.discoverServices();
                            setHandler(connectedCallback);
                            rediscoveriesLeft--;
                        } else {
                            failWithMessage("missing read or write char in gatt service");
                        }
                    }
                }
            }
        }
    };

    /**
     * Takes three kinds of result: the descriptor write that starts sending, an indication packet
     * of reply data, and a completed write on the write characteristic, which prompts the next
     * chunk.
     */
    protected CommandResultHandler indicationCallback = new CommandResultHandler() {
        @Override
        public void handle(Object result) {
            if (result instanceof BluetoothGattDescriptor)
            {
                BluetoothGattCharacteristic writeChar = gattService.getCharacteristic(writeCharUuid);
                sendNextChunk(writeChar);

                //this state sends writes of up to 17 bytes each until it is done
                notifyProgress(25, "Sending");
            }
            else
            {

                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)result;

                if (characteristic == null)
                {
                    failWithMessage("BluetoothGattCharacteristic from callbackReadIndicatorCharacteristic is null");
                }
                else
                {
                    if (characteristic.getUuid().compareTo(indicatorCharUuid) == 0)
                    {
                        byte[] dataValue = characteristic.getValue();

                        if(dataValue != null && dataValue.length > 0) {
                            // The first byte of each packet is the reply's total length, 0 to 255,
                            // and only the first packet of a reply sizes the buffer. Empty packets
                            // are ignored.
                            int  length = dataValue[0] & 0xFF;

                            if (receiveBuffer == null) {
                                receiveBuffer = new byte[length];
                                receivedLength = 0;
                            }
                            // Each packet adds at most 19 bytes and never more than the buffer has
                            // room for, so a 40-byte reply fills as 19, 19 and 2.
                            int copyLength = Math.min(Math.min(19, dataValue.length - 1), receiveBuffer.length - receivedLength);


                            System.arraycopy(dataValue,1,receiveBuffer,receivedLength,copyLength);
                            receivedLength += copyLength;


                        // Adds a share of 70 points per string on top of 25. With 2 strings, no
                        // results yet and 19 of 40 bytes received: 25 + 0 + 1330/40/2 = 41.625,
                        // cast to 41.
                        int progress = (int) (25.0f +  ((70.0f * results.size()) / pendingStrings.size()) + ((70.0f * receivedLength) / length / pendingStrings.size()));
                        notifyProgress(progress,"Sending");

                        if (receivedLength >= length)
                        {
                            String resultString = new String(receiveBuffer);

                            receiveBuffer = null;
                            receivedLength = 0;

                            results.add(resultString);

                            if (progressCallback != null)
                                progressCallback.onDidResponseData(resultString);

                            // Completion is judged by the reply count against the full list, not
                            // by the queue.
                            if (results.size() == pendingStrings.size()) {
                                disconnect();
                                beacon.needsToRediscoverPeripheral();
                                notifyProgress(100,"Finished");
                                finish();
                            } else {
                                byte[] commandData = null;
                                // Each new string gets a fresh allowance of rediscoveries.
                                rediscoveriesLeft = pendingStrings.size();
                                String nextData = pendingQueue.peek();

                                if (nextData == null) {
                                    disconnect();
                                    beacon.needsToRediscoverPeripheral();
                                    notifyProgress(100,"Finished");
                                    finish();
                                }
                                else {
                                    String currentString = pendingQueue.poll();
                                    commandData = currentString.getBytes();
                                    commandBytes = commandData;
                                    writeOffset = 0;
                                }
                                BluetoothGattCharacteristic writeChar = gattService.getCharacteristic(writeCharUuid);
                                sendNextChunk(writeChar);
                            }

                        }
                        }
                    }
                    else if ((characteristic.getUuid().compareTo(writeCharUuid) == 0)  && (writeOffset < commandBytes.length))
                    {
                        //when you write it back, it comes back as a characteristic. it is your cue to send another.
                        sendNextChunk(characteristic);
                    }
                }
            }
        }
    };

    // sendNextChunk copies the next chunk of commandBytes into the characteristic and writes it to the gatt
    protected final void sendNextChunk(BluetoothGattCharacteristic characteristic)
    {
        // Each packet is the opcode, 0xF0, the low byte of the whole string's length, then up to
        // 17 bytes. A 40-byte string goes as chunks of 17, 17 and 6 at offsets 0, 17 and 34.
        // Lengths over 255 keep only the low 8 bits, so 300 is sent as 44.
        int length = Math.min(17, commandBytes.length - writeOffset);

        byte[] dataValue = new byte[3 + length];

        dataValue[0] = (byte)BCBeaconFirmware.BCBeaconOpcode.BC_BEACON_OPCODE_REQUEST_DATA.getValue();
        dataValue[1] = (byte)0xF0;
        dataValue[2] = (byte)(commandBytes.length & 0xFF);

        System.arraycopy(commandBytes,writeOffset,dataValue,3,length);

        characteristic.setValue(dataValue);
        gatt.writeCharacteristic(characteristic);
        // The offset moves only after the write is queued; the write handler compares it to
        // commandBytes.length to decide whether to send again.
        writeOffset += length;
    }
}
