/*
 * Holds the Bluetooth device of one scan result.
 */
package com.lib.kiddoble;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * A device seen by the scanner.
 */
public class ExtendedBluetoothDevice {

    public final BluetoothDevice device;

    public ExtendedBluetoothDevice(final ScanResult scanResult) {
        // The RSSI and scan record are not kept; only the device remains.
        this.device = scanResult.getDevice();
    }
}
