/*
 * Decodes big-endian primitives and UUIDs on top of two subclass hooks: readInt8 for single bytes
 * and readFully, which must fill the first length bytes of an array or throw. Every multi-byte
 * read first pulls its bytes into one shared 8-byte scratch array, then builds the value most
 * significant byte first, so the scratch contents are only meaningful until the next read.
 */
package com.jalvelio.snapshot;

import java.io.IOException;
import java.util.UUID;

public abstract class AbstractSnapshotDataInput implements SnapshotDataInput
{
    private final byte[] primitiveBuffer = new byte[8];

    @Override
    public abstract byte readInt8() throws IOException;

    protected abstract void readFully(byte[] data, int length) throws IOException;

    @Override
    public short readInt16() throws IOException {
        readFully(primitiveBuffer, Short.BYTES);
        // Masking with 0xFF stops sign extension, so bytes 0x01 0x02 give 0x0102 = 258, and 0xFF
        // 0xFE give 0xFFFE, which the cast to short turns into -2.
        return (short) (((primitiveBuffer[0] & 0xFF) << 8) + ((primitiveBuffer[1] & 0xFF) << 0));
    }

    @Override
    public int readInt32() throws IOException {
        readFully(primitiveBuffer, Integer.BYTES);
        return (((primitiveBuffer[0] & 0xFF) << 24) + ((primitiveBuffer[1] & 0xFF) << 16)
                                                    + ((primitiveBuffer[2] & 0xFF) << 8)
                                                    + ((primitiveBuffer[3] & 0xFF) << 0));
    }

    @Override
    public long readInt64() throws IOException {
        readFully(primitiveBuffer, Long.BYTES);
        // The top byte needs no mask because any bits sign-extended by the long cast are shifted
        // out past bit 63; the last three terms stay int arithmetic, which cannot go negative
        // since each is at most 0xFF0000.
        return ((long)(primitiveBuffer[0]) << 56) + ((long)(primitiveBuffer[1] & 0xFF) << 48)
                                                  + ((long)(primitiveBuffer[2] & 0xFF) << 40)
                                                  + ((long)(primitiveBuffer[3] & 0xFF) << 32)
                                                  + ((long)(primitiveBuffer[4] & 0xFF) << 24)
                                                  + ((primitiveBuffer[5] & 0xFF) << 16)
                                                  + ((primitiveBuffer[6] & 0xFF) << 8)
                                                  + ((primitiveBuffer[7] & 0xFF) << 0);
    }

    @Override
    public UUID readUuid() throws IOException {
        long mostSigBits = readInt64();
        long leastSigBits = readInt64();
        return new UUID(mostSigBits, leastSigBits);
    }

    @Override
    public void readData(byte[] data) throws IOException {
        readFully(data, data.length);
    }

    @Override
    public void readData(byte[] data, int length) throws IOException {
        readFully(data, length);
    }
}
