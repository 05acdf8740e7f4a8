/*
 * Decodes an SpO2 packet into a serializable record. It reads type at offset 1, spo2 at 6, a
 * two-byte adjustedGSR at 7 and 8, and hrCount at 9, and leaves bytes 0 and 2 to 5 unread. The
 * timestamp, childId and kiddoName come from the caller rather than from the packet.
 */
package com.lib.kiddoble.util;

import java.io.Serializable;

import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT16;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8;

public class KiddoSpO2Data implements Serializable {
    public int timestamp;
    public int type;
    public int spo2;
    public int adjustedGSR;
    public int hrCount;
    public String childId;
    public String kiddoName;

    private static final String TAG = "com.lib.kiddoble.util.KiddoSpO2Data";

    public KiddoSpO2Data(byte[] value, int currentTime, String childId, String kiddoName) {
        this.timestamp = currentTime;
        this.childId = childId;
        this.kiddoName = kiddoName;
        this.type = ByteUtils.getIntValue(FORMAT_UINT8, 1, value);
        this.spo2 = ByteUtils.getIntValue(FORMAT_UINT8, 6, value);
        // The UINT16 at offset 7 spans bytes 7 and 8, so hrCount begins at byte 9.
        this.adjustedGSR = ByteUtils.getIntValue(FORMAT_UINT16, 7, value);
        this.hrCount = ByteUtils.getIntValue(FORMAT_UINT8, 9, value);
    }
}
