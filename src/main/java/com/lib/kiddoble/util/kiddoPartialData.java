/*
 * Decodes a shorter packet that carries only activity data. It reads type at offset 1, steps at 6,
 * activityType at 7, a two-byte activity value at 8 and 9, and battery at 10, and stamps the
 * record with the caller's time and device name. childId is left null.
 */
package com.lib.kiddoble.util;

import java.io.Serializable;

import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT16;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8;

public class kiddoPartialData  implements Serializable{
    public String childId;
    public String kiddoName;
    public int type;
    public int ts;
    public int steps;
    public int activity;
    public int activityType;
    public int battery;

    private static final String TAG = "kiddoPartialData";

    public kiddoPartialData(byte[] value, int currentTime, String kiddoName) {
        this.ts = currentTime;
        this.kiddoName = kiddoName;
        this.type = ByteUtils.getIntValue(FORMAT_UINT8, 1, value);
        this.steps = ByteUtils.getIntValue(FORMAT_UINT8, 6, value);
        this.activityType = ByteUtils.getIntValue(FORMAT_UINT8, 7, value);
        this.activity = ByteUtils.getIntValue(FORMAT_UINT16, 8, value);
        // Unlike KiddoAllData, the battery read is not guarded, so any exception from reading
        // offset 10 passes out of the constructor.
        this.battery = ByteUtils.getIntValue(FORMAT_UINT8, 10, value);
    }
}
