package com.lib.kiddoble.util;

import android.bluetooth.BluetoothGattCharacteristic;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ByteUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Reads a little-endian integer of the given BluetoothGattCharacteristic format (FORMAT_UINT8,
     * 16, 32 or FORMAT_SINT8, 16, 32) at offset. Unlike BluetoothGattCharacteristic.getIntValue,
     * which returns null, a value that does not fit in bytes throws
     * ArrayIndexOutOfBoundsException. FORMAT_UINT32 values above 2^31 - 1 wrap to negative ints.
     */
    public static int getIntValue(int format, int offset, byte[] bytes) {
        int size = format & 0xF;
        if (offset < 0 || offset + size > bytes.length) {
            throw new ArrayIndexOutOfBoundsException("format " + format + " at offset " + offset + " does not fit in " + bytes.length + " bytes");
        }
        switch (format) {
            case BluetoothGattCharacteristic.FORMAT_UINT8:
                return unsignedByteToInt(bytes[offset]);
            case BluetoothGattCharacteristic.FORMAT_UINT16:
                return unsignedByteToInt(bytes[offset]) | (unsignedByteToInt(bytes[offset + 1]) << 8);
            case BluetoothGattCharacteristic.FORMAT_UINT32:
            case BluetoothGattCharacteristic.FORMAT_SINT32:
                return unsignedByteToInt(bytes[offset])
                        | (unsignedByteToInt(bytes[offset + 1]) << 8)
                        | (unsignedByteToInt(bytes[offset + 2]) << 16)
                        | (unsignedByteToInt(bytes[offset + 3]) << 24);
            case BluetoothGattCharacteristic.FORMAT_SINT8:
                return bytes[offset];
            case BluetoothGattCharacteristic.FORMAT_SINT16:
                return (short) (unsignedByteToInt(bytes[offset]) | (unsignedByteToInt(bytes[offset + 1]) << 8));
            default:
                throw new IllegalArgumentException("Unsupported format " + format);
        }
    }

    /**
     * Writes value little-endian in the given format at offset, like
     * BluetoothGattCharacteristic.setValue(int, int, int), into dst. Throws
     * ArrayIndexOutOfBoundsException when it does not fit.
     */
    public static void setValue(byte[] dst, int offset, int value, int format) {
        int size = format & 0xF;
        if (offset < 0 || offset + size > dst.length) {
            throw new ArrayIndexOutOfBoundsException("format " + format + " at offset " + offset + " does not fit in " + dst.length + " bytes");
        }
        switch (format) {
            case BluetoothGattCharacteristic.FORMAT_UINT8:
            case BluetoothGattCharacteristic.FORMAT_SINT8:
            case BluetoothGattCharacteristic.FORMAT_UINT16:
            case BluetoothGattCharacteristic.FORMAT_SINT16:
            case BluetoothGattCharacteristic.FORMAT_UINT32:
            case BluetoothGattCharacteristic.FORMAT_SINT32:
                for (int i = 0; i < size; i++) {
                    dst[offset + i] = (byte) (value >> (8 * i));
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported format " + format);
        }
    }

    public static int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }

    /**
     * RSSI in dBm from a reading taken either as a signed or as an unsigned byte: 0xC4 read as 196
     * or as -60 both give -60.
     */
    public static int getRSSIVal(int value) {
        return value > 127 ? value - 256 : value;
    }

    /**
     * Uppercase hex, two digits per byte, no separator: {0x0A, 0xFF} gives "0AFF". Null gives "".
     */
    public static String byteArrayToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX_DIGITS[(b >> 4) & 0xF]).append(HEX_DIGITS[b & 0xF]);
        }
        return sb.toString();
    }

    /**
     * For logs: the same hex as byteArrayToHexString, prefixed "0x"; null gives "null".
     */
    public static String printValue(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        return "0x" + byteArrayToHexString(bytes);
    }

    /**
     * Uppercase hex bytes separated by one space: {0x0A, 0xFF} gives "0A FF". Null gives "".
     * hexStrToByteArray reads this back.
     */
    public static String printValueWithSpace(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(HEX_DIGITS[(bytes[i] >> 4) & 0xF]).append(HEX_DIGITS[bytes[i] & 0xF]);
        }
        return sb.toString();
    }

    /**
     * Strict hex decoding, either case: "AA55" gives {0xAA, 0x55}. An odd length or a non-hex
     * character throws IllegalArgumentException.
     */
    public static byte[] parseHexBinary(String hex) {
        int len = hex.length();
        if (len % 2 != 0) {
            throw new IllegalArgumentException("hex string needs an even length: " + hex);
        }
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            int high = Character.digit(hex.charAt(i), 16);
            int low = Character.digit(hex.charAt(i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("contains illegal character for hex: " + hex);
            }
            out[i / 2] = (byte) ((high << 4) | low);
        }
        return out;
    }

    /**
     * Like parseHexBinary, but whitespace (as in printValueWithSpace output) is skipped first.
     */
    public static byte[] hexStrToByteArray(String hex) {
        return parseHexBinary(hex.replaceAll("\\s", ""));
    }

    /**
     * SHA-256 digest (32 bytes) of input.
     */
    public static byte[] calculateSH256(byte[] input) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(input);
        } catch (NoSuchAlgorithmException e) {
            // every Java platform provides SHA-256
            throw new IllegalStateException(e);
        }
    }
}
