package com.valtenor.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

/**
 * This is the class that is interfaced with by the various types of commands to be executed
 */
class GattController {

    final BeaconCommandManager manager;

    GattController( BeaconCommandManager manager ) {
        this.manager = manager;
    }

    /*
    ** gatt interface - internal
    */
    public BluetoothDevice getRemoteDevice( String identifier ) {
        // A null identifier returns null instead of reaching BluetoothAdapter.getRemoteDevice,
        // which throws on an invalid address.
        return identifier == null ? null : BluetoothAdapter.getDefaultAdapter().getRemoteDevice( identifier );
    }

    public BluetoothGatt getGatt() {
        return manager.gatt;
    }

    public BluetoothGattService getGattService() {
        return manager.gattService;
    }

    @SuppressLint( "NewApi" )
    public void connect( BluetoothDevice device ) {
        // autoConnect false requests a direct connection. Progress 15 is reported here; discovery
        // later reports 18.
        if ( device != null ) {
            // open connection to device
            manager.gatt = device.connectGatt( ValteNorSDKService.getServiceContext(), false, manager.gattCallback );

            // request connection parameters on android lollipop
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                // requestConnectionPriority exists only from API 21 (Lollipop).
                manager.gatt.requestConnectionPriority( BluetoothGatt.CONNECTION_PRIORITY_HIGH );
            }

            // notify user of the progress
            BeaconCommandManager.notifyProgress( manager.currentCommand, 15, "Connecting" );
        }
    }

    public void disconnect( BluetoothDevice device ) {
        if ( manager.gatt != null ) {
            manager.gattService = null;

            manager.gatt.disconnect();
            manager.gatt.close();

            manager.gatt = null;
        }
    }

    /*
    ** command completion
    */
    public void completeCommand( BCBeaconCommand command ) {
        // The connection is reset before the callback runs, so the callback sees the manager idle.
        // Code 0 means success.
        if ( command != null ) {
            manager.resetConnection();

            // notify user
            BCError error = new BCError( 0, "no error." );
            if ( command.progressCallback != null ) {
                command.progressCallback.onDidComplete( error );
            }
        }
    }

    public void failCommand( BCBeaconCommand command, BCError error ) {
        if ( command != null ) {
            manager.resetConnection();

            // notify user
            if ( command.progressCallback != null ) {
                command.progressCallback.onDidComplete( error );
            }
        }
    }
}
