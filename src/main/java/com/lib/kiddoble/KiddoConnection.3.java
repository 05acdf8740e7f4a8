package com.lib.kiddoble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.lib.kiddoble.util.BluetoothUtils;
import com.lib.kiddoble.util.ByteUtils;
import com.lib.kiddoble.util.DateTimeUtils;
import com.lib.kiddoble.util.FileHelper;
import com.lib.kiddoble.util.Log;
import com.lib.kiddoble.util.Prefs;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

/*******************************************************************************
 * KiddoConnection handles the GATT callbacks of a connected Kiddo device.
 ******************************************************************************/

public class KiddoConnection extends BluetoothGattCallback {
    private static final String TAG = KiddoConnection.class.getSimpleName();
    private final Context mContext;

    private final Handler mHandler;
    private final BluetoothDevice mBluetoothDevice;
    /*>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> CHARACTERISTICS >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>*/
    private BluetoothGattCharacteristic mBatteryLevelCharacteristic;
    private BluetoothGattCharacteristic mLoginCharacteristic;
    private BluetoothGattCharacteristic mMacAddressCharacteristic;
    private BluetoothGattCharacteristic mManufacturerParamCharacteristic;
    private BluetoothGattCharacteristic mMODEL_NUMBERCharacteristic;
    private BluetoothGattCharacteristic mFirmwareVersionCharacteristic;
    private BluetoothGattCharacteristic mMotionConfigurationCharacteristic;
    private BluetoothGattCharacteristic mSERIAL_NUMBERCharacteristic;
    private BluetoothGattCharacteristic mHARDWARE_REVISIONCharacteristic;
    private BluetoothGattCharacteristic mSOFTWARE_REVISIONCharacteristic;
    private BluetoothGattCharacteristic mHealthDataCharacteristic;
    private BluetoothGattCharacteristic mRSSICharacteristic;
    private BluetoothGattCharacteristic mTimeReadCharacteristic;
    private BluetoothGattCharacteristic mPacketListCharacteristic;
    private BluetoothGattCharacteristic mEnablePacketCharacteristic;
    private BluetoothGattCharacteristic mLastCharacteristic;

    private String mMACAddress;
    String childId="";

    public boolean isKiddoInCharging = false;
    public boolean isForKiddoInCharging=false;

    private boolean isConnected = false;
    private int CONNECTION_STATUS = -1;
    private int mBatteryLevel = -1;

    private boolean mInitialServiceDiscoveryCompleted = false;
    /**
     * Values used here are 2 (waiting for prefix), 3 (waiting for the role reply) and 4 (MAC
     * address read).
     */
    private int AUTH_STATE = 0;
    private String authToken = "";
    private String authTokenString = "";
    /**
     * Posted to mHandler after each completed request to start the next queued one.
     */
    private Runnable mProcessNextTask = new Runnable() {
        @Override
        public void run() {
            KiddoConnection.this.processNext();
        }
    };
    private BatteryListener batteryListener;

    /**
     * Kinds of GATT operation that can be queued by add().
     */
    private enum RequestType {
        READ_CHARACTERISTIC,
        READ_DESCRIPTOR,
        WRITE_CHARACTERISTIC,
        WRITE_DESCRIPTOR
    }

    /**
     * Receives the charging flag and the masked level each time a battery notification arrives.
     */
    public interface BatteryListener {
        void onBatteryChangeListener(BluetoothDevice bluetoothDevice, boolean charging, int batteryLevel);
    }

    /**
     * Each byte is decoded on its own, so the list has one entry per input byte; a byte of 0x80 or
     * above has no single-byte UTF-8 meaning and becomes the replacement character. A null array
     * throws.
     */
    public ArrayList<String> byteArrayToStringArrayList(byte[] bytes) {
        ArrayList<String> list = new ArrayList<>();
        try {
            for (byte b : bytes) {
                String str = new String(new byte[]{b}, "UTF-8");
                list.add(str);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return list;
    }

    /************************************ GATT CALL BACKS IMPLEMENTATION**************************************/

    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        log("onCharacteristicChanged device: " + gatt.getDevice().getName() + " " + characteristic.getUuid().toString());
        BluetoothUtils.sendLog(mContext, gatt.getDevice(), "onCharacteristicChanged device: " + gatt.getDevice().getName() + " " + characteristic.getUuid().toString() + "", "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicChanged()");

        // Fields that are not yet assigned are null and never match, so a notification from them
        // falls through every branch.
        if (characteristic.equals(mBatteryLevelCharacteristic)) {
            Intent intent;
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "mBatteryLevelCharacteristic value: " + ByteUtils.printValue(mBatteryLevelCharacteristic.getValue()), "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicChanged()");
            int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

            // Padding to eight characters keeps index 0 on the highest bit and index 7 on the
            // lowest for every UINT8 value from 0 to 255, so both indexes below always exist.
            String binValue = String.format("%8s", Integer.toBinaryString(value)).replace(' ', '0');
            char[] binRep = binValue.toCharArray();

            // lowest bit flags charging; highest and lowest bits are not part of the level
            isKiddoInCharging = binRep.length > 0 && binRep[7] == '1';

            // Only bits 1 to 6 remain, and the level is not shifted down, so it is always even and
            // ranges from 0 to 126. For example, 0xC5 (11000101) gives charging true and level
            // 01000100, which is 68.
            binRep[0] = '0';
            binRep[7] = '0';

            String modifiedValue = new String(binRep);
            int charging_level = Integer.parseInt(modifiedValue, 2);

            // The broadcast and the listener both get the masked level, not the raw byte;
            // mBatteryLevel keeps the same value.
            intent = new Intent("BATTERY_LEVEL_NOTIFICATION_");
            intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
            intent.putExtra("EXTRA_DATA", charging_level);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            mBatteryLevel = charging_level;

            if (batteryListener != null) {
                this.batteryListener.onBatteryChangeListener(mBluetoothDevice, isKiddoInCharging, charging_level);
            }

        } else if (characteristic.equals(mLoginCharacteristic)) {

            log("onCharacteristicChanged mLoginCharacteristic value: " + ByteUtils.printValue(mLoginCharacteristic.getValue()));

            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "mLoginCharacteristic value: " + ByteUtils.printValue(mLoginCharacteristic.getValue()), "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicChanged()");

            // While isForKiddoInCharging is set, login notifications are ignored and AUTH_STATE
            // does not move.
            if(!isForKiddoInCharging) {
                if (AUTH_STATE == 2) {
                    // The state moves to 3 before the reply is queued, so the next login
                    // notification is read as the result of this reply and not as another prefix.
                    AUTH_STATE = 3;
                    byte[] prefix = characteristic.getValue();
                    byte[] token = ByteUtils.parseHexBinary(authToken);
                    Log.w(TAG, "[Auth] PREFIX: " + ByteUtils.printValue(prefix));
                    BluetoothUtils.sendLog(mContext, gatt.getDevice(), "[Auth] PREFIX: " + ByteUtils.printValue(prefix), "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicChanged()");
                    Log.w(TAG, "[Auth] TOKEN length: " + token.length);
                    BluetoothUtils.sendLog(mContext, gatt.getDevice(), "[Auth] TOKEN length: " + token.length, "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicChanged()");
                    // The device prefix comes first and the token follows, and the SHA-256 runs
                    // over both. For example, a 16-byte prefix and a 32-byte token give a 48-byte
                    // input and a 32-byte digest, and that digest is written back.
                    byte[] sha256Input = new byte[prefix.length + token.length];
                    System.arraycopy(prefix, 0, sha256Input, 0, prefix.length);
                    System.arraycopy(token, 0, sha256Input, prefix.length, token.length);
                    byte[] sha256Output = ByteUtils.calculateSH256(sha256Input);

                    Log.i("sha256 digest", ByteUtils.printValue(sha256Output));
                    BluetoothUtils.sendLog(mContext, gatt.getDevice(), "sha256 digest: " + ByteUtils.printValue(sha256Output), "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicChanged()");
                    add(RequestType.WRITE_CHARACTERISTIC, mLoginCharacteristic, sha256Output, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                } else if (AUTH_STATE == 3) {
                    byte[] status = characteristic.getValue();
                    log("[Auth] Response: " + ByteUtils.printValue(status));
                    BluetoothUtils.sendLog(mContext, gatt.getDevice(), "[Auth] Response: " + ByteUtils.printValue(status), "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicChanged()");
                    // Either role constant counts as success; any other reply, including an empty
                    // one, only logs a failure and leaves AUTH_STATE at 3.
                    if (Arrays.equals(status, Constants.ROLETYPE_PARENT) || Arrays.equals(status, Constants.ROLETYPE_BABYSITTER)) {
                        log("[Auth] Success");
                        BluetoothUtils.sendLog(mContext, gatt.getDevice(), "[Auth] Success", "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicChanged()");
                        Prefs.putString("bonded_kiddo_device", gatt.getDevice().getAddress());
                        try {
                            // This sleep blocks the GATT callback thread for 300 ms before
                            // setAuthToken runs.
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // This writes authTokenString, not the authToken that was just hashed.
                        if (setAuthToken(ByteUtils.parseHexBinary(authTokenString))) {
                            log("[Auth] Token write success");
                            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "[Auth] Token write success", "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicChanged()");
                        } else {
                            logError("[Auth] Token write failed");
                            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "[Auth] Token write failed", "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicChanged()");
                        }
                    } else {
                        logError("Auth response false");
                        BluetoothUtils.sendLog(mContext, gatt.getDevice(), "Auth response false", "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicChanged()");

                    }
                }
            }

        } else if (characteristic.equals(mHealthDataCharacteristic)) {
            // The raw log is written before parsing, so a packet that fails to parse is still on
            // disk. Any exception is caught here so later notifications keep being handled.
            try {
                logError("healthData is received");
                byte[] healthData = characteristic.getValue();

                BluetoothUtils.sendLog(mContext, gatt.getDevice(), "healthData is received DATA: " + Arrays.toString(healthData), "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicChanged() HDR: LIB");

                writeBufferDataToFile(healthData, characteristic);
                parseHealthData(healthData, characteristic);

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (characteristic.equals(mMotionConfigurationCharacteristic)) {
            parseMotionData(characteristic.getValue());
        } else if (characteristic.equals(mTimeReadCharacteristic)) {
            Log.d(TAG, "mTimeReadCharacteristic not null");
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "[READ WRITE] mTimeReadCharacteristic not null and readTimeCharacteristic() going to be called", "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicChanged()");
            byte[] bytes = characteristic.getValue();
            mTimeReadCharacteristic = characteristic;
            readTimeCharacteristic();
            ByteUtils.getIntValue(20, 0, bytes);
            // FORMAT_UINT32 reads the first four bytes as an unsigned little-endian number.
            long timestamp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
            Log.d(TAG, "mTimeReadCharacteristic not null : " + DateTimeUtils.getDateFromTimeStamp(timestamp));
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "mTimeReadCharacteristic not null : " + DateTimeUtils.getDateFromTimeStamp(timestamp), "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicChanged()");

        }
        else if (characteristic.equals(mRSSICharacteristic)) {

            // The RSSI broadcast carries the value from readRSSICharacteristic, not the notified
            // bytes.
            int rssiValue = readRSSICharacteristic();
            Intent rssiIntent = new Intent("RSSI_DATA_NOTIFICATION");
            rssiIntent.putExtra("EXTRA_DATA", rssiValue);
            rssiIntent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(rssiIntent);
        }

        else if (characteristic.equals(mPacketListCharacteristic)) {

            byte[] healthData = characteristic.getValue();

            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "PACKET LIST: " + Arrays.toString(healthData), "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicChanged() HDR: LIB");
            checkStatusOfPacket(gatt.getDevice(),healthData);

        }else if (characteristic.equals(mEnablePacketCharacteristic)) {

            byte[] healthData = characteristic.getValue();

            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "ENABLE PACKET: " + Arrays.toString(healthData), "ON_CHARACTERISTIC_CHANGED: " + KiddoConnection.class.getName() + "/onCharacteristicChanged() HDR: LIB");

        }
    }

    /**
     * Each type in the list is checked against the notified bytes, and enablePackets is called
     * once per match in list order: 23, 24, 47, 48, 49.
     */
    private void checkStatusOfPacket(BluetoothDevice bluetoothDevice, byte[] data) {

        ArrayList<String> something = new ArrayList<String>();
        something.add("23");
        something.add("24");
        something.add("47");
        something.add("48");
        something.add("49");

        ArrayList<String> dataOfPacketsList = byteArrayToStringArrayList(data);

        for (String item : something) {
            if (dataOfPacketsList.contains(item)) {
                enablePackets(bluetoothDevice,item);
            }
        }
    }

    /**
     * Each known type maps to a two-byte payload: the type byte followed by 0x00. An unknown type
     * sends nothing.
     */
    private void enablePackets(BluetoothDevice bluetoothDevice, String packetType) {

        byte[] data;
        boolean enable = false;
        switch (packetType) {
            case "23":
                enable = true;
                data = new byte[]{0x23, 0x00};
                break;
            case "24":
                enable = true;
                data = new byte[]{0x24, 0x00};
                break;
            case "47":
                enable = true;
                data = new byte[]{0x47, 0x00};
                break;
            case "48":
                enable = true;
                data = new byte[]{0x48, 0x00};
                break;
            case "49":
                enable = true;
                data = new byte[]{0x49, 0x00};
                break;
            default:
                enable = false;
                data = null;
                break;
        }

        if(enable) {
            enablePacket(data);
        }

    }

    void writeBufferDataToFile(byte[]healthData,BluetoothGattCharacteristic characteristic){
        // The two writes are in separate try blocks so that a failure in the first does not skip
        // the append to the main log.
        try{
            String fileName="beforeParsingRawData-"+readDeviceName()+"-"+getHardwareVersion()+".txt";
            FileHelper.saveByteArrayToFile(mContext,fileName,healthData);
        }
        catch(Exception e){
            e.printStackTrace();
        }

        try{

            File directory = new File(mContext.getExternalFilesDir(null), "kiddoLog");
            if (!directory.exists()) {
                // mkdir creates only the last level; the external files directory itself must
                // already exist.
                directory.mkdir();
            }

            File file = new File(directory, "rawMainLogFile-"+childId+"-" +readDeviceName()+"-"+getHardwareVersion()+".txt");
            if (!file.exists()) {
                file.createNewFile();
            }

            String message = ByteUtils.printValueWithSpace(healthData);
            // Append mode adds one space-separated line per packet and keeps earlier packets.
            BufferedWriter bw = new BufferedWriter(new FileWriter(file, true));
            bw.append(""+message);
            bw.newLine();
            bw.close();

        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        characteristic.getValue();

        if (characteristic.equals(mBatteryLevelCharacteristic)) {
            readBatteryLevelCharacteristic();
        } else if (characteristic.equals(mLoginCharacteristic)) {
            readLoginCharacteristic();
        } else if (characteristic.equals(mMacAddressCharacteristic)) {

            String macAddress = readMACAddress();
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "MAC Address: " + mMACAddress, "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicRead()");

            Intent macAddressIntent;
            // The broadcast is sent only for a non-empty address. The connection is marked
            // connected below in either case.
            if (macAddress != null && !macAddress.equals("")) {
                macAddressIntent = new Intent("ACTION_READ_MAC_ADDRESS_");
                macAddressIntent.putExtra("EXTRA_DATA", BluetoothGatt.GATT_SUCCESS);
                macAddressIntent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
                macAddressIntent.putExtra("EXTRA_MACADDRESS", mMACAddress);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(macAddressIntent);
            }

            // Reading the MAC address ends the login sequence: AUTH_STATE 4 and CONNECTION_STATUS
            // 2 are set here and nowhere else in this class.
            AUTH_STATE = 4;
            CONNECTION_STATUS = 2;
            isConnected = true;
        } else if (characteristic.equals(mManufacturerParamCharacteristic)) {
            // nothing to do
        } else if (characteristic.equals(mMODEL_NUMBERCharacteristic)) {
            // nothing to do
        } else if (characteristic.equals(mMotionConfigurationCharacteristic)) {
            // nothing to do
        } else if (characteristic.equals(mSERIAL_NUMBERCharacteristic)) {
            // nothing to do
        } else if (characteristic.equals(mHARDWARE_REVISIONCharacteristic)) {
            log("readHardware: " + readHardware());
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "Read hardware: " + readHardware(), "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicRead()");

        } else if (characteristic.equals(mFirmwareVersionCharacteristic)) {
            log("readFirmwareVersion: " + readFirmwareVersion());
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "Read firmware version: " + readFirmwareVersion(), "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicRead()");

        } else if (characteristic.equals(mSOFTWARE_REVISIONCharacteristic)) {
            log("readSoftwareRevision: " + readSoftwareRevision());
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "Read software revision: " + readSoftwareRevision(), "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicRead()");

        } else if (characteristic.equals(mRSSICharacteristic)) {
            readRSSICharacteristic();
        } else if (characteristic.equals(mTimeReadCharacteristic)) {
            BluetoothUtils.sendLog(mContext, gatt.getDevice(), "[READ WRITE] Read TIME: readTimeCharacteristic() going to be called", "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/onCharacteristicRead()");
            mTimeReadCharacteristic = characteristic;
            readTimeCharacteristic();
        }

        // This runs before the check below, so the first login read always counts as the last
        // characteristic and completes the initial discovery.
        if (characteristic.equals(mLoginCharacteristic)) {
            mLastCharacteristic = characteristic;
        }

        // The flag makes the completion broadcast fire at most once per connection object.
        if (!mInitialServiceDiscoveryCompleted) {
            if (characteristic.equals(mLastCharacteristic)) {
                mInitialServiceDiscoveryCompleted = true;
                Intent intent = new Intent("ACTION_SERVICE_DISCOVERY_COMPLETED_");
                intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        }
        // Advancing the queue from the handler, after this callback returns, keeps only one GATT
        // request in flight, because Android rejects a new read or write while one is pending.
        mHandler.post(mProcessNextTask);
    }


}
