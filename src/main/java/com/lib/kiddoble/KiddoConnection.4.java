package com.lib.kiddoble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.lib.kiddoble.util.BluetoothUtils;
import com.lib.kiddoble.util.ByteUtils;
import com.lib.kiddoble.util.Log;
import com.lib.kiddoble.util.Prefs;
import java.util.Arrays;
import java.util.Map;

/**
 * This is the GATT callback for one device. Operations are serialized by posting processNext on
 * mHandler after each completion.
 */
public class KiddoConnection extends BluetoothGattCallback {
    private static final String TAG;

    /**
     * Taken from bit 0 of the battery byte on each decode.
     */
    public boolean isKiddoInCharging = false;
    /**
     * When true, a write to the login notify descriptor does not call setFFValue.
     */
    public boolean isForKiddoInCharging = false;

    /**
     * Holds the return value of the last setCharacteristicNotification call, whether enabling or
     * disabling.
     */
    private boolean isReadListOfPacketsNotify = false;

    /**
     * Set to true only after the auth token write succeeds.
     */
    public boolean isEndOfSync = false;

    // 1 = connecting, 2 = connected
    private int CONNECTION_STATUS = -1;

    private int mBatteryLevel = -1;
    /**
     * 3 marks the digest write step. -1 means the auth token write failed.
     */
    private int AUTH_STATE = 0;

    private BluetoothGatt mBluetoothGatt;

    private BluetoothGattCharacteristic mBatteryLevelCharacteristic;
    private BluetoothGattCharacteristic mAuthTokenCharacteristic;
    private BluetoothGattCharacteristic mLoginCharacteristic;
    private BluetoothGattCharacteristic mMacAddressCharacteristic;
    private BluetoothGattCharacteristic mTimeReadCharacteristic;
    private BluetoothGattCharacteristic mTimeWriteCharacteristic;
    private BluetoothGattCharacteristic mFactoryResetCharacteristic;
    private BluetoothGattCharacteristic mFlashMemoryCharacteristic;
    private BluetoothGattCharacteristic mResetAndFlashMemoryCharacteristic;
    private BluetoothGattCharacteristic mRebootNRFCharacteristic;
    private BluetoothGattCharacteristic mPacketListCharacteristic;
    private BluetoothGattCharacteristic mEnablePacketCharacteristic;

    /**
     * Stays 0 until a successful MTU exchange.
     */
    private int mMtu;

    private final Context mContext;
    private final Handler mHandler;
    private final BluetoothDevice mBluetoothDevice;

    /**
     * Every completion callback posts this, so the next queued GATT operation starts only after
     * the previous one finishes. Android allows one outstanding GATT operation per connection.
     */
    private Runnable mProcessNextTask = new Runnable() {
        @Override
        public void run() {
            processNext();
        }
    };

    @Override
    public final void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // Writes to this one characteristic skip the generic log line. UUID.toString() is
        // lowercase, so the literal must stay lowercase to match.
        if (!characteristic.getUuid().toString().equals("2e850022-3440-11e7-b687-92ebcb67fe33"))
        {
            log("onCharacteristicWrite " + characteristic.getUuid().toString());
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "On Characteristic write " + characteristic.getUuid().toString(), "WRITE_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicWrite()");
        }

        if (characteristic.equals(mLoginCharacteristic)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                log("mLoginCharacteristic written successfully");
                BluetoothUtils.sendLog(mContext, gatt.getDevice(), "", "WRITE_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicWrite()");
                // AUTH_STATE 3 marks the digest write. A failed digest write is only logged here
                // and does not change AUTH_STATE.
                if (AUTH_STATE == 3) {
                    log("Wrote: digest success");
                    BluetoothUtils.sendLog(mContext, gatt.getDevice(), "Wrote: digest success", "WRITE_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicWrite()");
                }
            } else {
                if (AUTH_STATE == 3) {
                    logError( "Wrote: digest fail");
                    BluetoothUtils.sendLog(mContext, gatt.getDevice(), "Wrote: digest fail", "WRITE_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicWrite()");
                }
                log("mLoginCharacteristic written fail, status " + status);
                BluetoothUtils.sendLog(mContext, gatt.getDevice(), "mLoginCharacteristic written fail, status: " + status, "WRITE_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicWrite()");
            }

        } else if (characteristic.equals(mAuthTokenCharacteristic)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                log("mAuthTokenCharacteristic written successfully");
                BluetoothUtils.sendLog(mContext, gatt.getDevice(), "mAuthTokenCharacteristic written successfully", "WRITE_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicWrite()");
                Log.e(TAG, "Connected with Auth " + status);
                BluetoothUtils.sendLog(mContext, gatt.getDevice(), "Connected with Auth " + status, "WRITE_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicWrite()");
                // Only a successful auth token write marks the link connected (2), broadcasts
                // success and queues the MAC address read. A failed write sets AUTH_STATE to -1
                // and sends no broadcast.
                CONNECTION_STATUS = 2;

                // This is a local broadcast, so only receivers in this process see it. EXTRA_DATA
                // is always 0 here.
                final Intent intent = new Intent("ACTION_AUTH_SUCCESS_");
                intent.putExtra("EXTRA_DATA", 0);
                intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                add(RequestType.READ_CHARACTERISTIC, mMacAddressCharacteristic );
                isEndOfSync = true;
            } else {
                AUTH_STATE = -1;
            }
        } else if (characteristic.equals(mTimeReadCharacteristic)) {
                log("mTimeReadCharacteristic written successfully");
                BluetoothUtils.sendLog(mContext, gatt.getDevice(), "[READ WRITE] mTimeReadCharacteristic written successfully", "WRITE_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicWrite()");
        } else if (characteristic.equals(mTimeWriteCharacteristic)) {
            log("mTimeWriteCharacteristic written successfully");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "[READ WRITE] mTimeWriteCharacteristic written successfully", "WRITE_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicWrite()");
        } else if (characteristic.equals(mFactoryResetCharacteristic)) {
            log("mFactoryResetCharacteristic written successfully");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "mFactoryResetCharacteristic written successfully", "WRITE_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicWrite()");
        } else if (characteristic.equals(mFlashMemoryCharacteristic)) {
            log("mFlashMemoryCharacteristic written successfully");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "mFlashMemoryCharacteristic written successfully", "WRITE_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicWrite() && KOR: LIB");
        } else if (characteristic.equals(mResetAndFlashMemoryCharacteristic)) {
            log("mResetAndFlashMemoryCharacteristic written successfully");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "mResetAndFlashMemoryCharacteristic written successfully", "WRITE_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicWrite() && KOR: LIB");
        } else if (characteristic.equals(mRebootNRFCharacteristic)) {
            log("mRebootNRFCharacteristic written successfully");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "mRebootNRFCharacteristic written successfully", "WRITE_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicWrite() && KOR: LIB");
        } else if (characteristic.equals(mPacketListCharacteristic)) {
            log("mPacketListCharacteristic written successfully");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "mPacketListCharacteristic written successfully", "WRITE_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicWrite() && KOR: LIB");
            byte[] characteristicValue = characteristic.getValue();
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "PACKET LIST: " + Arrays.toString(characteristicValue), "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicWrite() KOR: LIB");
        } else if (characteristic.equals(mEnablePacketCharacteristic)) {
            log("mEnablePacketCharacteristic written successfully");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "mEnablePacketCharacteristic written successfully", "WRITE_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicWrite() && KOR: LIB");
            byte[] characteristicValue = characteristic.getValue();
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "ENABLE PACKET: " + Arrays.toString(characteristicValue), "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicWrite() KOR: LIB");
        }
        // This is posted for every characteristic and every status, so the queue keeps moving
        // after a failed write too.
        mHandler.post(mProcessNextTask);
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
        BluetoothUtils.sendLog(mContext,  gatt.getDevice(), "onDescriptorWrite " + characteristic.getUuid().toString(), "DESCRIPTOR_WRITE: " + KiddoConnection.class.getName() + "/onDescriptorWrite()");
        // Enable notifications
        if (descriptor.getUuid().equals(Constants.CLIENT_CHARACTERISTIC_CONFIGURATOIN_DESCRIPTOR)) {
            final byte[] value = descriptor.getValue();
            BluetoothUtils.sendLog(mContext,  gatt.getDevice(), "Descriptor Value: " + ByteUtils.printValue(value), "DESCRIPTOR_WRITE: " + KiddoConnection.class.getName() + "/onDescriptorWrite()");
            enableNotifications(gatt, characteristic, value);
        }
        // The login notify descriptor triggers setFFValue unless isForKiddoInCharging is set.
        if (BluetoothUtils.characteristicMatches(characteristic, Constants.LOGIN_CHARACTERISTIC_NOTIFY_UUID)) {
            BluetoothUtils.sendLog(mContext,  gatt.getDevice(), "onDescriptorWrite LOGIN_CHARACTERISTIC_NOTIFY_UUID", "DESCRIPTOR_WRITE: " + KiddoConnection.class.getName() + "/onDescriptorWrite()");
            if (!isForKiddoInCharging) {
                setFFValue();
            }
        }
        // Once the time read descriptor is written, setOneValue follows immediately.
        if (BluetoothUtils.characteristicMatches(characteristic, Constants.TIME_CHARACTERISTIC_READ_UUID)) {
            BluetoothUtils.sendLog(mContext,  gatt.getDevice(), "[READ WRITE] onDescriptorWrite TIME_CHARACTERISTIC_READ_UUID setOneValue() going to be called", "DESCRIPTOR_WRITE: " + KiddoConnection.class.getName() + "/onDescriptorWrite()");
            setOneValue();
        }

        mHandler.post(mProcessNextTask);
    }

    @Override
    public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);
        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
        BluetoothUtils.sendLog(mContext,  gatt.getDevice(), "onDescriptorRead " + characteristic.getUuid().toString(), "DESCRIPTOR_READ: " + KiddoConnection.class.getName() + "/onDescriptorRead()");

        mHandler.post(mProcessNextTask);
    }
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        BluetoothUtils.sendLog(mContext,  gatt.getDevice(), "on mtu changed", "ON_MTU_CHANGED: " + KiddoConnection.class.getName() + "/onMtuChanged()");
        // mMtu changes only on success and otherwise keeps its previous value, which is 0 until
        // the first successful exchange.
        if(status == BluetoothGatt.GATT_SUCCESS) {
            mMtu = mtu;
        }
    }

    public interface BatteryListener {
        void onBatteryChangeListener(BluetoothDevice device,  boolean isCharging, int batteryLevelValue);
    }

    private void connect(final BluetoothDevice device) {
        BluetoothUtils.sendLog(mContext, device, "connect() called", "CONNECT: " + KiddoConnection.class.getName() + "/connect()");
        CONNECTION_STATUS = 1;
        // autoConnect is false, so this is a direct connection attempt. TRANSPORT_LE forces LE on
        // dual-mode devices.
        mBluetoothGatt = device.connectGatt(mContext, false, this, BluetoothDevice.TRANSPORT_LE);
    }

    public final void discoverServices() {
        // Discovery starts 4000 ms later. mBluetoothGatt may still be null if connect() has not
        // run or connectGatt returned null.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothUtils.sendLog(mContext, null, "discoverServices() called", "DISCOVER_SERVICES: " + KiddoConnection.class.getName() + "/discoverServices()");
                if(mBluetoothGatt != null)
                    mBluetoothGatt.discoverServices();
            }
        }, 4000);
    }

    public final void disconnect() {
        if (mBluetoothGatt != null) {
            // disconnect() is called before close() because close() releases the client, and after
            // it no further callbacks arrive.
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
        }
    }

    /**
     * value[0] is the client configuration byte: 1 means notifications, 2 means indications, 0
     * means off. Any other byte is ignored. The value must hold at least one byte.
     */
    private void enableNotifications(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value) {
        byte notificationValue = value[0];
        BluetoothUtils.sendLog(mContext, gatt.getDevice(), "enableNotifications value" + ByteUtils.printValue(value), "ENABLE_NOTIFICATIONS: " + KiddoConnection.class.getName() + "/enableNotifications()");
        switch (notificationValue) {
            case 1:
                BluetoothUtils.sendLog(mContext, gatt.getDevice(), "setCharacteristicNotification true " + notificationValue, "ENABLE_NOTIFICATIONS: " + KiddoConnection.class.getName() + "/enableNotifications()");
                isReadListOfPacketsNotify = gatt.setCharacteristicNotification(characteristic, true);
                goToReadListOfPackets(characteristic);
                break;
            case 2:
                BluetoothUtils.sendLog(mContext, gatt.getDevice(), "setCharacteristic Indication true " + notificationValue, "ENABLE_NOTIFICATIONS: " + KiddoConnection.class.getName() + "/enableNotifications()");
                isReadListOfPacketsNotify = gatt.setCharacteristicNotification(characteristic, true);
                goToReadListOfPackets(characteristic);
                break;
            case 0:
                BluetoothUtils.sendLog(mContext, gatt.getDevice(), "setCharacteristicNotification false " + notificationValue, "ENABLE_NOTIFICATIONS: " + KiddoConnection.class.getName() + "/enableNotifications()");
                isReadListOfPacketsNotify   = gatt.setCharacteristicNotification(characteristic, false);
                goToReadListOfPackets(characteristic);
                break;
        }
    }

    /**
     * The flag holds whether setCharacteristicNotification succeeded, not whether notifications
     * are on. A successful disable (case 0) also leads into the packet list read.
     */
    private void goToReadListOfPackets(final  BluetoothGattCharacteristic characteristic) {
        if (isReadListOfPacketsNotify && characteristic.equals(mPacketListCharacteristic)) {
            readListOfPackets(Constants.PACKET_LIST_WRITE_VALUE);
        }
    }

    /**
     * Only 0x01 (notifications) counts as enabled, so indications (0x02) return false, and so does
     * a null value. mBluetoothGatt must be set before this is called.
     */
    private boolean isNotificationsAlreadyEnabled(final BluetoothGattDescriptor descriptor) {
        final byte[] value = descriptor.getValue();
        if (value != null) {
            final byte notificationValue = value[0];
            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "isNotificationsAlreadyEnabled for device: " + mBluetoothDevice.getName() + " uuid: " + descriptor.getCharacteristic().toString(), "ENABLE_NOTIFICATIONS: " + KiddoConnection.class.getName() + "/isNotificationsAlreadyEnabled()");
            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "isNotificationsAlreadyEnabled notificationValue: " + notificationValue, "ENABLE_NOTIFICATIONS: " + KiddoConnection.class.getName() + "/isNotificationsAlreadyEnabled()");
            return notificationValue == 0x01;
        }
        return false;
    }


    private void readBatteryLevelCharacteristic() {
        BluetoothUtils.sendLog(mContext, mBluetoothDevice, "Read battery level characteristic", "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/readBatteryLevelCharacteristic()");
        try {
            if (mBatteryLevelCharacteristic != null) {
                // lowest bit is the charging flag, the top bit is ignored, the rest is the level
                String batteryLevel = String.format("%8s", Integer.toBinaryString(mBatteryLevelCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0))).replace(' ', '0');
                char[] chars = batteryLevel.toCharArray();
                // Integer.toBinaryString of a UINT8 never exceeds 8 digits, and the padding makes
                // it exactly 8, so chars[7] is always the lowest bit.
                isKiddoInCharging = chars.length > 0 && chars[7] == '1';
                chars[0] = '0';
                chars[7] = '0';
                batteryLevel = new String(chars);
                mBatteryLevel = Integer.parseInt(batteryLevel, 2);

                if (batteryListener != null)
                    batteryListener.onBatteryChangeListener(mBluetoothDevice, isKiddoInCharging, mBatteryLevel);

                log("readBatteryLevelCharacteristic: for " + readDeviceName() + " " + mBatteryLevel);
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "Read battery level characteristic: for " + readDeviceName() + " " + mBatteryLevel, "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/readBatteryLevelCharacteristic()");
                final Map<String, Integer> map = Prefs.loadBatteryLevelMap();
                // The listener has already been told by this point. An empty or null name only
                // skips persistence, because the map is keyed by device name.
                if (readDeviceName() != null && !readDeviceName().equals("")) {
                    map.put(readDeviceName(), mBatteryLevel);
                    Prefs.saveBatteryLevelMap(map);
                }

                else {
                    logWarn("readBatteryLevelCharacteristic device name empty");
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "Read battery level characteristic device name empty", "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/readBatteryLevelCharacteristic()");
                }

            } else {
                logError("readBatteryLevelCharacteristic null");
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "Read battery level characteristic null", "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/readBatteryLevelCharacteristic()");
                if (batteryListener != null) {
                    batteryListener.onBatteryChangeListener(mBluetoothDevice, false, -1);
                }
            }
        } catch (Exception e) {
            // Any failure during decoding or persisting is reported to the listener the same way
            // as a missing characteristic: not charging, level -1.
            e.printStackTrace();
            if (batteryListener != null)
                batteryListener.onBatteryChangeListener(mBluetoothDevice, false, -1);
        }
    }

    /**
     * This only queues the read. The level reaches the listener later, not through a return value.
     */
    public void updateBatteryLevelForDevice() {
        add(RequestType.READ_CHARACTERISTIC, mBatteryLevelCharacteristic);
    }

    private enum RequestType {
        READ_CHARACTERISTIC,
        READ_DESCRIPTOR,
        WRITE_CHARACTERISTIC,
        WRITE_DESCRIPTOR
    }

    private BatteryListener batteryListener;

    public void clearBatteryListener() {
        this.batteryListener = null;
    }

    /**
     * This only registers the listener and does not start a read. Only one listener is kept, and
     * each call replaces the previous one.
     */
    public void fetchBatteryLevel(BatteryListener batteryListener) {
        this.batteryListener = batteryListener;
    }

}
