package com.lib.kiddoble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import com.lib.kiddoble.util.BluetoothUtils;
import com.lib.kiddoble.util.ByteUtils;
import com.lib.kiddoble.util.DateTimeUtils;
import com.lib.kiddoble.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * GATT callback for one device. Each characteristic field stays null until it is found, and the
 * methods below then return null, "", 0 or false, or skip the write.
 */
public class KiddoConnection extends BluetoothGattCallback {

    private static final String TAG;
    private final BluetoothDevice mBluetoothDevice;
    private final Context mContext;
    private String mModal;
    private String mSerialNumber;
    private String mHardwareRevision;
    private String mSoftwareRevision;
    private String mFirmwareRevision;
    private String mManufacturerName;
    private String mAddress;
    private BluetoothGatt mBluetoothGatt;

    private BluetoothGattCharacteristic mMODEL_NUMBERCharacteristic;
    private BluetoothGattCharacteristic mSERIAL_NUMBERCharacteristic;
    private BluetoothGattCharacteristic mHARDWARE_REVISIONCharacteristic;
    private BluetoothGattCharacteristic mSOFTWARE_REVISIONCharacteristic;
    private BluetoothGattCharacteristic mFirmwareVersionCharacteristic;
    private BluetoothGattCharacteristic mManufacturerParamCharacteristic;
    private BluetoothGattCharacteristic mLoginCharacteristic;
    private BluetoothGattCharacteristic mTimeReadCharacteristic;
    private BluetoothGattCharacteristic mTimeWriteCharacteristic;
    private BluetoothGattCharacteristic mRSSICharacteristic;
    private BluetoothGattCharacteristic mMacAddressCharacteristic;
    private String mMACAddress;
    private BluetoothGattCharacteristic mFlashMemoryCharacteristic;
    private BluetoothGattCharacteristic mRebootNRFCharacteristic;
    private BluetoothGattCharacteristic mResetAndFlashMemoryCharacteristic;

    private int readTimeCounter = 0;

    private enum RequestType {
        READ_CHARACTERISTIC,
        READ_DESCRIPTOR,
        WRITE_CHARACTERISTIC,
        WRITE_DESCRIPTOR
    }

    public boolean flashMemory() {
        if (mFlashMemoryCharacteristic != null) {
            Log.w(TAG, "FLASH MEMORY: " + mBluetoothDevice.getName() + " mFlashMemoryCharacteristic found valid");
            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "FLASH MEMORY: " + mBluetoothDevice.getName() + " mFlashMemoryCharacteristic found valid", "RESET: " + KiddoConnection.class.getName() + "/resetDevice() && KOR: LIB:");
            byte[] byteValueToWrite = ByteUtils.parseHexBinary("AA66");
            // Written without a response, so true only means the command was passed to add(), not
            // that the device acted on it.
            add(RequestType.WRITE_CHARACTERISTIC, mFlashMemoryCharacteristic, byteValueToWrite, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            return true;
        } else {
            Log.w(TAG, "FLASH MEMORY: " + mBluetoothDevice.getName() + " mFlashMemoryCharacteristic null");
            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "FLASH MEMORY: " + mBluetoothDevice.getName() + " mFlashMemoryCharacteristic null", "RESET: " + KiddoConnection.class.getName() + "/resetDevice() && KOR: LIB:");
            return false;
        }
    }

    public boolean rebootNRF() {
        if (mRebootNRFCharacteristic != null) {
            Log.w(TAG, "REBOOT NRF: " + mBluetoothDevice.getName() + " mRebootNRFCharacteristic found valid");
            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "REBOOT NRF: " + mBluetoothDevice.getName() + " mRebootNRFCharacteristic found valid", "RESET: " + KiddoConnection.class.getName() + "/rebootNRF() && KOR: LIB:");
            byte[] byteValueToWrite = ByteUtils.parseHexBinary("AAFF");
            // Same rule as flashMemory: true means queued, and there is no acknowledgement.
            add(RequestType.WRITE_CHARACTERISTIC, mRebootNRFCharacteristic, byteValueToWrite, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            return true;
        } else {
            Log.w(TAG, "REBOOT NRF: " + mBluetoothDevice.getName() + " mRebootNRFCharacteristic null");
            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "REBOOT NRF: " + mBluetoothDevice.getName() + " mRebootNRFCharacteristic null", "RESET: " + KiddoConnection.class.getName() + "/rebootNRF() && KOR: LIB:");
            return false;
        }
    }

    public boolean resetAndFlashMemory() {
        if (mResetAndFlashMemoryCharacteristic != null) {
            Log.w(TAG, "RESET_FLASH MEMORY: " + mBluetoothDevice.getName() + " mResetAndFlashMemoryCharacteristic found valid");
            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "RESET_FLASH MEMORY: " + mBluetoothDevice.getName() + " mResetAndFlashMemoryCharacteristic found valid", "RESET: " + KiddoConnection.class.getName() + "/resetDevice() && KOR: LIB:");
            byte[] byteValueToWrite = ByteUtils.parseHexBinary("AA77");
            // Same rule as flashMemory: true means queued, and there is no acknowledgement.
            add(RequestType.WRITE_CHARACTERISTIC, mResetAndFlashMemoryCharacteristic, byteValueToWrite, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            return true;
        } else {
            Log.w(TAG, "RESET_FLASH MEMORY: " + mBluetoothDevice.getName() + " mResetAndFlashMemoryCharacteristic null");
            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "RESET_FLASH MEMORY: " + mBluetoothDevice.getName() + " mFlashMemoryCharacteristic null", "RESET: " + KiddoConnection.class.getName() + "/resetDevice() && KOR: LIB:");
            return false;

        }
    }


    /*              *** Code to check already sync Time with current date ***                   */

    public void syncDeviceClock(long currentDevice_ts, BluetoothGatt mGatt) {
        boolean syncClock = false;
        try {

            // Formatting and then parsing drops the milliseconds, so both sides compare at whole
            // seconds.
            SimpleDateFormat sdf = new SimpleDateFormat("dd:MM:yyyy:HH:mm:ss");
            String format = sdf.format(new Date());
            Date date = sdf.parse(format);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            Date device_date = getDate(currentDevice_ts);
            Calendar device_cal = Calendar.getInstance();
            device_cal.setTime(device_date);
            log("device_cal " + device_cal.getTime());
            BluetoothUtils.sendLog(mContext, mGatt.getDevice(), "device_cal " + device_cal.getTime(), "SYNC_DEVICE_CLOCK: " + KiddoConnection.class.getName() + "/syncDeviceClock()");

            //set one Day ahead
            Calendar deviceTs = Calendar.getInstance();
            deviceTs.setTime(date);
            deviceTs.add(Calendar.DATE, 1);

            //set one month back
            Calendar oneMonthBackTs = Calendar.getInstance();
            oneMonthBackTs.setTime(date);
            oneMonthBackTs.add(Calendar.MONTH, -1);

            // The device clock is left alone only while it lies within one month back and one day
            // ahead of now. At 15 March 10:00, that is 15 Feb 10:00 to 16 March 10:00.
            if (device_cal.after(deviceTs) || device_cal.before(oneMonthBackTs)) {
                log("syncDeviceClock needed");
                BluetoothUtils.sendLog(mContext, mGatt.getDevice(), "syncDeviceClock needed", "SYNC_DEVICE_CLOCK: " + KiddoConnection.class.getName() + "/syncDeviceClock()");

                syncClock = true;
            } else {
                log("No need to syncDeviceClock");
                BluetoothUtils.sendLog(mContext, mGatt.getDevice(), "No need to syncDeviceClock", "SYNC_DEVICE_CLOCK: " + KiddoConnection.class.getName() + "/syncDeviceClock()");

                syncClock = false;
            }
            if (syncClock) {

                BluetoothGattService configuration_service = mGatt.getService(BluetoothUtils.getUUID_from_string(Constants.CONFIGURATION_SERVICE_UUID));
                if (configuration_service == null) {
                    Log.d(TAG, "configuration_service not found!");
                    BluetoothUtils.sendLog(mContext, mGatt.getDevice(), "configuration_service not found!", "SYNC_DEVICE_CLOCK: " + KiddoConnection.class.getName() + "/syncDeviceClock()");

                    return;
                } else {
                    // This lookup only confirms the characteristic exists. The write itself goes
                    // through mTimeWriteCharacteristic.
                    BluetoothGattCharacteristic bctime = configuration_service.getCharacteristic(BluetoothUtils.getUUID_from_string(Constants.TIME_CHARACTERISTIC_WRITE_UUID));
                    if (bctime == null) {
                        Log.d(TAG, "TIME_CHARACTERISTIC_WRITE char not found!");
                        BluetoothUtils.sendLog(mContext, mGatt.getDevice(), "[READ WRITE] TIME_CHARACTERISTIC_WRITE char not found!", "SYNC_DEVICE_CLOCK: " + KiddoConnection.class.getName() + "/syncDeviceClock()");

                        return;
                    } else {
                        setTimeOnDevice();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * OS_Time is in seconds. The round trip through local-time text drops the milliseconds, and if
     * parsing fails the current time is returned instead.
     */
    private Date getDate(long OS_Time) {

        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();

        /* date formatter in local timezone */
        SimpleDateFormat sdf = new SimpleDateFormat("dd:MM:yyyy:HH:mm:ss");
        sdf.setTimeZone(tz);
        String localTime = sdf.format(new Date(OS_Time * 1000));
        Date date_obj = new Date();
        try {
            date_obj = sdf.parse(localTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date_obj;
    }


    final void setTimeOnDevice() {
        Log.w(TAG, "setTimeOnDevice");
        if (mTimeWriteCharacteristic != null) {
            // Seconds since the epoch. The cast to int wraps once the value passes 2^31 - 1.
            int ts = (int) (System.currentTimeMillis() / 1000);

            Log.e(TAG, "Wrote Time current ts: " + ts + "date: " + DateTimeUtils.getDateFromTimeStamp((long) ts));
            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "[READ WRITE] Wrote Time current ts: " + ts + "date: " + DateTimeUtils.getDateFromTimeStamp((long) ts), "SYNC_DEVICE_CLOCK: " + KiddoConnection.class.getName() + "/setTimeOnDevice()");
            // ByteBuffer defaults to big-endian, so 0x12345678 goes out as 12 34 56 78.
            byte[] valueToWrite = ByteBuffer.allocate(4).putInt(ts).array();

            Log.e(TAG, "Wrote Time data: " + ByteUtils.printValue(valueToWrite));
            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "[READ WRITE] Wrote Time data: " + ByteUtils.printValue(valueToWrite), "SYNC_DEVICE_CLOCK: " + KiddoConnection.class.getName() + "/setTimeOnDevice()");
            // Sent with a response, unlike the reset commands. Nothing is written when the
            // characteristic is null.
            add(RequestType.WRITE_CHARACTERISTIC, mTimeWriteCharacteristic, valueToWrite, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        }
    }

    /*              *** Code for reading different types of characteristics values ***           */

    final String readDeviceName() {
        return (mBluetoothGatt != null ? mBluetoothGatt.getDevice().getName() : null);
    }

    final String readAddress() {
        if (mBluetoothGatt == null) {
            return null;
        }
        // Caches the address from the device object, so this works before any characteristic is
        // read.
        mAddress = mBluetoothGatt.getDevice().getAddress();
        return mAddress;
    }

    final String readManufature() {
        if (mManufacturerParamCharacteristic == null) {
            return null;
        }
        // getStringValue reads the value cached from the last read or notification. It does not
        // issue a new read.
        mManufacturerName = mManufacturerParamCharacteristic.getStringValue(0);
        return mManufacturerName;
    }

    final String readModal() {
        if (mMODEL_NUMBERCharacteristic == null) {
            return null;
        }
        mModal = mMODEL_NUMBERCharacteristic.getStringValue(0);
        return mModal;
    }

    final String readSerialNumber() {
        if (mSERIAL_NUMBERCharacteristic == null) {
            return null;
        }
        mSerialNumber = mSERIAL_NUMBERCharacteristic.getStringValue(0);
        return mSerialNumber;
    }

    final String readHardware() {
        if (mHARDWARE_REVISIONCharacteristic == null) {
            return null;
        }
        mHardwareRevision = mHARDWARE_REVISIONCharacteristic.getStringValue(0);
        return mHardwareRevision;
    }

    final String readSoftwareRevision() {
        if (mSOFTWARE_REVISIONCharacteristic == null) {
            return null;
        }
        mSoftwareRevision = mSOFTWARE_REVISIONCharacteristic.getStringValue(0);
        return mSoftwareRevision;
    }

    final String readFirmwareVersion() {
        if (mFirmwareVersionCharacteristic == null) {
            return null;
        }
        mFirmwareRevision = mFirmwareVersionCharacteristic.getStringValue(0);
        return mFirmwareRevision;
    }

    final void readLoginCharacteristic() {
        // Only logs. No read request is queued here.
        if (mLoginCharacteristic != null) {
            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "Read login characteristic", "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/readLoginCharacteristic()");
        }
    }

    final void readTimeCharacteristic() {
        BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "Read time characteristic", "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/readTimeCharacteristic()");
        try {
            if (mTimeReadCharacteristic != null) {
                log("mTimeReadCharacteristic: " + ByteUtils.printValue(mTimeReadCharacteristic.getValue()));
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "[READ WRITE] mTimeReadCharacteristic: " + ByteUtils.printValue(mTimeReadCharacteristic.getValue()), "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/readTimeCharacteristic()");

                // timeFrom() gives 0 here when the cached value is under four bytes.
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "[READ WRITE] mTimeReadCharacteristic: " + timeFrom(), "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/readTimeCharacteristic()");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    final int timeFrom() {
        if (mTimeReadCharacteristic != null) {
            byte[] readValue = mTimeReadCharacteristic.getValue();

            if (readValue != null && readValue.length >= 4) {
                ByteBuffer wrapped = ByteBuffer.wrap(readValue, 0, 4);
                // Decodes the first four bytes as little-endian seconds: 00 E1 F5 05 gives
                // 0x05F5E100, which is 100000000. Shorter or missing values give 0.
                wrapped.order(ByteOrder.LITTLE_ENDIAN);
                return wrapped.getInt();
            }
        }
        return 0;
    }

    final void readAndCheckExistingTimestamp() {
        BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "[READ WRITE] readAndCheckExistingTimestamp() called COUNTER-: " + readTimeCounter, "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/readAndCheckExistingTimestamp()");

        // Up to three checks, one second apart. The count rises inside the delayed run, and a call
        // made once it has reached 3 posts nothing. A plain new Handler() binds to the calling
        // thread's Looper, so the caller needs one.
        if (readTimeCounter < 3) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    readTimeCounter++;
                    int deviceTimeStamp = timeFrom();
                    long currentTimeStamp = System.currentTimeMillis() / 1000;
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "[READ WRITE] CURRENT TIMESTAMP: " + currentTimeStamp + " DEVICE TIMESTAMP: " + deviceTimeStamp,
                            "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/readAndCheckExistingTimestamp()");
                    // A device time of 0, meaning unread or too short, or one ahead of the phone
                    // triggers a rewrite and another delayed check. Any other value ends the
                    // retries.
                    if (deviceTimeStamp == 0 || deviceTimeStamp > currentTimeStamp) {
                        setTimeOnDevice();
                        BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "[READ WRITE] readAndCheckExistingTimestamp() going to be called from within-: ", "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/readAndCheckExistingTimestamp()");
                        readAndCheckExistingTimestamp();
                    }
                }
            }, 1000);
        }
    }


    final Integer readRSSICharacteristic() {
        BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "Read RSSI characteristic", "READ_CHARACTERISTIC: " + KiddoConnection.class.getName() + "/readRSSICharacteristic()");

        try {
            if (mRSSICharacteristic != null) {
                // 16 + 17 is 33, FORMAT_SINT8, a signed byte at offset 0. If the value is empty,
                // getIntValue returns null, unboxing throws, and the catch returns 0.
                int rssiValue = mRSSICharacteristic.getIntValue(16 + 17, 0);
                int rssi = ByteUtils.getRSSIVal(rssiValue);
                return rssi;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * Returns "" rather than null when absent, the same as getMACAddress.
     */
    final String readMACAddress() {
        if (mMacAddressCharacteristic == null) {
            return "";
        }
        mMACAddress = mMacAddressCharacteristic.getStringValue(0);
        return mMACAddress;
    }

    final String getMACAddress() {
        return (mMACAddress != null ? mMACAddress : "");
    }

    public void syncRawLogFile() {
        //read data as byte[] from rawLogFile.txt file
        try {
            // Reads the bundled asset file rather than the device, one hex string per line.
            BufferedReader reader = new BufferedReader
                    (new InputStreamReader(mContext.getAssets().open("rawLogFile.txt"), "UTF-8"));
            String mLine;
            while ((mLine = reader.readLine()) != null) {
                byte[] hexData = ByteUtils.hexStrToByteArray(mLine);

                // Lines of up to 17 bytes are parsed whole at offset 0, with no length-byte split.
                if (hexData.length <= 17) {
                    parseDataPacket(hexData, 0);
                } else {
                    // each payload starts with its length byte
                    for (int index = 0; index < hexData.length; index = index + ByteUtils.unsignedByteToInt(hexData[index]) + 1) {
                        int singlePayloadLen = ByteUtils.unsignedByteToInt(hexData[index]);
                        // Keeps only packets whose last byte, at index + len, lies inside the
                        // line. With a 20-byte line, index 14 and len 6, the last byte would be
                        // 20, so that packet is dropped and the loop ends.
                        if (((index + singlePayloadLen + 1 - 1) < hexData.length)) {
                            byte[] singlePayload = new byte[singlePayloadLen + 1];
                            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "SINGLE PAYLOAD : " + singlePayload.toString(), "HEALTH_DATA-SINGLE: " + KiddoConnection.class.getName() + "/parseHealthData()");
                            android.util.Log.e(TAG, "SINGLE_HEALTH_DATA SIZE: " + singlePayload.toString());
                            System.arraycopy(hexData, index, singlePayload, 0, singlePayload.length);
                            parseDataPacket(singlePayload, index);

                        }
                    }
                }
            }
            reader.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
