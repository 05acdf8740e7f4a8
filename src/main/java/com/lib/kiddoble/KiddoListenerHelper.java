/*
 * Routes local broadcasts from the BLE side of the library to KiddoListener callbacks. The first
 * register call creates one static KiddoBroadcastReceiver and registers it with the
 * LocalBroadcastManager, and every later call shares it. The receiver holds one global listener
 * and a map of per-device listeners. onReceive reads the device extra, picks the global listener
 * and the one mapped to that device, and switches on the action to unpack extras and call the
 * matching callback on each, global first. When the last listener is removed, the receiver is
 * unregistered and dropped, so the next register call starts fresh.
 */
package com.lib.kiddoble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lib.kiddoble.util.KiddoAllData;
import com.lib.kiddoble.util.KiddoLogData;
import com.lib.kiddoble.util.KiddoSpO2Data;
import com.lib.kiddoble.util.KiddoUnreadData;
import com.lib.kiddoble.util.kiddoPartialData;

import java.util.HashMap;
import java.util.Map;

public class KiddoListenerHelper {

    /**
     * Shared by both register overloads and by unregister. Null means no receiver is registered;
     * non-null means it is registered with the LocalBroadcastManager reached through the context
     * of the call that created it.
     */
    private static KiddoBroadcastReceiver mKiddoBroadcastReceiver;

    /**
     * Sets the single global listener and replaces any earlier one without notice. The replaced
     * listener is no longer counted when unregister checks for emptiness.
     */
    public static void registerKiddoListener(final Context aContext, final KiddoListener aListener)
    {
        // Only the first call builds the filter and registers the receiver. Later calls reuse it,
        // so their Context is not used for registration.
        if (mKiddoBroadcastReceiver == null)
        {
            mKiddoBroadcastReceiver = new KiddoBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            // Each action string must match the sender's action exactly, including any trailing
            // underscore. A new action needs a line here, the same line in the identical list
            // below, and a case in onReceive.
            filter.addAction("ACTION_DEVICE_CONNECTED_");
            filter.addAction("ACTION_DEVICE_DISCONNECTED_");
            filter.addAction("ACTION_SERVICE_DISCOVERY_COMPLETED_");
            filter.addAction("EXTRA_DEVICE");
            filter.addAction("BATTERY_LEVEL_NOTIFICATION_");
            filter.addAction("RSSI_DATA_NOTIFICATION");
            filter.addAction("MOTION_DATA_NOTIFICATION_");
            filter.addAction("HEARTBEAT_NOTIFICATION_");
            filter.addAction("ACTION_AUTH_SUCCESS_");
            filter.addAction("ACTION_READ_MAC_ADDRESS_");
            filter.addAction("HEALTH_DATA_NOTIFICATION_");
            filter.addAction("HEALTH_DATA_NOTIFICATION_packedAll");
            filter.addAction("HEALTH_DATA_NOTIFICATION_packedSpO2");
            filter.addAction("HEALTH_DATA_NOTIFICATION_packedActivity");
            filter.addAction("HEALTH_DATA_NOTIFICATION_packedLog");
            filter.addAction("HEALTH_DATA_NOTIFICATION_packedUnreadData");
            filter.addAction("HEALTH_DATA_ENDOFSYNC");
            filter.addAction("ON_UPDATE_BLUETOOTH_STATUS_CHANGED");
            filter.addAction("ACTION_BLESCAN_FAILED");
            filter.addAction("ACTION_KIDDO_RESET");
            filter.addAction("ON_CHARACTERISTIC_CHANGE");
            LocalBroadcastManager.getInstance(aContext).registerReceiver(mKiddoBroadcastReceiver, filter);
        }
        // Runs on every call, so a second global registration overwrites the first.
        mKiddoBroadcastReceiver.setKiddoListener(aListener);
    }

    /**
     * Uses the same lazy setup as the global overload but keys the listener by device. A later
     * call with an equal BluetoothDevice replaces the earlier listener for it, and one listener
     * object may be mapped to several devices.
     */
    public static void registerKiddoListener(final Context aContext, final KiddoListener aListener, final BluetoothDevice aDevice)
    {
        if (mKiddoBroadcastReceiver == null)
        {
            mKiddoBroadcastReceiver = new KiddoBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("ACTION_DEVICE_CONNECTED_");
            filter.addAction("ACTION_DEVICE_DISCONNECTED_");
            filter.addAction("ACTION_SERVICE_DISCOVERY_COMPLETED_");
            filter.addAction("EXTRA_DEVICE");
            filter.addAction("BATTERY_LEVEL_NOTIFICATION_");
            filter.addAction("RSSI_DATA_NOTIFICATION");
            filter.addAction("MOTION_DATA_NOTIFICATION_");
            filter.addAction("HEARTBEAT_NOTIFICATION_");
            filter.addAction("ACTION_AUTH_SUCCESS_");
            filter.addAction("ACTION_READ_MAC_ADDRESS_");
            filter.addAction("HEALTH_DATA_NOTIFICATION_");
            filter.addAction("HEALTH_DATA_NOTIFICATION_packedAll");
            filter.addAction("HEALTH_DATA_NOTIFICATION_packedSpO2");
            filter.addAction("HEALTH_DATA_NOTIFICATION_packedActivity");
            filter.addAction("HEALTH_DATA_NOTIFICATION_packedLog");
            filter.addAction("HEALTH_DATA_NOTIFICATION_packedUnreadData");
            filter.addAction("HEALTH_DATA_ENDOFSYNC");
            filter.addAction("ON_UPDATE_BLUETOOTH_STATUS_CHANGED");
            filter.addAction("ACTION_BLESCAN_FAILED");
            filter.addAction("ACTION_KIDDO_RESET");
            filter.addAction("ON_CHARACTERISTIC_CHANGE");
            LocalBroadcastManager.getInstance(aContext).registerReceiver(mKiddoBroadcastReceiver, filter);
        }
        // Leaves the global listener untouched, so that device's broadcasts reach both the global
        // and this device listener.
        mKiddoBroadcastReceiver.setKiddoListener(aDevice, aListener);
    }

    /**
     * Clears the listener from the global slot and from at most one device entry. If it is mapped
     * to two devices, one call leaves the other mapping in place and the receiver stays
     * registered. Does nothing when no receiver exists.
     */
    public static void unregisterKiddoListener(final Context aContext, final KiddoListener aListener)
    {
        if (mKiddoBroadcastReceiver != null)
        {
            if (mKiddoBroadcastReceiver.removeKiddoListener(aListener))
            {
                // Reached only when the receiver holds no listeners at all. Clearing the static
                // field lets the next register call create and register a new receiver.
                LocalBroadcastManager.getInstance(aContext).unregisterReceiver(mKiddoBroadcastReceiver);
                mKiddoBroadcastReceiver = null;
            }
        }
    }

    /**
     * Holds the listeners that onReceive dispatches to; all of its state lives in the one instance
     * owned by the static field above.
     */
    public static class KiddoBroadcastReceiver extends BroadcastReceiver
    {
        /**
         * Compared by reference in removeKiddoListener; null means no global callbacks are made.
         */
        private KiddoListener mGlobalKiddoListener;
        /**
         * Keyed by the BluetoothDevice taken from the EXTRA_DEVICE extra, so lookups depend on
         * BluetoothDevice equality. HashMap also accepts a null key, which is what a broadcast
         * without that extra looks up.
         */
        private Map<BluetoothDevice, KiddoListener> mListeners = new HashMap<>();

        public void setKiddoListener(final KiddoListener aListener)
        {
            mGlobalKiddoListener = aListener;
        }

        public void setKiddoListener(final BluetoothDevice aDevice, final KiddoListener aListener)
        {
            mListeners.put(aDevice, aListener);
        }

        /**
         * Matches by reference, not equals. Returns true only when neither a global listener nor
         * any device listener remains, which tells unregisterKiddoListener to drop the receiver.
         */
        public boolean removeKiddoListener(final KiddoListener aListener)
        {
            if (mGlobalKiddoListener == aListener)
            {
                mGlobalKiddoListener = null;
            }
            // Only the first matching entry is removed. The break also ends the loop right after
            // the direct remove, because continuing to iterate a HashMap entrySet after that would
            // throw ConcurrentModificationException.
            for (Map.Entry<BluetoothDevice, KiddoListener> entry : mListeners.entrySet())
            {
                if (entry.getValue() == aListener)
                {
                    mListeners.remove(entry.getKey());
                    break;
                }
            }
            return (mGlobalKiddoListener == null && mListeners.isEmpty());
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {

            // Null when the broadcast carries no device, and even then it is still passed to every
            // device-taking callback below.
            final BluetoothDevice device = intent.getParcelableExtra("EXTRA_DEVICE");
            // Copied to a local so every case uses the same global listener for the whole
            // broadcast, even if it is replaced during a callback.
            KiddoListener globalListener = mGlobalKiddoListener;
            KiddoListener localListener  = mListeners.get(device);

            // A broadcast for a device with no mapped listener is dropped when no global listener
            // is set either.
            if (globalListener == null && localListener == null) return;

            final String action = intent.getAction();

            // Each case calls the global listener and then the device listener with the same
            // values. If one object is registered both ways, it gets each callback twice. An
            // action with no case here produces no callback.
            switch (action)
            {

                case "ACTION_DEVICE_CONNECTED_":
                {
                    // Both listeners receive status 2 (connected).
                    if (globalListener != null) {
                        globalListener.onDeviceConnected(device, BluetoothGatt.STATE_CONNECTED);
                    }
                    if (localListener != null) {
                        localListener.onDeviceConnected(device, BluetoothGatt.STATE_CONNECTED);
                    }
                    break;
                }
                case "ACTION_DEVICE_DISCONNECTED_":
                {
                    // Defaults to -1 when the sender supplies no error status.
                    int errorStatus = intent.getIntExtra("EXTRA_DEVICE_ERRORSTATUS",-1);
                    if (globalListener != null) {
                        globalListener.onDeviceDisconnected(device,errorStatus);
                    }
                    if (localListener != null) {
                        localListener.onDeviceDisconnected(device,errorStatus);
                    }
                    break;

                }
                case "ACTION_SERVICE_DISCOVERY_COMPLETED_":
                {
                    if (globalListener != null) {
                        globalListener.onServiceDiscoveryCompleted(device);
                    }
                    if (localListener != null) {
                        localListener.onServiceDiscoveryCompleted(device);
                    }
                    break;
                }
                case "RSSI_DATA_NOTIFICATION":
                {
                    // Bundle.getInt returns 0 when EXTRA_DATA is absent, so a missing RSSI arrives
                    // as 0. The battery level, heartbeat and scan error code below behave the same
                    // way.
                    int rssi = intent.getExtras().getInt("EXTRA_DATA");
                    if (globalListener != null) {
                        globalListener.onReadRSSIChanged(device,rssi);
                    }
                    if (localListener != null) {
                        localListener.onReadRSSIChanged(device,rssi);
                    }
                    break;
                }
                case "BATTERY_LEVEL_NOTIFICATION_":
                {
                    int level = intent.getExtras().getInt("EXTRA_DATA");
                    if (globalListener != null) {
                        globalListener.onBatteryLevelChanged(device, level);
                    }
                    if (localListener != null) {
                        localListener.onBatteryLevelChanged(device, level);
                    }
                    break;
                }
                case "MOTION_DATA_NOTIFICATION_":
                {
                    // Each axis is read from its own key rather than from EXTRA_DATA, and a
                    // missing axis also reads as 0.
                    final int x = intent.getExtras().getInt("MOTION_X");
                    final int y = intent.getExtras().getInt("MOTION_Y");
                    final int z = intent.getExtras().getInt("MOTION_Z");
                    if (globalListener != null) {
                        globalListener.onMotionDataChanged(device, x, y, z);
                    }
                    if (localListener != null) {
                        localListener.onMotionDataChanged(device, x, y, z);
                    }
                    break;
                }
                case "HEARTBEAT_NOTIFICATION_":
                {
                    int bpm = intent.getExtras().getInt("EXTRA_DATA");
                    if (globalListener != null) {
                        globalListener.onHeartbeatChanged(device, bpm);
                    }
                    if (localListener != null) {
                        localListener.onHeartbeatChanged(device, bpm);
                    }
                    break;
                }
                case "ACTION_AUTH_SUCCESS_":{
                    if (globalListener != null) {
                        globalListener.onAuthSuccess(device);
                    }
                    if (localListener != null) {
                        localListener.onAuthSuccess(device);
                    }
                    break;
                }

                // The address is read separately for each listener from EXTRA_MACADDRESS and is
                // null if absent.
                case "ACTION_READ_MAC_ADDRESS_":{
                    if (globalListener != null) {
                        globalListener.onReadMACAddress(intent.getStringExtra("EXTRA_MACADDRESS"));
                    }
                    if (localListener != null) {
                        localListener.onReadMACAddress(intent.getStringExtra("EXTRA_MACADDRESS"));
                    }
                    break;
                }

                case "HEALTH_DATA_NOTIFICATION_":
                {
                    String healthData = intent.getExtras().getString("EXTRA_DATA");
                    if (globalListener != null) {
                        globalListener.onHealthDataChanged(device, healthData);
                    }
                    if (localListener != null) {
                        localListener.onHealthDataChanged(device, healthData);
                    }
                    break;
                }
                case "HEALTH_DATA_NOTIFICATION_packedAll":
                {
                    // The Serializable extra is cast to the callback's type. A missing extra gives
                    // null, and a different type throws ClassCastException before any listener is
                    // called; the other packed cases below behave the same way.
                    KiddoAllData aKiddoAllData = (KiddoAllData) intent.getExtras().getSerializable("EXTRA_DATA");
                    if (globalListener != null) {
                        globalListener.onHealthData_packedAll_Changed(device, aKiddoAllData);
                    }
                    if (localListener != null) {
                        localListener.onHealthData_packedAll_Changed(device, aKiddoAllData);
                    }
                    break;
                }
                case "HEALTH_DATA_NOTIFICATION_packedSpO2":
                {
                    KiddoSpO2Data aKiddoSpO2 = (KiddoSpO2Data) intent.getExtras().getSerializable("EXTRA_DATA");
                    if (globalListener != null) {
                        globalListener.onHealthData_packedSpO2_Changed(device, aKiddoSpO2);
                    }
                    if (localListener != null) {
                        localListener.onHealthData_packedSpO2_Changed(device, aKiddoSpO2);
                    }
                    break;
                }
                // The packedActivity action is delivered through
                // onHealthData_packedPartialData_Changed and reads its payload from
                // EXTRA_DATA_KIDDOPARTIAL, not EXTRA_DATA.
                case "HEALTH_DATA_NOTIFICATION_packedActivity":
                {
                    kiddoPartialData aKiddoPartial = (kiddoPartialData) intent.getExtras().getSerializable("EXTRA_DATA_KIDDOPARTIAL");
                    if (globalListener != null) {
                        globalListener.onHealthData_packedPartialData_Changed(device, aKiddoPartial);
                    }
                    if (localListener != null) {
                        localListener.onHealthData_packedPartialData_Changed(device, aKiddoPartial);
                    }
                    break;
                }
                case "HEALTH_DATA_NOTIFICATION_packedLog":
                {
                    // Log payloads use their own key, EXTRA_DATA_KIDDOLOG, unlike the packedAll,
                    // SpO2 and unread payloads, which use EXTRA_DATA.
                    KiddoLogData aKiddoLog = (KiddoLogData) intent.getExtras().getSerializable("EXTRA_DATA_KIDDOLOG");
                    if (globalListener != null) {
                        globalListener.onHealthData_packedLog_Changed(device, aKiddoLog);
                    }
                    if (localListener != null) {
                        localListener.onHealthData_packedLog_Changed(device, aKiddoLog);
                    }
                    break;
                }
                case "HEALTH_DATA_NOTIFICATION_packedUnreadData":
                {
                    KiddoUnreadData aKiddoUnread = (KiddoUnreadData) intent.getExtras().getSerializable("EXTRA_DATA");
                    if (globalListener != null) {
                        globalListener.onHealthData_packedUnreadBytes_Changed(device, aKiddoUnread);
                    }
                    if (localListener != null) {
                        localListener.onHealthData_packedUnreadBytes_Changed(device, aKiddoUnread);
                    }
                    break;
                }
                case "HEALTH_DATA_ENDOFSYNC":
                {
                    if (globalListener != null) {
                        globalListener.onHealthData_endofSync_received(device);
                    }
                    if (localListener != null) {
                        localListener.onHealthData_endofSync_received(device);
                    }
                    break;
                }
                case "ON_UPDATE_BLUETOOTH_STATUS_CHANGED":
                {
                    // getBoolean returns a primitive false when the key is missing, so the boxed
                    // status passed on is never null.
                    Boolean status = intent.getExtras().getBoolean("EXTRA_DATA_BLUETOOTH_STATUS");
                    if (globalListener != null) {
                        globalListener.onBluetoothStatusChanged(status);
                    }
                    if (localListener != null) {
                        localListener.onBluetoothStatusChanged(status);
                    }
                    break;
                }
                case "ACTION_BLESCAN_FAILED":
                {
                    int errorCode = intent.getExtras().getInt("EXTRA_DATA");
                    // The device name comes as a String under EXTRA_DEVICE_NAME and no device is
                    // carried, so only the global listener or a null-keyed one is reached.
                    String deviceName = intent.getExtras().getString("EXTRA_DEVICE_NAME");
                    if (globalListener != null) {
                        globalListener.onScanFailed(deviceName,errorCode);
                    }
                    if (localListener != null) {
                        localListener.onScanFailed(deviceName,errorCode);
                    }
                    break;
                }
                case "ACTION_KIDDO_RESET":
                {
                    // As with the Bluetooth status, a missing EXTRA_DATA gives false, never null;
                    // a missing EXTRA_DEVICE_NAME gives a null name.
                    Boolean status = intent.getExtras().getBoolean("EXTRA_DATA");
                    String deviceName = intent.getExtras().getString("EXTRA_DEVICE_NAME");
                    if (globalListener != null) {
                        // Each listener gets both reset overloads for one broadcast, the
                        // name-based one first, so code that implements both sees the same reset
                        // twice.
                        globalListener.onResetDevice(deviceName,status);
                        globalListener.onResetDevice(device,status);
                    }
                    if (localListener != null) {
                        localListener.onResetDevice(deviceName,status);
                        localListener.onResetDevice(device,status);
                    }
                    break;
                }
                case "ON_CHARACTERISTIC_CHANGE":
                {
                    // The characteristic UUID is read from the TAG extra and its value from LOG,
                    // both as strings, and each is null if absent.
                    String uuid = intent.getStringExtra("TAG");
                    String value = intent.getStringExtra("LOG");
                    if (globalListener != null) {
                        globalListener.onCharacteristicChange(device,uuid,value);
                    }
                    if (localListener != null) {
                        localListener.onCharacteristicChange(device,uuid,value);
                    }
                    break;
                }
            }
        }
    }
}
