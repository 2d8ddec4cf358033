/*
 * Static helpers that write and read 32- and 64-bit integers in a byte array, most significant
 * byte first. An offset too near the array's end fails with ArrayIndexOutOfBoundsException.
 */
package com.jalvelio.common;

/**
 * Reads and writes numbers in big-endian byte order (most significant byte first) at an offset of
 * a byte array.
 */
public final class BigEndian {
    private BigEndian() {
    }

    public static int getInt(final byte[] buffer, final int offset) {
        // The 0xFF mask undoes sign extension; without it, byte 0x80 would widen to 0xFFFFFF80 and
        // corrupt the upper bits.
        return ((buffer[offset] & 0xFF) << 24)
                | ((buffer[offset + 1] & 0xFF) << 16)
                | ((buffer[offset + 2] & 0xFF) << 8)
                | (buffer[offset + 3] & 0xFF);
    }

    public static long getLong(final byte[] buffer, final int offset) {
        // Masking the low int to an unsigned long keeps its sign bit out of the high half; for
        // example, low int -1 becomes 0xFFFFFFFF.
        return ((long) getInt(buffer, offset) << 32) | (getInt(buffer, offset + 4) & 0xFFFFFFFFL);
    }

    public static void putInt(final byte[] buffer, final int offset, final int value) {
        // An unsigned shift followed by a cast keeps one byte each step; 0x12345678 is stored as
        // 12 34 56 78.
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    public static void putLong(final byte[] buffer, final int offset, final long value) {
        putInt(buffer, offset, (int) (value >>> 32));
        putInt(buffer, offset + 4, (int) value);
    }
}
