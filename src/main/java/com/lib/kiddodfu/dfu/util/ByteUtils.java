package com.lib.kiddodfu.dfu.util;

/**
 * The byte helpers the DFU login uses, the same as the BLE library's.
 */
public class ByteUtils {

    /**
     * For logs: "0x" and the hex of bytes; null gives "null".
     */
    public static String printValue(byte[] bytes) {
        return com.lib.kiddoble.util.ByteUtils.printValue(bytes);
    }

    /**
     * Hex digits, either case, to bytes: "AA55" gives {0xAA, 0x55}.
     */
    public static byte[] parseHexBinary(String hex) {
        return com.lib.kiddoble.util.ByteUtils.parseHexBinary(hex);
    }

    /**
     * SHA-256 digest (32 bytes) of input.
     */
    public static byte[] calculateSH256(byte[] input) {
        return com.lib.kiddoble.util.ByteUtils.calculateSH256(input);
    }
}
