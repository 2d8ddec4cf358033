package com.jalvelio.common.format;

/**
 * Formats a number-like value as a hex-String prefixed with "0x". Byte values are converted as unsigned.
 */
public class HexFormat {
    public static String toHexString(long value) {
        // Negative values print in two's-complement form, so -1 gives "0xffffffffffffffff".
        return "0x" + Long.toHexString(value);
    }

    public static String toHexString(int value) {
        return "0x" + Integer.toHexString(value);
    }

    public static String toHexString(byte value) {
        // Masking removes sign extension, so (byte) -1 gives "0xff" rather than "0xffffffff".
        return "0x" + Integer.toHexString(value & 0xff);
    }
}
