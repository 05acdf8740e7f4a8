/*
 * Checks that getRSSIVal turns an RSSI byte read as unsigned (128 to 255) into its signed dBm
 * value, for example 196 - 256 = -60, and leaves -60 and 127 unchanged.
 */
package com.lib.kiddoble.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RssiValueTest {
    @Test
    public void rssiReadAsSignedOrUnsignedByteGivesDbm() {
        assertEquals(-60, ByteUtils.getRSSIVal(196));
        assertEquals(-60, ByteUtils.getRSSIVal(-60));
        assertEquals(127, ByteUtils.getRSSIVal(127));
        assertEquals(-128, ByteUtils.getRSSIVal(128));
    }
}
