package com.jalvelio.disk.linux;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stores the Linux attribute flags (as returned by {@code FS_IOC_GETFLAGS}) as a 4-byte
 * little-endian int, the same byte order as the other Linux meta encoders.
 */
class AttrEncoder {

    private static final int LENGTH = Integer.BYTES;

    private AttrEncoder() {}

    static int decode(byte[] data) {
        Preconditions.checkNotNull(data, "data");
        // null fails with NullPointerException; any length other than 4 fails with
        // IllegalArgumentException.
        Preconditions.checkArgument(data.length == LENGTH, "data");

        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    static byte[] encode(int attributes) {
        // For example, encode(0x10) gives the bytes 10 00 00 00, and decode reverses it.
        return ByteBuffer.allocate(LENGTH).order(ByteOrder.LITTLE_ENDIAN).putInt(attributes).array();
    }
}
