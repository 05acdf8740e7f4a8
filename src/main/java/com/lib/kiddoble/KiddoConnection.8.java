package com.lib.kiddoble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.lib.kiddoble.util.BluetoothUtils;
import com.lib.kiddoble.util.ByteUtils;
import com.lib.kiddoble.util.KiddoUnreadData;
import com.lib.kiddoble.util.Log;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Queue;
import java.util.Vector;

public class KiddoConnection extends BluetoothGattCallback {
    private static final String TAG;
    private final BluetoothDevice mBluetoothDevice;
    private final Context mContext;
    private String mHardwareRevision;
    private BluetoothGattCharacteristic mFirmwareVersionCharacteristic;
    private BluetoothGattCharacteristic mLedWriteCharacteristic;
    private BluetoothGattCharacteristic mMotionConfigurationCharacteristic;
    private BluetoothGattCharacteristic mPacketListCharacteristic;
    private BluetoothGattCharacteristic mEnablePacketCharacteristic;
    private final Handler mMtuHandler;

    private boolean isConnected = false;
    private boolean isDeviceBonded;
    private BluetoothGatt mBluetoothGatt;
    private final Queue<Request> mQueue;
    /**
     * -1 is the initial value before any status is recorded.
     */
    private int CONNECTION_STATUS = -1;
    private boolean mBufferWarningReceived = false;

    /**
     * -1 means the motion configuration has not been read yet.
     */
    private int mPedometerInterval = -1;
    private int mMotionTemperatureInterval = -1;
    private int mCompassInterval = -1;
    private int mMotionIntervalFrequency = -1;
    private boolean mWakeOnMotion = false;
    /**
     * These LED fields hold initial values until one of the LED setters runs.
     */
    private int mLedMode = 1;
    private int mRedIntensity = 0;
    private int mGreenIntensity = 255;
    private int mBlueIntensity = 255;
    private int mLedColorIndex = 6;
    private int mLedColorIntensity = 20;
    private int mLedBreatheDelay = 3500;



    private int parseUnreadBytes(byte[] data) {
        Log.w(TAG, "raw parseUnreadBytes: " + ByteUtils.printValue(data));
        // The first byte selects the packet type. Type 40 is broadcast, 39 is only logged, and any
        // other type is ignored. The result is always 0.
        int type = ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0, data);
        switch (type) {

            // HealthPacketType_packedCount
            case 39: {
                logWarn("-----------type HealthPacketType_packedCount-------------:  device: " + readDeviceName());
                break;
            }

            // HealthPacketType_unreadDataLeft
            case 40: {
                logWarn("-----------type HealthPacketType_unreadDataLeft-------------:  device: " + readDeviceName());
                KiddoUnreadData unreadData = new KiddoUnreadData(data);
                // Tags the data with the child id current at parse time. That id is an empty
                // string until setChildId() runs.
                unreadData.childId = childId;
                Intent intent = new Intent("HEALTH_DATA_NOTIFICATION_packedUnreadData");
                intent.putExtra("EXTRA_DATA", unreadData);
                intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                break;
            }

            default:
                break;
        }
        return 0;
    }

	private void parseMotionData(byte[] data) {
		try {
			// Fewer than 4 bytes is rejected and logged. A count of 0 passes both checks and
			// broadcasts nothing.
			if (data.length < 4) {
				String errorMessage = "not enough data for even a single vector";
				Log.w("buffer size", errorMessage);
				BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "buffer size: " + errorMessage,
						"MOTION_DATA: " + KiddoConnection.class.getName() + "/parseMotionData()");
				return;
			}
			// 17 and 18 equal BluetoothGattCharacteristic.FORMAT_UINT8 and FORMAT_UINT16. The
			// payload is one count byte followed by 6 bytes per vector, so 3 vectors need 1 + 3 *
			// 6 = 19 bytes.
			int numberOfVectors = ByteUtils.getIntValue(17, 0, data);
			// A payload shorter than the count promises is dropped without any log or broadcast.
			if (data.length < (numberOfVectors * 6) + 1) {
				return;
			}
			for (int i = 0; i < numberOfVectors; i++) {
				int offset = 1 + (i * 6);
				// Each copy holds x, y and z at offsets 0, 2 and 4. One broadcast is sent per
				// vector, not one per packet.
				byte[] vector = Arrays.copyOfRange(data, offset, offset + 6);
				int x = ByteUtils.getIntValue(18, 0, vector);
				int y = ByteUtils.getIntValue(18, 2, vector);
				int z = ByteUtils.getIntValue(18, 4, vector);
				Vector<Integer> valueList = new Vector<>();
				valueList.addElement(x);
				valueList.addElement(y);
				valueList.addElement(z);
				Intent intent = new Intent("MOTION_DATA_NOTIFICATION_");
				intent.putExtra("MOTION_X", x);
				intent.putExtra("MOTION_Y", y);
				intent.putExtra("MOTION_Z", z);
				intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


    final String getFirmwareVersion() {
        BluetoothGattCharacteristic firmwareVersionCharacteristic = mFirmwareVersionCharacteristic;
        if (firmwareVersionCharacteristic != null) {
            // getStringValue returns null before any read, and String.valueOf then gives the text
            // "null". The empty string means the characteristic was never found.
            return String.valueOf(firmwareVersionCharacteristic.getStringValue(0));
        } else {
            return "";
        }

    }

    final String getHardwareVersion() {
        return mHardwareRevision;
    }



    private void readMotionConfigurationCharacteristic() {
        log("readMotionConfigurationCharacteristic");
        // This runs before the null check, so mBluetoothGatt must already be set.
        BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "readMotionConfigurationCharacteristic", "READ_MOTION_CONFIGURATION_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/readMotionConfigurationCharacteristic()");
        if (mMotionConfigurationCharacteristic == null) return;
        // Reads the cached value without issuing a GATT read. The layout is four uint16 intervals
        // at offsets 0, 2, 4 and 6, then a uint8 flag at 8, so at least 9 bytes are needed.
        // getIntValue returns null past the end, and unboxing that into an int throws.
        mPedometerInterval = mMotionConfigurationCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        mMotionTemperatureInterval = mMotionConfigurationCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2);
        mCompassInterval = mMotionConfigurationCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 4);
        mMotionIntervalFrequency = mMotionConfigurationCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 6);
        mWakeOnMotion = mMotionConfigurationCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8) > 0;
    }


    final void setLedColor(final byte[] ledConfiguration) {
        if (mLedWriteCharacteristic != null) {
            add(RequestType.WRITE_CHARACTERISTIC, mLedWriteCharacteristic, ledConfiguration, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
    }

	public final void enableReadListOfPacketsNotifications(final boolean enabled) {
        if (mPacketListCharacteristic == null) return;
        BluetoothGattDescriptor descriptor = mPacketListCharacteristic.getDescriptor(Constants.CLIENT_CHARACTERISTIC_CONFIGURATOIN_DESCRIPTOR);
        // The descriptor is written only when its state differs, which avoids queuing redundant
        // writes. Enabling uses the indication value, not the notification value.
        if (enabled) {
            if (!isNotificationsAlreadyEnabled(descriptor)) {
                byte[] value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                add(RequestType.WRITE_DESCRIPTOR, descriptor, value);
				log("set mPacketListCharacteristic enabled");
				BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "set mPacketListCharacteristic enabled", "ENABLE_PACKET_LIST_NOTIFICATION: " + KiddoConnection.class.getName() + "/enableReadListOfPacketsNotifications()");
            }
        } else {
            if (isNotificationsAlreadyEnabled(descriptor)) {
                byte[] value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                add(RequestType.WRITE_DESCRIPTOR, descriptor, value);
				log("set mPacketListCharacteristic disabled");
				BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "set mPacketListCharacteristic disabled", "ENABLE_PACKET_LIST_NOTIFICATION: " + KiddoConnection.class.getName() + "/enableReadListOfPacketsNotifications()");
            }
        }
    }

    final void readListOfPackets(final byte[] data) {
        if (mPacketListCharacteristic != null) {
            add(RequestType.WRITE_CHARACTERISTIC, mPacketListCharacteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else {
            Log.w(TAG, "readListOfPackets: " + mBluetoothDevice.getName() + " mPacketListCharacteristic null");
			BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "readListOfPackets: " + mBluetoothDevice.getName() + " mPacketListCharacteristic null", "RESET: " + KiddoConnection.class.getName() + "/resetDevice() && KOR: LIB:");

        }
    }

    final void enablePacket(final byte[] data) {
        if (mEnablePacketCharacteristic != null) {
            add(RequestType.WRITE_CHARACTERISTIC, mEnablePacketCharacteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else {
            Log.w(TAG, "enablePacket: " + mBluetoothDevice.getName() + " mEnablePacketCharacteristic null");
			BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "enablePacket: " + mBluetoothDevice.getName() + " mEnablePacketCharacteristic null", "RESET: " + KiddoConnection.class.getName() + "/resetDevice() && KOR: LIB:");
        }
    }

    final void setConstantLedMode(final int red, final int green, final int blue) {
        if (mLedWriteCharacteristic != null) {
            // Payload layout: mode 0, red, green, blue.
            byte[] ledConfiguration = new byte[4];

            // constant LED mode
            ledConfiguration[0] = 0;
            mLedMode = 0;

            mRedIntensity = red;
            mGreenIntensity = green;
            mBlueIntensity = blue;

            // The byte casts keep the low 8 bits: 255 becomes 0xFF and 256 becomes 0. The fields
            // keep the unmasked ints.
            ledConfiguration[1] = (byte) red;
            ledConfiguration[2] = (byte) green;
            ledConfiguration[3] = (byte) blue;

            add(RequestType.WRITE_CHARACTERISTIC, mLedWriteCharacteristic, ledConfiguration, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
    }

    final void setBreatheLedMode(final int color, final int intensity, final int delay) {
        if (mLedWriteCharacteristic != null) {
            // Payload layout: mode 2, color, intensity, then the delay in 2 bytes.
            byte[] ledConfiguration = new byte[5];

            // breathe LED mode
            ledConfiguration[0] = 2;
            mLedMode = 2;

            // The byte cast is kept in the field, so a color of 200 is stored as -56.
            mLedColorIndex = (byte) color;
            mLedColorIntensity = (byte) intensity;
            ledConfiguration[1] = (byte) color;
            ledConfiguration[2] = (byte) intensity;

            // Bytes 3 and 4 hold the delay as uint16, so only 0 to 65535 fits.
            ByteUtils.setValue(ledConfiguration, 3, delay, BluetoothGattCharacteristic.FORMAT_UINT16);
            mLedBreatheDelay = delay;

            add(RequestType.WRITE_CHARACTERISTIC, mLedWriteCharacteristic, ledConfiguration, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
    }

    final void setOneShotLedMode(final int color, final int intensity) {
        if (mLedWriteCharacteristic != null) {
            // Payload layout: mode 3, color, intensity.
            byte[] ledConfiguration = new byte[3];

            // one-shot LED mode
            ledConfiguration[0] = 3;
            mLedMode = 3;

            mLedColorIndex = (byte) color;
            mLedColorIntensity = (byte) intensity;
            ledConfiguration[1] = (byte) color;
            ledConfiguration[2] = (byte) intensity;

            add(RequestType.WRITE_CHARACTERISTIC, mLedWriteCharacteristic, ledConfiguration, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
    }

    final void turnOffLed() {
        if (mLedWriteCharacteristic != null) {
            // Mode 0 is also the constant mode. The RGB fields are left unchanged, so
            // getLedRgbIntensity() still reports the last constant color.
            mLedMode = 0;
            byte[] ledConfiguration = ByteUtils.parseHexBinary(Constants.ledOFF);
            add(RequestType.WRITE_CHARACTERISTIC, mLedWriteCharacteristic, ledConfiguration, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
    }

    final int getLedColorIndex() {
        return mLedColorIndex;
    }

    final int getLedRgbIntensity() {
        // Packs the color with alpha 0xFF. The defaults 0, 255, 255 give 0xFF00FFFF.
        return Color.rgb(mRedIntensity, mGreenIntensity, mBlueIntensity);
    }


    public void requestMtu() {
        // The 4000 ms delay runs on mMtuHandler. The null check happens when the task runs, not
        // when it is posted. An MTU of 140 leaves 137 bytes of ATT payload.
        mMtuHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null != mBluetoothGatt) {
                    mBluetoothGatt.requestMtu(140);
                }
            }
        }, 4000);
    }

    private void add(RequestType requestType, BluetoothGattDescriptor descriptor) {
        add(new Request(requestType, descriptor));
    }

    private void add(RequestType requestType, BluetoothGattDescriptor descriptor, byte[] data) {
        add(new Request(requestType, descriptor, data));
    }

    private void add(RequestType requestType, BluetoothGattCharacteristic characteristic, byte[] data, int writeType) {
        add(new Request(requestType, characteristic, data, writeType));
    }

    private void add(RequestType requestType, BluetoothGattCharacteristic characteristic) {
        add(new Request(requestType, characteristic));
    }

    // Starts the request right away when the queue was empty; otherwise it waits for processNext().
    private synchronized void add(Request request) {
        mQueue.add(request);
        if (mQueue.size() == 1) {
            mQueue.peek().start(mBluetoothGatt);
        }
    }

    // While a buffer warning is pending, the current request is kept and nothing new starts.
    private synchronized void processNext() {
        if (mQueue.isEmpty()) {
            return;
        }
        if (!mBufferWarningReceived) {
            mQueue.remove();
        }
        if (!mQueue.isEmpty() && !mBufferWarningReceived) {
            mQueue.peek().start(mBluetoothGatt);
        }
    }

    private enum RequestType {
        READ_CHARACTERISTIC,
        READ_DESCRIPTOR,
        WRITE_CHARACTERISTIC,
        WRITE_DESCRIPTOR
    }

    private final class Request {
        final RequestType requestType;
        BluetoothGattCharacteristic characteristic;
        BluetoothGattDescriptor descriptor;
        byte[] data;
        int writeType;

        Request(RequestType requestType, BluetoothGattCharacteristic characteristic, byte[] data, int writeType) {
            this.requestType = requestType;
            this.characteristic = characteristic;
            this.data = data;
            this.writeType = writeType;
        }

        Request(RequestType requestType, BluetoothGattCharacteristic characteristic) {
            this.requestType = requestType;
            this.characteristic = characteristic;
            this.data = null;
            this.writeType = 0;
        }

        Request(RequestType requestType, BluetoothGattDescriptor descriptor, byte[] data) {
            this.requestType = requestType;
            this.descriptor = descriptor;
            this.data = data;
            this.writeType = 0;
        }

        Request(RequestType requestType, BluetoothGattDescriptor descriptor) {
            this.requestType = requestType;
            this.descriptor = descriptor;
            this.data = null;
            this.writeType = 0;
        }

        /**
         * A false return is turned into an exception so every failure goes through the same catch.
         * Failures are only printed, and the request stays at the head of the queue.
         */
        void start(BluetoothGatt bluetoothGatt) {
            boolean result;
            switch (requestType) {
                case READ_CHARACTERISTIC:
                    try {
                        result = bluetoothGatt.readCharacteristic(characteristic);
                        if (!result) {
                            throw new IllegalArgumentException("Characteristic is not valid: " + characteristic.getUuid().toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case READ_DESCRIPTOR:
                    try {
                        result = bluetoothGatt.readDescriptor(descriptor);
                        if (!result) {
                            throw new IllegalArgumentException("Descriptor is not valid: " + descriptor.getUuid().toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case WRITE_CHARACTERISTIC:
                    try {
                        Log.w(TAG, "WRITE_CHARACTERISTIC: VALUE: " + ByteUtils.printValue(data));
						BluetoothUtils.sendLog(mContext, bluetoothGatt.getDevice(), "WRITE_CHARACTERISTIC: VALUE: " + ByteUtils.printValue(data), "WRITE_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/start()");

                        characteristic.setValue(data);
                        characteristic.setWriteType(writeType);
                        result = bluetoothGatt.writeCharacteristic(characteristic);
                        if (!result) {
                            throw new IllegalArgumentException("Characteristic is not valid: " + characteristic.getUuid().toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case WRITE_DESCRIPTOR:
                    try {
                        descriptor.setValue(data);
                        result = bluetoothGatt.writeDescriptor(descriptor);
                        if (!result) {
                            throw new IllegalArgumentException("Descriptor is not valid: " + descriptor.getUuid().toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }



    public void log(String message) {
        try {
            // Logging failures are swallowed so logging never interrupts a GATT callback path.
            Log.d(TAG, message);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void logError(String message) {
        try {
            Log.e(TAG, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void logWarn(String message) {
        try {
            Log.w(TAG, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void unRegisterBondReceiver(Context context) {
        // Both receivers must have been registered through registerBondReceiver().
        // unregisterReceiver throws IllegalArgumentException otherwise.
        context.unregisterReceiver(mBondStateReceiver);
        context.unregisterReceiver(mPairRequestReceiver);
    }

    protected void registerBondReceiver(Context context) {
        IntentFilter intent = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context.registerReceiver(mBondStateReceiver, intent);
        IntentFilter pairIntent = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        context.registerReceiver(mPairRequestReceiver, pairIntent);
    }

    // BluetoothDevice.removeBond() is hidden, so it is called through reflection.
    public void removeBond(BluetoothDevice btDevice) {
        try {
            // A null device is thrown into the failure path so it is logged like any other
            // failure.
            if (btDevice == null) {
                Exception exception = new Exception();
                throw exception;
            }
            // Flags are cleared only after the invoke succeeds. On failure they keep their old
            // values.
            Method m = btDevice.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(btDevice, (Object[]) null);
            isDeviceBonded = false;
            isConnected = false;
            isForResetKiddo = false;
            Log.d(TAG, "removeBond Done");
			BluetoothUtils.sendLog(mContext, btDevice, "removeBond Done", "REMOVE_BOND: " + KiddoConnection.class.getName() + "/removeBond()");
            // Blocks the calling thread for 600 ms after a successful unbond.
            Thread.sleep(600);
        } catch (Exception ex) {
            Log.e(TAG, "removeBond Failed");
			BluetoothUtils.sendLog(mContext, btDevice, "removeBond Failed", "REMOVE_BOND: " + KiddoConnection.class.getName() + "/removeBond()");
            ex.printStackTrace();
        }
    }

    public void removePairing(BluetoothDevice btDevice) {
        try {
            if (btDevice == null) {
                Exception exception = new Exception();
                throw exception;
            }
            // Unlike removeBond(), this clears only isDeviceBonded and does not sleep.
            Method m = btDevice.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(btDevice, (Object[]) null);
            isDeviceBonded = false;
            Log.d(TAG, "removeBond Done");
			BluetoothUtils.sendLog(mContext, btDevice, "removeBond Done", "REMOVE_BOND: " + KiddoConnection.class.getName() + "/removePairing()");
        } catch (Exception ex) {
            Log.e(TAG, "removeBond Failed");
			BluetoothUtils.sendLog(mContext, btDevice, "removeBond Failed", "REMOVE_BOND: " + KiddoConnection.class.getName() + "/removePairing()");
            ex.printStackTrace();
        }
    }

    // Clears the GATT service cache through the hidden BluetoothGatt.refresh().
    public static void refresh(BluetoothGatt mGatt) {
        try {
            // A null mGatt throws inside the try and is only printed.
            Method m = mGatt.getClass().getMethod("refresh", (Class[]) null);
            m.invoke(mGatt, (Object[]) null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setChildId(String id) {
        log("setChildId: " + id + " device: " + readDeviceName());
        childId = id;
    }

    public void setIsForResetKiddo(Boolean isReset) {
        Log.e(TAG, "setisForResetKiddo: " + isReset + " device: " + readDeviceName());
        isForResetKiddo = isReset;
    }

    public int getConnectionStatus() {
        return CONNECTION_STATUS;
    }

    final BluetoothDevice getBluetoothDevice() {
        if (mBluetoothGatt != null) {
            // Returns null until a GATT connection object exists.
            return mBluetoothGatt.getDevice();
        }
        return null;
    }
    String childId = "";
    /**
     * Chained assignment that also initializes didSetTime to false.
     */
    public Boolean isForResetKiddo = didSetTime = false;

    public interface BatteryListener {
        void onBatteryChangeListener(BluetoothDevice device, boolean isCharging, int batteryLevel);
    }

    public interface KiddoConnectionGattCallbacks {
        void onDeviceConnected(BluetoothDevice device, int status);

        void onDeviceDisconnected(BluetoothDevice device, int status);
    }

}
