package com.lib.kiddoble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.lib.kiddoble.util.BluetoothUtils;
import com.lib.kiddoble.util.Log;
import com.lib.kiddoble.util.Prefs;

/**
 * GATT callback for a single device. After a successful service discovery it looks up and keeps
 * references to the characteristics of every known service the device exposes, then either runs
 * the reset sequence or reads the device characteristics.
 */
public class KiddoConnection extends BluetoothGattCallback {
    private static final String TAG;
    private final BluetoothDevice mBluetoothDevice;
    private final Context mContext;
    private BluetoothGattService mKiddoConfigurationService;
    private BluetoothGattCharacteristic mManufacturerParamCharacteristic;
    private BluetoothGattCharacteristic mMODEL_NUMBERCharacteristic;
    private BluetoothGattCharacteristic mSERIAL_NUMBERCharacteristic;
    private BluetoothGattCharacteristic mHARDWARE_REVISIONCharacteristic;
    private BluetoothGattCharacteristic mFirmwareVersionCharacteristic;
    private BluetoothGattCharacteristic mSOFTWARE_REVISIONCharacteristic;

    private BluetoothGattService mDeviceInfoService;
    private BluetoothGattCharacteristic mLoginCharacteristic;
    private BluetoothGattCharacteristic mAuthTokenCharacteristic;
    private BluetoothGattCharacteristic mFactoryResetCharacteristic;
    private BluetoothGattCharacteristic mFlashMemoryCharacteristic;
    private BluetoothGattCharacteristic mResetAndFlashMemoryCharacteristic;
    private BluetoothGattCharacteristic mRebootNRFCharacteristic;
    private BluetoothGattCharacteristic mPacketListCharacteristic;
    private BluetoothGattCharacteristic mEnablePacketCharacteristic;
    private BluetoothGattCharacteristic mRSSICharacteristic;
    private BluetoothGattCharacteristic mMotionConfigurationCharacteristic;
    private BluetoothGattCharacteristic mUARTNotifyCharacteristic;

    private BluetoothGattCharacteristic mDFUWriteCharacteristic;
    private BluetoothGattCharacteristic mTimeReadCharacteristic;

    private BluetoothGattCharacteristic mUARTWriteCharacteristic;
    private BluetoothGattCharacteristic mBatteryLevelCharacteristic;

    private BluetoothGattCharacteristic mHealthDataCharacteristic;
    /**
     * Selects the branch taken at the end of onServicesDiscovered: when true, the reset sequence
     * runs and characteristics are never read on this connection.
     */
    public Boolean isForResetKiddo = didSetTime = false;
    private BluetoothGattCharacteristic mTimeWriteCharacteristic;
    private BluetoothGattCharacteristic mMacAddressCharacteristic;

    private BluetoothGattCharacteristic mLedWriteCharacteristic;

    /**
     * Runs once per discovery result. Each service is looked up on its own, so a device that lacks
     * one service still has the characteristics of the others assigned. Fields belonging to a
     * missing service are not touched, so they stay null or keep whatever an earlier discovery on
     * this object stored.
     */
    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt,
                                           int status) {

        // On a failed discovery no field is assigned and neither the reset nor the read sequence
        // starts; nothing here retries.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.w(TAG, "Service discovery error: " + status);
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "Service discovery error: " + status, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            return;
        }

        Log.d(TAG, "Service discovery completed, Start Reading value and start Auth process " + readDeviceName());
        BluetoothUtils.sendLog(mContext, gatt.getDevice(), "Service discovery completed, Start Reading value and start Auth process " + gatt.getDevice().getName(), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");


        // getService returns null when the device does not expose the UUID. getCharacteristic does
        // the same for an absent characteristic, and that null is stored without a check, so users
        // of these fields must handle null.
        mKiddoConfigurationService = gatt.getService(BluetoothUtils.getUUID_from_string(Constants.CONFIGURATION_SERVICE_UUID));

        if (mKiddoConfigurationService != null) {

            mTimeReadCharacteristic = mKiddoConfigurationService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.TIME_CHARACTERISTIC_READ_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "[READ WRITE] TIME_CHARACTERISTIC_READ_UUID STRING: " + Constants.TIME_CHARACTERISTIC_READ_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "[READ WRITE] TIME_CHARACTERISTIC_READ_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.TIME_CHARACTERISTIC_READ_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");

            mTimeWriteCharacteristic = mKiddoConfigurationService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.TIME_CHARACTERISTIC_WRITE_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "[READ WRITE] TIME_CHARACTERISTIC_WRITE_UUID STRING: " + Constants.TIME_CHARACTERISTIC_WRITE_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "[READ WRITE] TIME_CHARACTERISTIC_WRITE_UUID" + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.TIME_CHARACTERISTIC_WRITE_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            mMacAddressCharacteristic = mKiddoConfigurationService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.MAC_ADDRESS_CHARACTERISTIC_READ_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "MAC_ADDRESS_CHARACTERISTIC_READ_UUID STRING: " + Constants.MAC_ADDRESS_CHARACTERISTIC_READ_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "MAC_ADDRESS_CHARACTERISTIC_READ_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.MAC_ADDRESS_CHARACTERISTIC_READ_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            mLedWriteCharacteristic = mKiddoConfigurationService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.LED_CHARACTERISTIC_WRITE_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "LED_CHARACTERISTIC_WRITE_UUID STRING: " + Constants.LED_CHARACTERISTIC_WRITE_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "LED_CHARACTERISTIC_WRITE_UUID: " + BluetoothUtils.getUUID_from_string(Constants.LED_CHARACTERISTIC_WRITE_UUID), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");

            Log.v(TAG, "Reading kiddo config Characteristic");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "Reading kiddo config Characteristic", "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");

            mPacketListCharacteristic = mKiddoConfigurationService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.PACKET_LIST_CHARACTERISTIC_WRITE_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "PACKET_LIST_CHARACTERISTIC_WRITE_UUID STRING: " + Constants.PACKET_LIST_CHARACTERISTIC_WRITE_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "PACKET_LIST_CHARACTERISTIC_WRITE_UUID: " + BluetoothUtils.getUUID_from_string(Constants.PACKET_LIST_CHARACTERISTIC_WRITE_UUID), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");

            mEnablePacketCharacteristic = mKiddoConfigurationService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.ENABLE_PACKET_CHARACTERISTIC_WRITE_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "ENABLE_PACKET_CHARACTERISTIC_WRITE_UUID STRING: " + Constants.ENABLE_PACKET_CHARACTERISTIC_WRITE_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "ENABLE_PACKET_CHARACTERISTIC_WRITE_UUID: " + BluetoothUtils.getUUID_from_string(Constants.ENABLE_PACKET_CHARACTERISTIC_WRITE_UUID), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
        }

        // The device information characteristics are only looked up here; the read itself happens
        // later in readKiddoCharacteristics, after the delay below.
        mDeviceInfoService = gatt.getService(BluetoothUtils.getUUID_from_string(Constants.DEVICE_INFORMATION_SERVICE_UUID));

        if (mDeviceInfoService != null) {

            mManufacturerParamCharacteristic = mDeviceInfoService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.MANUFACTURER_NAME_STRING_CHARACTERISTIC_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "MANUFACTURER_NAME_STRING_CHARACTERISTIC_UUID STRING: " + Constants.MANUFACTURER_NAME_STRING_CHARACTERISTIC_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "MANUFACTURER_NAME_STRING_CHARACTERISTIC_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.MANUFACTURER_NAME_STRING_CHARACTERISTIC_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            mMODEL_NUMBERCharacteristic = mDeviceInfoService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.MODEL_NUMBER_STRING_CHARACTERISTIC_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "MODEL_NUMBER_STRING_CHARACTERISTIC_UUID STRING: " + Constants.MODEL_NUMBER_STRING_CHARACTERISTIC_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "MODEL_NUMBER_STRING_CHARACTERISTIC_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.MODEL_NUMBER_STRING_CHARACTERISTIC_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            mSERIAL_NUMBERCharacteristic = mDeviceInfoService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.SERIAL_NUMBER_STRING_CHARACTERISTIC_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "SERIAL_NUMBER_STRING_CHARACTERISTIC_UUID STRING: " + Constants.SERIAL_NUMBER_STRING_CHARACTERISTIC_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "SERIAL_NUMBER_STRING_CHARACTERISTIC_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.SERIAL_NUMBER_STRING_CHARACTERISTIC_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            mHARDWARE_REVISIONCharacteristic = mDeviceInfoService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.HARDWARE_REVISION_STRING_CHARACTERISTIC_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "HARDWARE_REVISION_STRING_CHARACTERISTIC_UUID STRING: " + Constants.HARDWARE_REVISION_STRING_CHARACTERISTIC_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "HARDWARE_REVISION_STRING_CHARACTERISTIC_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.HARDWARE_REVISION_STRING_CHARACTERISTIC_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            mFirmwareVersionCharacteristic = mDeviceInfoService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.FIRMWARE_REVISION_STRING_CHARACTERISTIC_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "FIRMWARE_REVISION_STRING_CHARACTERISTIC_UUID STRING: " + Constants.FIRMWARE_REVISION_STRING_CHARACTERISTIC_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "FIRMWARE_REVISION_STRING_CHARACTERISTIC_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.FIRMWARE_REVISION_STRING_CHARACTERISTIC_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            mSOFTWARE_REVISIONCharacteristic = mDeviceInfoService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.SOFTWARE_REVISION_STRING_CHARACTERISTIC_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "SOFTWARE_REVISION_STRING_CHARACTERISTIC_UUID STRING: " + Constants.SOFTWARE_REVISION_STRING_CHARACTERISTIC_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "SOFTWARE_REVISION_STRING_CHARACTERISTIC_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.SOFTWARE_REVISION_STRING_CHARACTERISTIC_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");

            Log.v(TAG, "Reading kiddo DeviceInfo Characteristic");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "Reading kiddo DeviceInfo Characteristic", "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
        }
        // Standard Bluetooth battery service and battery level characteristic
        BluetoothGattService batteryConfigurationService = gatt.getService(BluetoothUtils.getUUID_from_string("0000180F-0000-1000-8000-00805f9b34fb"));
        if (batteryConfigurationService != null) {
            mBatteryLevelCharacteristic = batteryConfigurationService.getCharacteristic(BluetoothUtils.getUUID_from_string("00002a19-0000-1000-8000-00805f9b34fb"));
            Log.v(TAG, "Reading battery characteristic");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "Reading battery characteristic", "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
        }

        // The auth service supplies the login and token characteristics, and also the ones used by
        // the reset path further down.
        BluetoothGattService authService = gatt.getService(BluetoothUtils.getUUID_from_string(Constants.AUTH_SERVICE_UUID));
        if (authService != null) {
            mLoginCharacteristic = authService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.LOGIN_CHARACTERISTIC_NOTIFY_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "LOGIN_CHARACTERISTIC_NOTIFY_UUID STRING: " + Constants.LOGIN_CHARACTERISTIC_NOTIFY_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "LOGIN_CHARACTERISTIC_NOTIFY_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.LOGIN_CHARACTERISTIC_NOTIFY_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            mAuthTokenCharacteristic = authService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.AUTH_TOKEN_CHARACTERISTIC_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "AUTH_TOKEN_CHARACTERISTIC_UUID STRING: " + Constants.AUTH_TOKEN_CHARACTERISTIC_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "AUTH_TOKEN_CHARACTERISTIC_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.AUTH_TOKEN_CHARACTERISTIC_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            mFactoryResetCharacteristic = authService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.FACTORY_RESET_CHARACTERISTIC_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "FACTORY_RESET_CHARACTERISTIC_UUID STRING: " + Constants.FACTORY_RESET_CHARACTERISTIC_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "FACTORY_RESET_CHARACTERISTIC_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.FACTORY_RESET_CHARACTERISTIC_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            mFlashMemoryCharacteristic = authService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.FACTORY_RESET_CHARACTERISTIC_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "FACTORY_RESET_CHARACTERISTIC_UUID STRING: " + Constants.FACTORY_RESET_CHARACTERISTIC_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "FACTORY_RESET_CHARACTERISTIC_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.FACTORY_RESET_CHARACTERISTIC_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            mResetAndFlashMemoryCharacteristic = authService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.FACTORY_RESET_CHARACTERISTIC_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "FACTORY_RESET_CHARACTERISTIC_UUID STRING: " + Constants.FACTORY_RESET_CHARACTERISTIC_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "FACTORY_RESET_CHARACTERISTIC_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.FACTORY_RESET_CHARACTERISTIC_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            mRebootNRFCharacteristic = authService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.FACTORY_RESET_CHARACTERISTIC_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "REBOOT NRF: FACTORY_RESET_CHARACTERISTIC_UUID STRING: " + Constants.FACTORY_RESET_CHARACTERISTIC_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "REBOOT NRF: FACTORY_RESET_CHARACTERISTIC_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.FACTORY_RESET_CHARACTERISTIC_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");

            Log.v(TAG, "Reading auth config characteristic");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "Reading auth config characteristic", "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
        }

        BluetoothGattService healthDataService = gatt.getService(BluetoothUtils.getUUID_from_string(Constants.HEALTH_DATA_SERVICE_UUID));
        if (healthDataService != null) {
            mHealthDataCharacteristic = healthDataService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.HEALTH_DATA_CHARACTERISTIC_NOTIFY_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "HEALTH_DATA_CHARACTERISTIC_NOTIFY_UUID STRING: " + Constants.HEALTH_DATA_CHARACTERISTIC_NOTIFY_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "HEALTH_DATA_CHARACTERISTIC_NOTIFY_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.HEALTH_DATA_CHARACTERISTIC_NOTIFY_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            Log.v(TAG, "Reading health config chars");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "Reading health config chars", "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
        }

        // This is the only service whose absence is reported with an error; the others are skipped
        // without a log.
        BluetoothGattService rssiService = gatt.getService(BluetoothUtils.getUUID_from_string(Constants.RSSI_SERVICE_UUID));
        if (rssiService != null) {

            mRSSICharacteristic = rssiService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.RSSI_CHARACTERISTIC_NOTIFY_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "RSSI_CHARACTERISTIC_NOTIFY_UUID STRING: " + Constants.RSSI_CHARACTERISTIC_NOTIFY_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "RSSI_CHARACTERISTIC_NOTIFY_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.RSSI_CHARACTERISTIC_NOTIFY_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
        } else {
            logError("HeartBeatCharacteristic not found");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "HeartBeat Characteristic not found", "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
        }

        BluetoothGattService motionService = gatt.getService(BluetoothUtils.getUUID_from_string(Constants.MOTION_SERVICE_UUID));
        if (motionService != null) {
            mMotionConfigurationCharacteristic = motionService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.MOTION_CHARACTERISTIC_NOTIFY_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "MOTION_CHARACTERISTIC_NOTIFY_UUID STRING: " + Constants.MOTION_CHARACTERISTIC_NOTIFY_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "MOTION_CHARACTERISTIC_NOTIFY_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.MOTION_CHARACTERISTIC_NOTIFY_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            Log.v(TAG, "Reading motion config chars");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "Reading motion config chars", "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
        }

        BluetoothGattService dfuService = gatt.getService(BluetoothUtils.getUUID_from_string(Constants.DFU_SERVICE_UUID));
        if (dfuService != null) {
            mDFUWriteCharacteristic = dfuService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.DFU_CHARACTERISTIC_WRITE_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "DFU_CHARACTERISTIC_WRITE_UUID STRING: " + Constants.DFU_CHARACTERISTIC_WRITE_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "DFU_CHARACTERISTIC_WRITE_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.DFU_CHARACTERISTIC_WRITE_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");

        }

        BluetoothGattService uartService = gatt.getService(BluetoothUtils.getUUID_from_string(Constants.UART_SERVICE_UUID));
        if (uartService != null) {

            mUARTWriteCharacteristic = uartService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.UART_CHARACTERISTIC_WRITE_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "UART_CHARACTERISTIC_WRITE_UUID STRING: " + Constants.UART_CHARACTERISTIC_WRITE_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "UART_CHARACTERISTIC_WRITE_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.UART_CHARACTERISTIC_WRITE_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");

            mUARTNotifyCharacteristic = uartService.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.UART_CHARACTERISTIC_NOTIFY_UUID));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "UART_CHARACTERISTIC_NOTIFY_UUID STRING: " + Constants.UART_CHARACTERISTIC_NOTIFY_UUID, "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "UART_CHARACTERISTIC_NOTIFY_UUID: " + new Gson().toJson(BluetoothUtils.getUUID_from_string(Constants.UART_CHARACTERISTIC_NOTIFY_UUID)), "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");

        }
        // Both branches below block the thread that delivered this callback, for 5000 ms or 4000
        // ms. Any exception not caught by the inner block ends up in the outer catch, where it is
        // only printed.
        try {

            // The reset path returns before readKiddoCharacteristics, so a connection opened for
            // reset never reads device values.
            if (isForResetKiddo) {
                // A false result is only logged and forwarded in the broadcast; the wait, unbond
                // and prefs update still run.
                boolean resetSuccess = resetDevice();
                Log.w(TAG, "resetDevice done? " + resetSuccess);
                BluetoothUtils.sendLog(mContext, gatt.getDevice(), "resetDevice done? " + resetSuccess, "RESET: " + KiddoConnection.class.getName() + "/onServicesDiscovered()");

                // If this sleep is interrupted, the InterruptedException goes to the outer catch.
                // Unbonding, the broadcast and the prefs and token updates are then all skipped.
                Thread.sleep(5000);

                // The broadcast name and device come from getBluetoothDevice(), while the prefs
                // key below uses mBluetoothDevice. The two only match if both refer to the same
                // device.
                BluetoothDevice bluetoothDevice = getBluetoothDevice();
                removeBond(bluetoothDevice);

                // LocalBroadcastManager delivers only inside this process. Receivers must register
                // through LocalBroadcastManager for "ACTION_KIDDO_RESET" and can read EXTRA_DATA
                // (boolean), EXTRA_DEVICE_NAME and EXTRA_DEVICE (a Parcelable BluetoothDevice).
                Intent resetIntent = new Intent("ACTION_KIDDO_RESET");
                resetIntent.putExtra("EXTRA_DATA", resetSuccess);
                resetIntent.putExtra("EXTRA_DEVICE_NAME", bluetoothDevice.getName());
                resetIntent.putExtra("EXTRA_DEVICE", bluetoothDevice);
                // sendBroadcast queues delivery on the main looper and returns at once. Receivers
                // can therefore run after the prefs and auth token updates below have already
                // happened.
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(resetIntent);
                // Overwrites the entry stored under the device name as the key.
                Prefs.putString(mBluetoothDevice.getName(), "");
                setAuthToken("","");
                return;
            }

            try {

                // The 4000 ms pause separates discovery from the first characteristic reads.
                Thread.sleep(4000);

                readKiddoCharacteristics();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
