package com.lib.kiddodfu.dfu;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.util.Log;

import no.nordicsemi.android.dfu.internal.scanner.BootloaderScannerFactory;

/**
 * Common state of the DFU implementations of this package: the connection, the login to the band
 * and the lock that a waiting thread sleeps on until a GATT callback arrives.
 */
abstract class BaseDfuImpl {
    private static final String TAG = "DfuImpl";
    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    final Object mLock = new Object();
    final DfuBaseService mService;
    /**
     * Connection to the device, set by the implementation once connected.
     */
    BluetoothGatt mGatt;
    byte[] mReceivedData;
    boolean mRequestCompleted;
    int mError;

    /**
     * Login progress: 2 challenge requested, 3 digest written, 4 token accepted, -1 token write
     * failed.
     */
    int AUTH_STATE;
    // The band's characteristics, found by the implementation on the connected device
    BluetoothGattCharacteristic loginCharacteristic;
    BluetoothGattCharacteristic mAuthTokenCharacteristic;
    BluetoothGattCharacteristic MACAddressReadCharacteristic;

    BaseDfuImpl(final Intent intent, final DfuBaseService service) {
        mService = service;
    }

    public abstract BaseBluetoothGattCallback getGattCallback();

    /**
     * Writes value to characteristic and returns at once, so it may be called from a GATT
     * callback. The result comes to onCharacteristicWrite.
     */
    void writeCode(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        characteristic.setValue(value);
        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_DEBUG, "gatt.writeCharacteristic(" + characteristic.getUuid() + ")");
        mGatt.writeCharacteristic(characteristic);
    }

    /**
     * Starts reading MACAddressReadCharacteristic and returns at once. The value comes to
     * onCharacteristicRead.
     */
    void readMACAddress() {
        mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_DEBUG, "gatt.readCharacteristic(" + MACAddressReadCharacteristic.getUuid() + ")");
        mGatt.readCharacteristic(MACAddressReadCharacteristic);
    }

    /**
     * Wakes the thread waiting on mLock.
     */
    void notifyLock() {
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    /**
     * Starts the service again with intent. With scanForBootloader, first scans for the device in
     * bootloader mode (at the same or the incremented address) and restarts with the address found.
     */
    void restartService(final Intent intent, final boolean scanForBootloader) {
        String newAddress = null;
        if (scanForBootloader) {
            final long timeout = intent.getLongExtra(DfuBaseService.EXTRA_SCAN_TIMEOUT, no.nordicsemi.android.dfu.DfuServiceInitiator.DEFAULT_SCAN_TIMEOUT);
            mService.sendLogBroadcast(DfuBaseService.LOG_LEVEL_VERBOSE, "Scanning for the DFU Bootloader... (timeout " + timeout + " ms)");
            newAddress = BootloaderScannerFactory.getScanner(mGatt.getDevice().getAddress())
                    .searchUsing((device, rssi, scanRecord, originalAddress, incrementedAddress) ->
                            originalAddress.equals(device.getAddress()) || incrementedAddress.equals(device.getAddress()), timeout);
            logi("Scanning for new address finished with: " + newAddress);
        }
        if (newAddress != null) {
            intent.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, newAddress);
        }
        // The restarted service gets all its attempts again
        intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DFU_ATTEMPT", 0);
        mService.startService(intent);
    }

    void loge(final String message) {
        Log.e(TAG, message);
    }

    void logw(final String message) {
        Log.w(TAG, message);
    }

    void logi(final String message) {
        Log.i(TAG, message);
    }

    protected class BaseBluetoothGattCallback extends BluetoothGattCallback {

        /**
         * The characteristic's value as hex bytes joined by '-', e.g. "0A-FF"; "" when empty.
         */
        protected String parse(final BluetoothGattCharacteristic characteristic) {
            final byte[] data = characteristic.getValue();
            if (data == null || data.length == 0) {
                return "";
            }
            final StringBuilder out = new StringBuilder(data.length * 3);
            for (int i = 0; i < data.length; i++) {
                if (i > 0) {
                    out.append('-');
                }
                out.append(HEX_ARRAY[(data[i] >> 4) & 0x0F]).append(HEX_ARRAY[data[i] & 0x0F]);
            }
            return out.toString();
        }
    }
}
