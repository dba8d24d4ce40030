/*
 * Runs Bluetooth GATT commands against beacons one at a time on a single low-priority worker
 * thread. Callers add commands with enqueue. Every five seconds the worker either starts the next
 * queued command or, when remote fetch is enabled and enough idle time has passed, asks the beacon
 * fetcher for a fetch command. The GATT callback hands connection, discovery, read, write,
 * notification and descriptor events to the current command through dispatchResult, and re-queues
 * the command when a retry is allowed. The worker also enforces a timeout for each command state.
 * Each reset goes through resetConnection, which clears the current command, closes the GATT
 * connection and restarts the BLE scanner.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.util.Log;

import com.valtenor.sdk.BCBeaconCommand.BCBeaconCommandState;

import java.util.Date;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

@TargetApi( Build.VERSION_CODES.JELLY_BEAN_MR2 )
final class BeaconCommandManager {
    // maximum time in ms between connection to server for beacon data
    private static final long MAX_WAIT_BETWEEN_SERVER_FETCH = 120000;
    /**
     * Minimum gap in ms between idle checks. The 120 s server-fetch window is only tested inside
     * an idle check, so a fetch can start no more often than idle checks happen.
     */
    private static final long MAX_WAIT_BETWEEN_IDLE_CHECK = 30000;

    /**
     * Held by enqueue while it adds to commandQueue; the worker polls under the queue's own
     * monitor.
     */
    Object queueLock = new Object();

        // connection to our gatt back end
    private GattController gattController;

    // bluetooth related variables
    BluetoothGatt gatt;
    /**
     * Set by onServicesDiscovered to the first matching service and cleared to null by
     * resetConnection and GattController.disconnect.
     */
    BluetoothGattService gattService;
    /**
     * Passed to connectGatt by GattController.connect. Its methods run on a thread owned by the
     * Bluetooth stack, not the worker, and act on whatever currentCommand holds when the event
     * arrives.
     */
    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange( BluetoothGatt gatt, int status, int newState ) {
            // check whether dropped connection happened or not
            if ( status == BluetoothGatt.GATT_SUCCESS ) {
                if ( newState == BluetoothProfile.STATE_CONNECTED ) {
                    // Discovery completes asynchronously in onServicesDiscovered; the progress
                    // value tells the caller the connect step succeeded.
                    BeaconCommandManager.this.gatt.discoverServices();
                    // notify user of the progress
                    notifyProgress( currentCommand, 18, "Discovering" );
                } else if ( newState == BluetoothProfile.STATE_DISCONNECTED && currentCommand != null ) {
                    // A drop during block data re-queues the command without spending a retry and
                    // without a reset. currentCommand stays set, so the worker does not poll the
                    // queue again until a timeout or completion resets it.
                    if ( currentCommand.getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONTINUE_BLOCK_DATA ) {
                        enqueue( currentCommand );
                    } else if ( currentCommand.getState() != BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED ) {
                        // Any other unfinished state spends a retry. For example, with retryCount
                        // 2 the first two drops re-queue the command (2 to 1, then 1 to 0) and the
                        // third drop calls failWithMessage. The command is enqueued before
                        // resetConnection clears it, so the worker picks it up again.
                        if ( currentCommand.retryCount > 0 ) {
                            currentCommand.retryCount--;
                            enqueue( currentCommand );
                            resetConnection();
                        } else {
                            // notify user
                            currentCommand.failWithMessage( "Disconnected when status is " + currentCommand.getState().getDisplayName() );
                        }
                    }
                }
            } else if ( currentCommand != null ) {
                // A non-success status uses the same retry rule as an unexpected disconnect. With
                // no command, the connection is just reset.
                if ( currentCommand.retryCount > 0 ) {
                    currentCommand.retryCount--;
                    enqueue( currentCommand );
                    resetConnection();
                } else {
                    currentCommand.failWithMessage( "onConnectionStateChange with fail status code " + status );
                }
            } else {
                resetConnection();
            }
        }

        @Override
        public void onServicesDiscovered( BluetoothGatt gatt, int status ) {
            if ( status == BluetoothGatt.GATT_SUCCESS ) {
                // Search stops at the first match; a null service or UUID also ends it, leaving
                // gattService unchanged.
                for ( BluetoothGattService service : gatt.getServices() ) {
                    if ( service == null || service.getUuid() == null || service.getUuid().toString() == null ) {
                        break;
                    }

                    // Uppercased so the comparisons below match the uppercase literals whatever
                    // case the platform returns.
                    String    uuid       = service.getUuid().toString().toUpperCase( Locale.getDefault() );

                    final String serv4 = "FEC4";

                    if ( uuid.equals( "DDBFBA71-9C58-4B5F-BE23-E5FDEEF11EF4" ) ) {
                        gattService = service;
                        break;
                    } else if ( uuid.startsWith( serv4, 4 ) ) {
                        gattService = service;
                        break;
                    }
                }

                if ( currentCommand != null ) {
                    // Discovery is reported to the command even when no service matched, in which
                    // case gattService is still null.
                    currentCommand.dispatchResult( null );
                }
            } else if ( currentCommand != null ) {
                if ( currentCommand.retryCount > 0 ) {
                    currentCommand.retryCount--;
                    enqueue( currentCommand );
                    resetConnection();
                } else {
                    currentCommand.failWithMessage( "onServicesDiscovered with fail status code " + status );
                }
            } else {
                resetConnection();
            }
        }

        @Override
        public void onCharacteristicRead( BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status ) {
            if ( status == BluetoothGatt.GATT_SUCCESS ) {
                if ( currentCommand != null ) {
                    currentCommand.dispatchResult( characteristic );
                }
            } else if ( currentCommand != null ) {
                // Read and write failures fail the command at once without using retryCount,
                // unlike connection and discovery failures.
                currentCommand.failWithMessage( "onCharacteristicRead with fail status code " + status );
            } else {
                resetConnection();
            }
        }

        @Override
        public void onCharacteristicWrite( BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status ) {
            if ( status == BluetoothGatt.GATT_SUCCESS ) {
                if ( currentCommand != null ) {
                    currentCommand.dispatchResult( characteristic );
                }
            } else if ( currentCommand != null ) {
                currentCommand.failWithMessage( "onCharacteristicWrite with fail status code " + status );
            } else {
                resetConnection();
            }
        }

        @Override
        public void onCharacteristicChanged( BluetoothGatt gatt, BluetoothGattCharacteristic characteristic ) {
            if ( currentCommand != null ) {
                // Notifications go to the current command. If none is active, the connection is
                // reset so an unowned link is not left open.
                currentCommand.dispatchResult( characteristic );
            } else {
                resetConnection();
            }
        }

        @Override
        public void onDescriptorWrite( BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status ) {
            // A failed descriptor write reaches no one, so the command sits in its current state
            // until a worker timeout resets it.
            if ( status == BluetoothGatt.GATT_SUCCESS && currentCommand != null ) {
                currentCommand.dispatchResult( descriptor );
            }
        }

    };

    // command variables
    BCBeaconCommand currentCommand;
    /**
     * FIFO queue that allows duplicates. The GATT callback re-adds commands for retries, and the
     * worker removes one per iteration.
     */
    Queue<BCBeaconCommand> commandQueue;

    /**
     * Static, so only the first manager starts a worker. Later instances share that thread, which
     * runs the first instance's commandRunnable and reads that instance's fields.
     */
    static Thread commandThread;

    boolean remoteFetchEnabled;

    /**
     * Time of the last accepted server fetch; it stays null until startCommand accepts a fetch
     * command.
     */
    Date lastServerFetch;
    /**
     * Time of the last idle check, updated whether or not a fetch was started.
     */
    Date lastIdleCheck;

    /**
     * Guards writes to currentCommand from the worker and from resetConnection, which can run on
     * the GATT callback thread.
     */
    private Object commandLock = new Object();

    public BeaconCommandManager() {
        gattController = new GattController( this );
        // Read once at construction, so a later change to the setting does not affect this
        // manager.
        remoteFetchEnabled = SdkCore.SdkComponents.context.getSettings().isRemoteFetchEnabled();

        commandQueue = new ConcurrentLinkedQueue<>();

        currentCommand = null;

        // Assigned before isRunning is called because isRunning and isCancelled synchronize on
        // these Boolean fields, which would throw NullPointerException while they are null.
        running   = false;
        cancelled = false;

        // start manager
        if ( !isRunning() ) {
            setRunning( true );
            if ( commandThread == null ) {
                commandThread = new Thread( commandRunnable, "BeaconCommandThread" );
                commandThread.setPriority( Thread.MIN_PRIORITY );
                commandThread.start();
            }
        }
    }

    volatile private Boolean running;

    boolean isRunning() {
        synchronized ( running ) {
            return running;
        }
    }

    void setRunning( boolean value ) {
        synchronized ( running ) {
            running = value;
        }
    }

    /**
     * Callable from any thread. The command runs once the worker finds no current command.
     */
    public final void enqueue( BCBeaconCommand command ) {
        synchronized ( queueLock ) {
            commandQueue.add( command );
        }
    }

    /**
     * Returns false for a null command, or when the current command targets the same peripheral
     * (compared ignoring case). A true result only means the command became current and
     * prepareForConnection was called, not that it connected. This runs on the worker thread, so
     * its 1 s sleep delays the whole loop.
     */
    boolean startCommand( BCBeaconCommand command ) {
        if ( command == null ) {
            return false;
        }

        String identifier = command.getPeripheralIdentifier();

        // skip a command for the peripheral that is already being handled
        if ( currentCommand != null && currentCommand.getPeripheralIdentifier().equalsIgnoreCase( identifier ) ) {
            return false;
        }

        // Gives the command access to the GATT link through GattController, which reads and writes
        // this manager's gatt fields.
        command.connectionProvider = gattController;

        synchronized ( commandLock ) {
            currentCommand = command;
        }

        if ( ValteNorSDKService.getValteNorBLEScanner() != null ) {
            // Scanning is paused while a command uses the radio; resetConnection starts it again.
            ValteNorSDKService.getValteNorBLEScanner().stopScanning();
        }

        // enforce delay between command execution
        try {
            Thread.sleep( 1000 );
        } catch ( InterruptedException e ) {
            Log.e("BCBeaconCommandManager", e.toString());
        }

        // notify user of the progress
        notifyProgress( command, 5, "Retrieving" );

        // prepare
        command.prepareForConnection();

        return true;
    }

    /*
    ** command executor
    */
    private final Runnable commandRunnable = new Runnable() {
        @SuppressWarnings( "InfiniteLoopStatement" )
        @Override
        public final void run() {
            // Each pass does one action and then sleeps 5 s, so a queued command starts about 6 s
            // after the previous reset (5 s sleep plus 1 s in startCommand). Timeouts are checked
            // at the same 5 s spacing, so a 30 s timeout fires between 30 and about 35 s after the
            // state change.
            while ( isRunning() && !Thread.currentThread().isInterrupted() ) {
                // poll for job
                if ( currentCommand == null ) {
                    if ( commandQueue.peek() != null ) {
                        BCBeaconCommand queuedCommand;
                        synchronized ( commandQueue ) {
                            queuedCommand = commandQueue.poll();
                        }
                        // The boolean result is ignored, so a command that startCommand rejects is
                        // not put back on the queue.
                        startCommand( queuedCommand );
                    } else if ( remoteFetchEnabled &&
                                ( lastIdleCheck == null ||
                                  ( new Date().getTime() - lastIdleCheck.getTime() ) > MAX_WAIT_BETWEEN_IDLE_CHECK ) ) {
                        // start a fetch command from the server
                        if ( lastServerFetch == null ||
                             ( new Date().getTime() - lastServerFetch.getTime() ) > MAX_WAIT_BETWEEN_SERVER_FETCH ) {
                            // Example: last fetch 100 s ago and last idle check 31 s ago. The idle
                            // check passes, the 120 s fetch window does not, so only lastIdleCheck
                            // moves. The next fetch can start at the first idle check after 120 s.
                            BCBeaconCommand command = SdkCore.SdkComponents.context.getBeaconFetcher().createFetchCommand();
                            if ( command != null && startCommand( command ) ) {
                                lastServerFetch = new Date();
                            }
                        }
                        // Updated even when no fetch started or the fetcher returned null, so the
                        // next attempt waits another 30 s.
                        lastIdleCheck = new Date();
                    }
                }

                if ( currentCommand == null ) {
                    // Clearing while idle drops a cancel request made when no command was running.
                    clearCancelled();
                } else {
                    final BCBeaconCommand command    = currentCommand;
                    final long            timeNowMs  = new Date().getTime();
                    // Time spent in the current state; each timeout below compares it with a
                    // per-state limit.
                    final long            timeOldMs  = command.getStateChangedDate().getTime();

                    if ( isCancelled() ) {
                        // A cancel reports error code -5 to the callback. The flag is then cleared
                        // so the next command is not cancelled too.
                        if ( command.progressCallback != null ) {
                            // notify user
                            BCError error = new BCError( -5, "Operation is cancelled by user." );
                            command.progressCallback.onDidComplete( error );
                        }

                        // cleanup
                        resetConnection();
                        clearCancelled();
                    } else if ( command.getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_READY ) {
                        // Stuck in READY for more than 30 s: the callback gets error -4 before the
                        // reset.
                        if ( ( timeNowMs - timeOldMs ) > 30000 ) {
                            if ( command != null && command.progressCallback != null ) {
                                // notify user
                                BCError error = new BCError( -4, "command ready timeout(30s), check bluetooth." );
                                command.progressCallback.onDidComplete( error );
                            }

                            // cleanup
                            resetConnection();
                        }
                    } else if ( command.getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION ) {
                        // PREPARING_FOR_CONNECTION times out after 30 s with a reset only, and the
                        // callback is not told.
                        if ( ( timeNowMs - timeOldMs ) > 30000 ) {
                            // cleanup
                            resetConnection();
                        }
                    } else if ( command.getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED ) {
                        // In CONNECTED only fetch commands time out, after 360 s. Other commands
                        // in CONNECTED get no timeout from this loop.
                        if ( command instanceof BeaconFetchCommand ) {
                            if ( ( timeNowMs - timeOldMs ) > 360000 ) {
                                // cleanup
                                resetConnection();
                            }
                        }
                    } else if ( command.getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTING ) {
                        // CONNECTING longer than 30 s reports error -1 to the callback.
                        if ( ( timeNowMs - timeOldMs ) > 30000 ) {
                            if ( command != null && command.progressCallback != null ) {
                                // notify user
                                BCError error = new BCError( -1, "connecting timeout(30s)" );
                                command.progressCallback.onDidComplete( error );
                            }

                            // cleanup
                            resetConnection();
                        }
                    } else if ( ( timeNowMs - timeOldMs ) > 30000 ) {
                        // cleanup
                        resetConnection();
                    }
                }

                try {
                    Thread.sleep( 5000 );
                } catch ( InterruptedException e ) {
                    // Restores the interrupt flag and leaves the loop. running stays true, and
                    // commandThread still refers to the finished thread.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    };

    /*
    ** support
    */
    static void notifyProgress( BCBeaconCommand command, int progress, String message ) {
        // Null-safe, so callers can pass currentCommand even when it may be null.
        if ( command != null && command.progressCallback != null ) {
            command.progressCallback.onDidUpdateProgress( progress, message );
        }
    }

    /**
     * Read once per worker pass. It is cleared whenever no command is running and after a cancel
     * has been handled.
     */
    volatile private Boolean cancelled;

    void clearCancelled() {
        synchronized ( cancelled ) {
            cancelled = false;
        }
    }

    boolean isCancelled() {
        synchronized ( cancelled ) {
            return cancelled;
        }
    }

    /**
     * Runs on both the worker and the GATT callback thread. Clearing currentCommand first lets the
     * worker start the next command and makes callbacks that arrive during the disconnect find no
     * command. The 1 s sleep blocks whichever thread called.
     */
    void resetConnection() {
        synchronized ( commandLock ) {
            currentCommand = null;
        }

        if ( gatt != null ) {
            gattService = null;

            if ( gatt != null ) {
                gatt.disconnect();
            }

            if ( gatt != null ) {
                gatt.close();
            }

            gatt = null;
        }
        try {
            Thread.sleep( 1000 );
        } catch ( InterruptedException e ) {
            Log.e("BCBeaconCommandManager", e.toString());
        } finally {
            // In finally so scanning restarts even if the sleep is interrupted.
            if ( ValteNorSDKService.getValteNorBLEScanner() != null ) {
                ValteNorSDKService.getValteNorBLEScanner().startScanning();
            }
        }
    }
}
