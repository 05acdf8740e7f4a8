/*
 * Checks that ByteUtils.getIntValue reads the GATT integer formats little-endian from a byte array
 * at an offset, sign-extends the signed formats, and throws when a value runs past the end of the
 * array.
 */
package com.lib.kiddoble.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Test;

public class ByteUtilsTest {
    /**
     * Reading from offset 0 puts 0x01 lowest, so two bytes give 0xFF01: 65281 unsigned or -255
     * signed, and the single byte 0xF0 at offset 4 is -16 signed.
     */
    private static final byte[] BYTES = {0x01, (byte) 0xFF, (byte) 0x80, 0x00, (byte) 0xF0};

    @Test
    public void readsLittleEndianSignedAndUnsigned() {
        assertEquals(0xFF01, ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0, BYTES));
        assertEquals(-255, ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0, BYTES));
        assertEquals(0x0080FF01, ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0, BYTES));
        assertEquals(-16, ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 4, BYTES));
    }

    @Test
    public void throwsForAValuePastTheEnd() {
        // Four bytes from offset 2 need indices 2 to 5, but the array ends at index 4.
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> ByteUtils.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 2, BYTES));
    }
}
