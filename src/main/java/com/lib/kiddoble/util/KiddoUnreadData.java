/*
 * Holds a count of pending records for one type. The count is either given directly or read from a
 * packet, where the type is at offset 1 and a four-byte count at offsets 2 to 5.
 */
package com.lib.kiddoble.util;

import java.io.Serializable;

import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT32;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8;

public class KiddoUnreadData implements Serializable {
    public int type;
    public int dataCount;
    public String childId;

    private static final String TAG = "KiddoUnreadData";

    /**
     * childId is not set by either constructor and stays null until assigned.
     */
    public KiddoUnreadData(int type, int dataCount) {
        this.type = type;
        this.dataCount = dataCount;
    }

    public KiddoUnreadData(byte[] value) {
        this.type = ByteUtils.getIntValue(FORMAT_UINT8, 1, value);
        this.dataCount = ByteUtils.getIntValue(FORMAT_UINT32, 2, value);
    }
}
