/*
 * Parses one raw BLE packet into a serializable record of sensor readings, stamped with a
 * caller-supplied time and device name. Each field is read at a fixed byte offset, and bytes 0 and
 * 2 to 5 are not read. childId is not set here and stays null until a caller assigns it.
 */
package com.lib.kiddoble.util;

import java.io.Serializable;

import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT16;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8;

public class KiddoAllData implements Serializable {
    public String childId;
    public String kiddoName;
    public int type;
    public int ts;
    public int steps;
    public int activity;
    public int activityType;
    public int gsr;
    public int temp;
    public int battery;
    public int heartrate;
    public int hrQuality;

    private static final String TAG = "kiddoPartialData";

    public KiddoAllData(byte[] value, int currentTime, String hardwareVersion, String kiddoName) {
        this.ts = currentTime;
        this.kiddoName = kiddoName;
        this.type = ByteUtils.getIntValue(FORMAT_UINT8, 1, value);
        // UINT16 fields take two bytes, so gsr spans offsets 6 and 7, temp spans 8 and 9, and
        // activity spans 14 and 15.
        this.gsr = ByteUtils.getIntValue(FORMAT_UINT16, 6, value);
        this.temp = ByteUtils.getIntValue(FORMAT_UINT16, 8, value);
        this.heartrate = ByteUtils.getIntValue(FORMAT_UINT8, 10, value);
        this.hrQuality = ByteUtils.getIntValue(FORMAT_UINT8, 11, value);
        this.steps = ByteUtils.getIntValue(FORMAT_UINT8, 12, value);
        this.activityType = ByteUtils.getIntValue(FORMAT_UINT8, 13, value);
        this.activity = ByteUtils.getIntValue(FORMAT_UINT16, 14, value);
        // battery is the only read inside a try. If reading offset 16 throws, battery stays 0
        // while the other fields keep their parsed values.
        try {
            this.battery = ByteUtils.getIntValue(FORMAT_UINT8, 16, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
