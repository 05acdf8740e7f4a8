package com.lib.kiddoble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.lib.kiddoble.util.BluetoothUtils;
import com.lib.kiddoble.util.ByteUtils;
import com.lib.kiddoble.util.DateTimeUtils;
import com.lib.kiddoble.util.KiddoAllData;
import com.lib.kiddoble.util.KiddoSpO2Data;
import com.lib.kiddoble.util.KiddoUnreadData;
import com.lib.kiddoble.util.Log;
import com.lib.kiddoble.util.kiddoPartialData;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

/**
 * Parses incoming health data packets and forwards the results through logs and broadcasts.
 */
public class KiddoConnection extends BluetoothGattCallback {
    private static final String TAG;
    private BluetoothGatt mBluetoothGatt;
    private final BluetoothDevice mBluetoothDevice;
    private final Context mContext;

    /**
     * Defaults to empty. The value is copied into the raw log file name and into every data object
     * that is broadcast.
     */
    String childId = "";


    /**
     * Splits a notification into length-prefixed packets and parses each one. A short notification
     * (17 bytes or fewer) is taken as one packet without reading its size byte.
     */
    private void parseHealthData(byte[] data, BluetoothGattCharacteristic characteristic) {
        log("HEALTH_DATA SIZE: " + data.length);
        BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "HEALTH_DATA SIZE: " + data.length, "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseHealthData()");
        android.util.Log.e(TAG, "HEALTH_DATA SIZE: 0000");

        // At this length the whole array goes to the parser as is, even if its leading size byte
        // says it is shorter or longer.
        if (data.length <= 17) {
            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "HEALTH_DATA SIZE: " + data.length + " DATA: " + Arrays.toString(data), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseHealthData() HDR: LIB");
            parseDataPacket(data, 0);
        } else {
            // Each payload starts with a size byte that does not count itself
            int i = 0;
            int payload_len;
            byte[] payloadData = null;
            while (i < data.length) {
                // The size byte does not count itself, so the packet spans size+1 bytes. For
                // example, [2, a, b, 3, c, d, e] splits into [2, a, b] and [3, c, d, e].
                payload_len = ByteUtils.unsignedByteToInt(data[i]) + 1;
                // This checks that the packet's last byte, at i + payload_len - 1, is inside the
                // array. A packet that runs past the end is dropped, and i still moves past the
                // end, so the loop stops.
                if (payload_len - 1 + i < data.length) {
                    payloadData = new byte[payload_len];
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "SINGLE PAYLOAD : " + payloadData.toString(), "HEALTH_DATA-SINGLE: " + KiddoConnection.class.getName() + "/parseHealthData()");
                    android.util.Log.e(TAG, "SINGLE_HEALTH_DATA SIZE: " + payloadData.toString());
                    System.arraycopy(data, i, payloadData, 0, payload_len);
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "HEALTH_DATA SIZE: " + data.length + " PAYLOAD DATA: " + Arrays.toString(payloadData), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseHealthData() HDR: LIB");
                    parseDataPacket(payloadData, i);
                }
                // A size byte of 0 moves i forward by only 1. The resulting 1-byte packet is
                // rejected later as too short.
                i += payload_len;
            }
        }
    }


    private void parseDataPacket(byte[] data, int i) {
        parseAndSaveHealthData(data, childId);
    }


    /**
     * Appends the raw packet to a per-child, per-device text file, then parses it. Only type 40
     * packets are parsed further; for every other type this returns 0.
     */
    private int parseAndSaveHealthData(byte[] payload, String childId) {
        // 1- Save data packet into a text file for reference only
        // 2- Parse the data packet

        final int MIN_PAYLOAD_ALLOWED_LEN = 1 + 1;// (payloadSize, packetType) = minimum len
        // 0- if data len is too short then nothing is parsed
        if (payload.length < MIN_PAYLOAD_ALLOWED_LEN) {
            logError("[HealthData] ERROR: data.count " + payload.length + " is too short");

            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "[HealthData] ERROR: data.count " + payload.length + " is too short", "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseAndSaveHealthData() HDR: LIB");

            // A packet needs at least its size byte and type byte; anything shorter is logged and
            // yields timestamp 0.
            return 0;
        }

        BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "[HealthData] ERROR: data.count " + payload.length + " is too shortDATA : " + Arrays.toString(payload), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseAndSaveHealthData() HDR: LIB");

        // This is the app-specific external directory. mkdir creates only this last folder level.
        File path = new File(mContext.getExternalFilesDir(null), "kiddoLog");
        if (!path.exists()) {
            path.mkdir();
        }

        // 1- Save health packet into File just for reference
        try {
            // The file name combines childId and the device name, so each child and device pair
            // gets its own log file.
            File rawDataLogFile = new File(path, "rawPacketLogFile-" + this.childId + "-" + readDeviceName() + ".txt");
            if (!rawDataLogFile.exists())
                rawDataLogFile.createNewFile();

            String rawDataLog = ByteUtils.printValueWithSpace(payload);

            // The file is opened in append mode, so each packet adds one line. The writer is
            // reopened and closed for every packet.
            BufferedWriter fp = new BufferedWriter(new FileWriter(rawDataLogFile, true));
            fp.append("" + rawDataLog);
            fp.newLine();
            fp.close();
        } catch (Exception e) {
            // A failed file write is only printed, so parsing still goes ahead.
            e.printStackTrace();
        }

        // 2- Parse health data packets
        // Syntax of packet: (payload_size(1 byte), packet_type(1 byte), timestamp(4 byte), data)
        // 1-detect validity of packet payloaddata-length
        int packet_start_index = 0;
        int timeStamp = 0;
        int packet_payload_size = ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, packet_start_index, payload);// read the first byte which represent packet payload length without counting that single byte for the size

        // A size mismatch only produces a warning; parsing continues with the bytes that are
        // present. For example, a 5-byte packet whose size byte is 6 warns with 6 > 4.
        if (packet_payload_size > payload.length - 1) {
            Log.w(TAG, "[HealthData] WARNING: reported payload size= " + packet_payload_size + " is bigger than actual payload len=" + (payload.length - 1));

            BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "[HealthData] WARNING: reported payload size= " + packet_payload_size + " is bigger than actual payload len=" + (payload.length - 1), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseAndSaveHealthData()");
        }

        int packet_index = packet_start_index + 1;// to ignore the first packetSize
        int packet_type = ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, packet_index, payload);
        // The timestamp returned to the caller comes only from type 40 packets.
        if (packet_type == 40) {
            timeStamp = parseSinglePacketFormat(payload, packet_type);
        }

        return timeStamp;
    }

    /**
     * Reads the timestamp for known types, then logs or broadcasts the packet according to the
     * type byte at index 1. It returns the timestamp, or -1 when none was read.
     */
    private int parseSinglePacketFormat(byte[] data, int packetType) {
        int packetTimeStamp = -1;
        // A type 40 packet is not in this list, so its timestamp stays -1.
        if ((packetType == 11) || (packetType == 74) || (packetType == 12) || (packetType == 7) || (packetType == 229)) {
            int packetStartIndex = 0;
            int packetSize = ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, packetStartIndex, data);
            int packetIndex = packetStartIndex + 1 + 1;// skip size and type bytes
            // read timeStamp (4 bytes)
            try {
                // The timestamp is the 4 bytes after the size and type bytes, at offsets 2 to 5.
                // If that read throws, the timestamp stays -1.
                packetTimeStamp = ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, packetIndex, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (packetSize == 229) {
                packetTimeStamp = DateTimeUtils.getUnixTimeStamp();
            }
        }
        // 3- parse different packet_format
        int messageType = ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1, data);
        switch (messageType) {
            case 11: // packed all
                try {
                    logWarn("----- type HealthPacketType_packedAll ---- " + DateTimeUtils.getDateFromTimeStamp(packetTimeStamp) + " device: " + readDeviceName());
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "----- type HealthPacketType_packedAll ---- " + DateTimeUtils.getDateFromTimeStamp(packetTimeStamp) + " device: " + readDeviceName() + " DATA: " + Arrays.toString(data), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseSinglePacketFormat() HDR: LIB:");
                    KiddoAllData part = new KiddoAllData(data, packetTimeStamp, getHardwareVersion(), mBluetoothGatt.getDevice().getName());
                    part.childId = childId;

                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "----- type HealthPacketType_packedAll ---- " + DateTimeUtils.getDateFromTimeStamp(packetTimeStamp) + " device: " + readDeviceName() + " DATA: " + new Gson().toJson(part), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseSinglePacketFormat() HDR: LIB:");

                    Intent intent = new Intent("HEALTH_DATA_NOTIFICATION_packedAll");
                    // Receivers must match both the action string and the extra keys exactly.
                    // LocalBroadcastManager delivers only inside this app's process.
                    intent.putExtra("EXTRA_DATA", part);
                    intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 12: // packed activity
                log("----type HealthPacketType_packedActivity---- " + DateTimeUtils.getDateFromTimeStamp(packetTimeStamp) + " device: " + readDeviceName());
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "----type HealthPacketType_packedActivity---- " + DateTimeUtils.getDateFromTimeStamp(packetTimeStamp) + " device: " + readDeviceName(), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseSinglePacketFormat()");
                // This constructor runs before the try block, so an exception from it reaches the
                // caller instead of being printed here.
                kiddoPartialData actPart = new kiddoPartialData(data, packetTimeStamp, mBluetoothGatt.getDevice().getName());
                try {
                    actPart.childId = childId;
                    Intent intent = new Intent("HEALTH_DATA_NOTIFICATION_packedActivity");
                    // This case uses its own extra key; the other data cases use "EXTRA_DATA".
                    intent.putExtra("EXTRA_DATA_KIDDOPARTIAL", actPart);
                    intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 74: // packed SpO2
                try {
                    logWarn("----- type HealthPacketType_packedSpO2 ---- " + DateTimeUtils.getDateFromTimeStamp(packetTimeStamp) + " device: " + readDeviceName());
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "----- type HealthPacketType_packedSpO2 ---- " + DateTimeUtils.getDateFromTimeStamp(packetTimeStamp) + " device: " + readDeviceName(), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseSinglePacketFormat()");
                    // childId is passed to the constructor here instead of being set on the object
                    // afterwards.
                    KiddoSpO2Data frag1 = new KiddoSpO2Data(data, packetTimeStamp, childId, readDeviceName());

                    Intent intent = new Intent("HEALTH_DATA_NOTIFICATION_packedSpO2");
                    intent.putExtra("EXTRA_DATA", frag1);
                    intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 229: // end of sync
                logError("-----------type HealthPacketType_endofsync------------- ts: " + DateTimeUtils.getDateFromTimeStamp(packetTimeStamp) + " device: " + readDeviceName());
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "-----------type HealthPacketType_endofsync------------- ts: " + DateTimeUtils.getDateFromTimeStamp(packetTimeStamp) + " device: " + readDeviceName(), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseSinglePacketFormat()");
                break;
            case 7: // device log message
                // The whole packet is hex-encoded, including the size, type and timestamp bytes.
                final String hexMessage = ByteUtils.byteArrayToHexString(data);
                logWarn("W LOG MESSAGE: " + hexMessage + " Ts: " + DateTimeUtils.getDateFromTimeStamp(packetTimeStamp) + " device: " + readDeviceName());

                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "W LOG MESSAGE: " + hexMessage + " Ts: " + DateTimeUtils.getDateFromTimeStamp(packetTimeStamp) + " device: " + readDeviceName(), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseSinglePacketFormat()");
                break;
            case 40: // unread data left
                try {
                    logWarn("-----------type HealthPacketType_unreadDataLeft-------------: " + " device: " + readDeviceName());
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "-----------type HealthPacketType_unreadDataLeft-------------: " + " device: " + readDeviceName(), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseSinglePacketFormat()");
                    KiddoUnreadData unreadData = new KiddoUnreadData(data);
                    unreadData.childId = childId;

                    Intent intent = new Intent("HEALTH_DATA_NOTIFICATION_packedUnreadData");
                    // dataCount is read after the object is built from the packet.
                    BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "-----------type HealthPacketType_unreadDataLeft-------------: " + " remainingBytes === " + unreadData.dataCount, "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseSinglePacketFormat()");
                    intent.putExtra("EXTRA_DATA", unreadData);
                    intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        // -1 means the type was not in the list above or the timestamp read failed.
        return packetTimeStamp;
    }



    /**
     * Walks packets of the form (length, type, 4-byte timestamp, data) starting after the first
     * byte. The values are only logged. It returns the last good packet's timestamp, or 0 if there
     * was none.
     */
    private int parseOldMultiPacketFormat(byte[] payload) {
        int lastParsedPacketTimeStamp = 0;
        // Index 0 is skipped; the first packet length is read at index 1.
        int i = 1;
        while (i < payload.length) {
            // 1- parse packet length from one byte
            int packetLen = ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, i++, payload);
            // The length counts type, timestamp and data, so 6 is the minimum and leaves at least
            // one data byte. For a rejected length, i has moved past only the length byte, so the
            // next byte is read as a new length.
            if (packetLen == 0) {
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "[HealthData] WARNING: packet size of zero, payload_size= " + packetLen, "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseOldMultiPacketFormat()");
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "data raw" + ByteUtils.byteArrayToHexString(payload), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseOldMultiPacketFormat()");
            } else if (packetLen < 6) {
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "[HealthData] WARNING: packet size " + packetLen + " is less than min.allowable len=" + 6, "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseOldMultiPacketFormat()");
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "data raw" + ByteUtils.byteArrayToHexString(payload), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseOldMultiPacketFormat()");
            } else if ((i + packetLen) > payload.length) {
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "[HealthData] WARNING: reported packet size= " + packetLen + "  is bigger than remaining data len= " + (payload.length - i), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseOldMultiPacketFormat()");
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "data raw" + ByteUtils.byteArrayToHexString(payload), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseOldMultiPacketFormat()");
            } else {
                // packetEnd is measured from just after the length byte. For example, a length of
                // 6 at index 1 covers indices 2 to 7, and the next length is read at index 8.
                int packetEnd = i + packetLen;
                // Packet format: (packetType, timestamp, packetData)
                // 2.1- parse packet type from 1 byte
                int packetType = ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, i++, payload);
                // 2.2- parse time stamp assign it to lastParsedPacketTimeStamp to return it later
                lastParsedPacketTimeStamp = ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, i, payload);
                Log.d(TAG, "parseOldMultiPacketFormat TimeStamp : " + DateTimeUtils.getDateFromTimeStamp(lastParsedPacketTimeStamp));
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "parseOldMultiPacketFormat TimeStamp : " + DateTimeUtils.getDateFromTimeStamp(lastParsedPacketTimeStamp), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseOldMultiPacketFormat()");
                i = i + 4;// (skip timestamp len)
                // 2.3- copy the packet data that follows the timestamp up to the end of the packet
                int subArrayDataLength = packetEnd - i;
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "subArrayDataLength " + subArrayDataLength, "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseOldMultiPacketFormat()");
                byte[] packetData = new byte[subArrayDataLength];
                System.arraycopy(payload, i, packetData, 0, subArrayDataLength);
                BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "subArray data length " + subArrayDataLength, "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseOldMultiPacketFormat()");
                switch (packetType) {
                    case 1:
                        // These reads start at data offset 0. The UINT32 cases read four bytes and
                        // so expect packetLen of at least 9; the UINT16 case reads two and expects
                        // at least 7.
                        int heartRate = ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0, packetData);
                        BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "heartRate : " + heartRate, "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseOldMultiPacketFormat()");
                        break;
                    case 2:
                        int gsr = ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0, packetData);
                        BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "gsr : " + gsr, "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseOldMultiPacketFormat()");
                        break;
                    case 3:
                        int temp = ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0, packetData);
                        BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "temprature : " + temp, "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseOldMultiPacketFormat()");
                        break;
                    case 4:
                        int stepCount = ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0, packetData);
                        BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "steps : " + stepCount, "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseOldMultiPacketFormat()");
                        break;
                    case 5:
                        int activity = ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0, packetData);
                        BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "activity : " + activity, "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseOldMultiPacketFormat()");
                        break;
                    case 6:
                        BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "heartRatePacked found : data=" + ByteUtils.byteArrayToHexString(packetData), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseOldMultiPacketFormat()");
                        break;
                    case 0:
                        BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "[parseHealthData] WARNING: unknown packet type= " + packetType + ", size= " + packetLen + ", data: " + ByteUtils.byteArrayToHexString(payload), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseOldMultiPacketFormat()");
                        break;
                    default:
                        BluetoothUtils.sendLog(mContext, mBluetoothGatt.getDevice(), "[HealthData] WARNING: unhandled packet type= " + packetType + "size=" + packetLen + " of 0, data: " + ByteUtils.byteArrayToHexString(packetData), "HEALTH_DATA: " + KiddoConnection.class.getName() + "/parseOldMultiPacketFormat()");
                        break;
                }
                // 3.4- update the current position for the next iteration
                i = i + subArrayDataLength;
            }
        }
        return lastParsedPacketTimeStamp;
    }
}
