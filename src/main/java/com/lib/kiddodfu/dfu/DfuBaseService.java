package com.lib.kiddodfu.dfu;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Nordic's DFU service with the calls that the DFU implementations of this package make on it.
 */
public abstract class DfuBaseService extends no.nordicsemi.android.dfu.DfuBaseService {

    /**
     * Address of the update being handled; log broadcasts carry it.
     */
    private String mDeviceAddress;

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            mDeviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        }
        super.onHandleIntent(intent);
    }

    // Nordic's are protected, so outside its package only subclasses reach them. Declared again
    // here, they can be called from this package.

    @Override
    protected void waitFor(long millis) {
        super.waitFor(millis);
    }

    @Override
    protected void close(BluetoothGatt gatt) {
        super.close(gatt);
    }

    @Override
    protected void refreshDeviceCache(BluetoothGatt gatt, boolean force) {
        super.refreshDeviceCache(gatt, force);
    }

    /**
     * Sends message to the DFU log listeners at level (LOG_LEVEL_*), as Nordic's service does with
     * its own log lines.
     */
    void sendLogBroadcast(int level, String message) {
        final Intent broadcast = new Intent(BROADCAST_LOG);
        broadcast.putExtra(EXTRA_LOG_MESSAGE, "[DFU] " + message);
        broadcast.putExtra(EXTRA_LOG_LEVEL, level);
        broadcast.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
