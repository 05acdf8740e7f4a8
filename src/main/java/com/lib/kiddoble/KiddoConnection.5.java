package com.lib.kiddoble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import com.lib.kiddoble.util.BluetoothUtils;
import com.lib.kiddoble.util.ByteUtils;
import com.lib.kiddoble.util.Log;
import com.lib.kiddoble.util.Prefs;
import java.util.Map;

// Handles the Bluetooth GATT link to a Kiddo device.
public class KiddoConnection extends BluetoothGattCallback {
    private static final String TAG;
    private final Context mContext;
    private final BluetoothDevice mBluetoothDevice;
    private BluetoothGatt mBluetoothGatt;

    private BluetoothGattCharacteristic mBatteryLevelCharacteristic;
    private BluetoothGattCharacteristic mHealthDataCharacteristic;
    private BluetoothGattCharacteristic mLoginCharacteristic;
    private BluetoothGattService mDeviceInfoService;
    private BluetoothGattCharacteristic mManufacturerParamCharacteristic;
    private BluetoothGattCharacteristic mMODEL_NUMBERCharacteristic;
    private BluetoothGattCharacteristic mSERIAL_NUMBERCharacteristic;
    private BluetoothGattCharacteristic mHARDWARE_REVISIONCharacteristic;
    private BluetoothGattCharacteristic mFirmwareVersionCharacteristic;
    private BluetoothGattCharacteristic mSOFTWARE_REVISIONCharacteristic;
    private BluetoothGattCharacteristic mMotionConfigurationCharacteristic;
    private BluetoothGattCharacteristic mTimeReadCharacteristic;
    private BluetoothGattCharacteristic mAuthTokenCharacteristic;
    private BluetoothGattCharacteristic mFactoryResetCharacteristic;

    private BluetoothGattCharacteristic mRSSICharacteristic;

    private int mBatteryLevel = -1; // -1 if no battery level found.
    private int AUTH_STATE = 0; // 2 for -> WRITE_FF

    public Boolean isForResetKiddo = didSetTime = false;
    public boolean isEndOfSync = false; // indicates end of sync

    /**
     * Kinds of GATT operation passed to add() along with the target characteristic or descriptor.
     */
    private enum RequestType {
        READ_CHARACTERISTIC, READ_DESCRIPTOR, WRITE_CHARACTERISTIC, WRITE_DESCRIPTOR;
    }

    /**
     * Queues a fresh battery read, then returns the last known level. Falls back to the level
     * stored for this device name, or -1 when none can be found.
     */
    public final int getBatteryLevel() {
        Log.d(TAG, "getBatteryLevel for device: " + mBluetoothDevice.getName());
        BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "getBatteryLevel for device: " + mBluetoothDevice.getName(), "BATTERY_LOG: " + KiddoConnection.class.getName() + "/getBatteryLevel()");
        // The read is only queued; the value returned below is whatever level was already known
        // and does not reflect this read.
        add(RequestType.READ_CHARACTERISTIC, mBatteryLevelCharacteristic);
        try {
            // -1 is the sentinel for "no level received yet" on this connection.
            if (mBatteryLevel != -1) { // we have got the latest battery level
                Log.d(TAG, "getBatteryLevel not -1: " + mBluetoothDevice.getName() + " level = " + mBatteryLevel);
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "getBatteryLevel not -1: " + mBluetoothDevice.getName() + " level = " + mBatteryLevel, "BATTERY_LOG: " + KiddoConnection.class.getName() + "/getBatteryLevel()");
                return mBatteryLevel;
            } else { // fall back to the stored level
                Log.d(TAG, "getBatteryLevel is -1 read older " + mBluetoothDevice.getName());
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "getBatteryLevel is -1 read older " + mBluetoothDevice.getName(), "BATTERY_LOG: " + KiddoConnection.class.getName() + "/getBatteryLevel()");
                Map<String, Integer> map = Prefs.loadBatteryLevelMap();
                // Stored levels are keyed by readDeviceName(), not by mBluetoothDevice.getName(),
                // so the two names must match for a lookup to hit.
                if (readDeviceName() != null && !readDeviceName().equals("")) {
                    int storedLevel = map.get(readDeviceName());
                    Log.d(TAG, "getBatteryLevel " + mBluetoothDevice.getName() + " stored level: " + storedLevel);
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "getBatteryLevel " + mBluetoothDevice.getName() + " stored level: " + storedLevel, "BATTERY_LOG: " + KiddoConnection.class.getName() + "/getBatteryLevel()");
                    return storedLevel;
                }
                // No usable device name: returns -1, the "unknown" value.
                return mBatteryLevel;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return mBatteryLevel;
        }
    }


    /**
     * Enabling or disabling is guarded by the current CCCD state, so a repeated call with the same
     * flag queues no duplicate descriptor write. It does nothing when the device has no
     * battery-level characteristic.
     */
    public final void enableBatteryLevelNotifications(final boolean enable) {
        if (mBatteryLevelCharacteristic != null) {
            final BluetoothGattDescriptor batteryLevelCCCD = mBatteryLevelCharacteristic.getDescriptor(Constants.CLIENT_CHARACTERISTIC_CONFIGURATOIN_DESCRIPTOR);
            if (enable) {
                if (!isNotificationsAlreadyEnabled(batteryLevelCCCD)) {
                    add(RequestType.WRITE_DESCRIPTOR, batteryLevelCCCD, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else {
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "mBatteryLevelCharacteristic already enabled", "BATTERY_LOG: " + KiddoConnection.class.getName() + "/enableBatteryLevelNotifications()");
                }
            } else {
                if (isNotificationsAlreadyEnabled(batteryLevelCCCD)) {
                    add(RequestType.WRITE_DESCRIPTOR, batteryLevelCCCD, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                } else {
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "mBatteryLevelCharacteristic already disabled", "BATTERY_LOG: " + KiddoConnection.class.getName() + "/enableBatteryLevelNotifications()");
                }
            }
        }
    }

    /**
     * Same guard as for battery level. The login characteristic is switched only when its CCCD
     * state differs from the request.
     */
    public final void enableLoginNotifications(final boolean enable) {
        if (mLoginCharacteristic != null) {
            final BluetoothGattDescriptor loginCCCD = mLoginCharacteristic.getDescriptor(Constants.CLIENT_CHARACTERISTIC_CONFIGURATOIN_DESCRIPTOR);
            if (enable) {
                if (!isNotificationsAlreadyEnabled(loginCCCD)) {
                    add(RequestType.WRITE_DESCRIPTOR, loginCCCD, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    log("set mLoginCharacteristic enabled");
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "set mLoginCharacteristic enabled", "LOGIN_LOG: " + KiddoConnection.class.getName() + "/enableLoginNotifications()");
                } else {
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "mLoginCharacteristic already enabled", "LOGIN_LOG: " + KiddoConnection.class.getName() + "/enableLoginNotifications()");
                }
            } else {
                if (isNotificationsAlreadyEnabled(loginCCCD)) {
                    add(RequestType.WRITE_DESCRIPTOR, loginCCCD, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    log("set mLoginCharacteristic disabled");
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "set mLoginCharacteristic disabled", "LOGIN_LOG: " + KiddoConnection.class.getName() + "/enableLoginNotifications()");
                } else {
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "mLoginCharacteristic alrady disabled", "LOGIN_LOG: " + KiddoConnection.class.getName() + "/enableLoginNotifications()");
                }
            }
        }
    }

    /**
     * Sets isEndOfSync to the inverse of enable whenever the health-data characteristic exists.
     */
    public final void enableHealthDataNotifications(final boolean enable) {
        if (mHealthDataCharacteristic != null) {
            logWarn("-----------set enableHealthDataNotifications --------" + enable +
                    " for device: " + mBluetoothGatt.getDevice().getName());
            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "-----------set enableHealthDataNotifications --------" + enable +
                    " for device: " + mBluetoothGatt.getDevice().getName(), "ENABLE_HEALTH_DATA_NOTIFICATIONS: " + KiddoConnection.class.getName() + "/enableHealthDataNotifications()");
            final BluetoothGattDescriptor healthDataCCCD = mHealthDataCharacteristic.getDescriptor(Constants.CLIENT_CHARACTERISTIC_CONFIGURATOIN_DESCRIPTOR);
            if (enable) {
                // Health data is enabled with the indication value, not the notification value.
                // Unlike the other enable methods, no already-enabled check is made, so every call
                // queues a descriptor write.
                byte[] enableNotificationsValue = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "enableHealthDataNotifications ENABLE_NOTIFICATION_VALUE" + ByteUtils.printValue(enableNotificationsValue), "ENABLE_HEALTH_DATA_NOTIFICATIONS: " + KiddoConnection.class.getName() + "/enableHealthDataNotifications()");
                add(RequestType.WRITE_DESCRIPTOR, healthDataCCCD, enableNotificationsValue);
            } else {
                byte[] disableNotificationsValue = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "enableHealthDataNotifications DISABLE_NOTIFICATION_VALUE " + ByteUtils.printValue(disableNotificationsValue), "ENABLE_HEALTH_DATA_NOTIFICATIONS: " + KiddoConnection.class.getName() + "/enableHealthDataNotifications()");
                add(RequestType.WRITE_DESCRIPTOR, healthDataCCCD, disableNotificationsValue);
            }
            // isEndOfSync follows the requested state as soon as the write is queued, not when the
            // device confirms it.
            if (enable) {
                isEndOfSync = false;
                log("set isEndOfSync false");
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "set isEndOfSync false", "ENABLE_HEALTH_DATA_NOTIFICATIONS: " + KiddoConnection.class.getName() + "/enableHealthDataNotifications()");
            } else {
                isEndOfSync = true;
                log("set isEndOfSync true");
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "set isEndOfSync true", "ENABLE_HEALTH_DATA_NOTIFICATIONS: " + KiddoConnection.class.getName() + "/enableHealthDataNotifications()");
            }
        }
    }

    /**
     * Guarded by the current CCCD state. Nothing is logged when the state already matches.
     */
    public final void enableRSSINotifications(final boolean enable) {
        if (mRSSICharacteristic != null) {
            final BluetoothGattDescriptor rssiCCCD = mRSSICharacteristic.getDescriptor(Constants.CLIENT_CHARACTERISTIC_CONFIGURATOIN_DESCRIPTOR);
            if (enable) {
                if (!isNotificationsAlreadyEnabled(rssiCCCD)) {
                    add(RequestType.WRITE_DESCRIPTOR, rssiCCCD, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    log("set enableRSSINotifications enabled");
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "set enableRSSINotifications enabled", "ENABLE_RSSI_NOTIFICATIONS: " + KiddoConnection.class.getName() + "/enableRSSINotifications()");
                }
            } else {
                if (isNotificationsAlreadyEnabled(rssiCCCD)) {
                    add(RequestType.WRITE_DESCRIPTOR, rssiCCCD, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    log("set enableRSSINotifications disabled");
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "set enableRSSINotifications disabled", "ENABLE_RSSI_NOTIFICATIONS: " + KiddoConnection.class.getName() + "/enableRSSINotifications()");
                }
            }
        }
    }


    /**
     * Does nothing when the motion-configuration characteristic is absent, including the
     * health-data disable.
     */
    public final void enableMotionNotifications(final boolean enable) {
        if (mMotionConfigurationCharacteristic != null) {
            if (enable) {
                // Enabling motion first queues a health-data CCCD disable (which also sets
                // isEndOfSync to true), so that write is queued ahead of the motion CCCD write
                // below.
                enableHealthDataNotifications(!enable);
            }
            final BluetoothGattDescriptor motionCCCD = mMotionConfigurationCharacteristic
                    .getDescriptor(Constants.CLIENT_CHARACTERISTIC_CONFIGURATOIN_DESCRIPTOR);
            if (enable) {
                if (!isNotificationsAlreadyEnabled(motionCCCD)) {
                    add(RequestType.WRITE_DESCRIPTOR, motionCCCD, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
            } else {
                if (isNotificationsAlreadyEnabled(motionCCCD)) {
                    add(RequestType.WRITE_DESCRIPTOR, motionCCCD, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }
            }
        }
    }

    /**
     * Guarded by the current CCCD state, like the other notification toggles.
     */
    public final void enableTimeReadNotifications(final boolean enable) {
        if (mTimeReadCharacteristic != null) {
            final BluetoothGattDescriptor timeReadCCCD = mTimeReadCharacteristic.getDescriptor(Constants.CLIENT_CHARACTERISTIC_CONFIGURATOIN_DESCRIPTOR);
            if (enable) {
                if (!isNotificationsAlreadyEnabled(timeReadCCCD)) {
                    // Enabled with the indication value but disabled with
                    // DISABLE_NOTIFICATION_VALUE. In the Android API that value is the same 0x0000
                    // that clears both indications and notifications.
                    add(RequestType.WRITE_DESCRIPTOR, timeReadCCCD, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    log("set mTimeReadCharacteristic enabled");
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "[READ WRITE] set mTimeReadCharacteristic enabled", "ENABLE_TIME_READ_NOTIFICATION: " + KiddoConnection.class.getName() + "/enableTimeReadNotifications()");
                }
            } else {
                if (isNotificationsAlreadyEnabled(timeReadCCCD)) {
                    add(RequestType.WRITE_DESCRIPTOR, timeReadCCCD, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    log("set mTimeReadCharacteristic disabled");
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "[READ WRITE] set mTimeReadCharacteristic disabled", "ENABLE_TIME_READ_NOTIFICATION: " + KiddoConnection.class.getName() + "/enableTimeReadNotifications()");
                }
            }
        }
    }

    /**
     * Queues reads for every characteristic found, in a fixed order: the device-info
     * characteristics first, then battery level, then login. Login notifications are enabled last,
     * unless this connection is for a reset.
     */
    private void readKiddoCharacteristics() {
        if (mDeviceInfoService != null) {
            BluetoothUtils.sendLog(mContext, mBluetoothDevice, "READ KIDDO CHARACTERISTICS", "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/readKiddoCharacteristics()");
            if (mManufacturerParamCharacteristic != null)
                add(RequestType.READ_CHARACTERISTIC, mManufacturerParamCharacteristic);
            if (mMODEL_NUMBERCharacteristic != null)
                add(RequestType.READ_CHARACTERISTIC, mMODEL_NUMBERCharacteristic);
            if (mSERIAL_NUMBERCharacteristic != null)
                add(RequestType.READ_CHARACTERISTIC, mSERIAL_NUMBERCharacteristic);
            if (mHARDWARE_REVISIONCharacteristic != null)
                add(RequestType.READ_CHARACTERISTIC, mHARDWARE_REVISIONCharacteristic);
            if (mFirmwareVersionCharacteristic != null)
                add(RequestType.READ_CHARACTERISTIC, mFirmwareVersionCharacteristic);
            if (mSOFTWARE_REVISIONCharacteristic != null)
                add(RequestType.READ_CHARACTERISTIC, mSOFTWARE_REVISIONCharacteristic);
        }
        // Battery and login reads are queued even when the device-info service is absent.
        if (mBatteryLevelCharacteristic != null) {
            add(RequestType.READ_CHARACTERISTIC, mBatteryLevelCharacteristic);
        }
        if (mLoginCharacteristic != null) {
            add(RequestType.READ_CHARACTERISTIC, mLoginCharacteristic);
        }
        // isForResetKiddo is a boxed Boolean. Comparing it with == false unboxes it, so it must be
        // non-null here. During a reset, login notifications are not turned on.
        if (isForResetKiddo == false) {
            enableLoginNotifications(true);
        }
    }

    /**
     * Queues a one-byte 0xFF write to the login characteristic. True means the write was queued,
     * not that the device accepted it. False means nothing was queued.
     */
    final boolean setFFValue() {
        // AUTH_STATE becomes 2 before the characteristic check, so it stays 2 even when false is
        // returned.
        AUTH_STATE = 2;
        byte[] fourFF = new byte[]{(byte) 0xFF};
        if (mLoginCharacteristic != null) {
            add(RequestType.WRITE_CHARACTERISTIC, mLoginCharacteristic, fourFF, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            return true;
        }
        return false;
    }

    /**
     * Queues a one-byte 0x01 write to the time-read characteristic. The return value means queued
     * or not, as in setFFValue.
     */
    final boolean setOneValue() {
        BluetoothUtils.sendLog(mContext, null, "[READ WRITE] mTimeReadCharacteristic TIME_CHARACTERISTIC_READ_UUID setOneValue() called", "DESCRIPTOR_WRITE: " + KiddoConnection.class.getName() + "/setOneValue()");
        byte[] fourFF = new byte[]{0x01};
        if (mTimeReadCharacteristic != null) {
            BluetoothUtils.sendLog(mContext, null, "[READ WRITE] mTimeReadCharacteristic TIME_CHARACTERISTIC_READ_UUID setOneValue() going to write 0x01", "DESCRIPTOR_WRITE: " + KiddoConnection.class.getName() + "/setOneValue()");
            add(RequestType.WRITE_CHARACTERISTIC, mTimeReadCharacteristic, fourFF, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            return true;
        }
        return false;
    }

    /**
     * The token bytes are written as given. Returns false and queues nothing when the auth-token
     * characteristic is absent.
     */
    final boolean setAuthToken(final byte[] data) {
        if (mAuthTokenCharacteristic != null) {
            add(RequestType.WRITE_CHARACTERISTIC, mAuthTokenCharacteristic, data,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            return true;
        }
        return false;
    }

    /**
     * Returns true once the reset write is queued. Returns false, queuing nothing, when the device
     * exposes no factory-reset characteristic.
     */
    final boolean resetDevice() {
        if (mFactoryResetCharacteristic != null) {
            Log.w(TAG, "resetDevice: " + mBluetoothDevice.getName() + " mFactoryResetCharacteristic found valid");
            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "resetDevice: " + mBluetoothDevice.getName() + " mFactoryResetCharacteristic found valid", "RESET: " + KiddoConnection.class.getName() + "/resetDevice()");
            // "AA55" parses to the two bytes 0xAA 0x55. The write is sent without response, so the
            // device gives no confirmation.
            byte[] reset = ByteUtils.parseHexBinary("AA55");
            add(RequestType.WRITE_CHARACTERISTIC, mFactoryResetCharacteristic, reset,
                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            return true;
        } else {
            Log.w(TAG, "resetDevice: " + mBluetoothDevice.getName() + " mFactoryResetCharacteristic null");
            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "resetDevice: " + mBluetoothDevice.getName() + " mFactoryResetCharacteristic null", "RESET: " + KiddoConnection.class.getName() + "/resetDevice()");
            return false;
        }
    }

}
