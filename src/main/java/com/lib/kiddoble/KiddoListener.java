/*
 * Declares the callbacks that KiddoListenerHelper's receiver calls when a local broadcast arrives,
 * one or two callbacks per action, most of them carrying the BluetoothDevice read from the
 * broadcast.
 */
package com.lib.kiddoble;

import android.bluetooth.BluetoothDevice;

import com.lib.kiddoble.util.KiddoAllData;
import com.lib.kiddoble.util.KiddoLogData;
import com.lib.kiddoble.util.KiddoSpO2Data;
import com.lib.kiddoble.util.KiddoUnreadData;
import com.lib.kiddoble.util.kiddoPartialData;

public interface KiddoListener {
    /**
     * status is BluetoothGatt.STATE_CONNECTED for the global and the per-device listener alike.
     */
    void onDeviceConnected(BluetoothDevice aDevice, int status);
    /**
     * errorStatus comes from the EXTRA_DEVICE_ERRORSTATUS extra and is -1 when the broadcast has
     * none.
     */
    void onDeviceDisconnected(BluetoothDevice aDevice, int errorStatus);
    void onServiceDiscoveryCompleted(BluetoothDevice aDevice);
    void onReadRSSIChanged(final BluetoothDevice aDevice, final int aRssi);
    void onBatteryLevelChanged(final BluetoothDevice aDevice, final int aBatteryLevel);
    void onMotionDataChanged(final BluetoothDevice aDevice, final int aAxis_X, final int aAxis_Y, final int aAxis_Z);
    void onHeartbeatChanged(final BluetoothDevice aDevice, final int aBpm);
    void onAuthSuccess(final BluetoothDevice aDevice);
    /**
     * Gets only the address string from EXTRA_MACADDRESS; the broadcast's device is not passed on.
     */
    void onReadMACAddress(final String aMacAddress);
    void onHealthDataChanged(final BluetoothDevice aDevice, final String aHealthData);

    void onHealthData_packedAll_Changed(final BluetoothDevice aDevice, KiddoAllData aKiddoAllData);

    void onHealthData_packedSpO2_Changed(final BluetoothDevice aDevice, KiddoSpO2Data aKiddoSpO2);

    void onHealthData_packedLog_Changed(final BluetoothDevice aDevice, KiddoLogData aKiDDoLog);

    void onHealthData_packedUnreadBytes_Changed(final BluetoothDevice aDevice, KiddoUnreadData aKiddoData);

    /**
     * Called for the HEALTH_DATA_NOTIFICATION_packedActivity action, with the payload read from
     * EXTRA_DATA_KIDDOPARTIAL.
     */
    void onHealthData_packedPartialData_Changed(final BluetoothDevice aDevice, kiddoPartialData akiddoPartialData);

    void onHealthData_endofSync_received(final BluetoothDevice aDevice);

    /**
     * The helper boxes a primitive boolean here, so the value is never null and is false when the
     * extra is missing.
     */
    void onBluetoothStatusChanged(final Boolean aBluetoothStatus);

    void onScanFailed(final String aDeviceName, final int aErrorCode);

    /**
     * For one reset broadcast, both onResetDevice overloads are called, this name-based one first.
     */
    void onResetDevice(final String aDeviceName,final Boolean aSuccessStatus);

    void onResetDevice(final BluetoothDevice aDevice, final Boolean aSuccessStatus);

    void onCharacteristicChange(final BluetoothDevice aDevice, final String aUUID, final String aValue);
}
