/*
 * Decodes big-endian primitives, length-prefixed byte arrays, UTF-8 strings, UUIDs and thumbprints
 * on top of a single abstract readFully that subclasses supply. Each fixed-width read first fills
 * a scratch buffer through readFully(data, length), then builds the value by shifting and masking,
 * so that buffer is shared by all calls on one instance. Variable-length values read a signed 16-
 * or 32-bit length first and then that many bytes. A thumbprint is a 64-bit size followed by a
 * type-tagged hash whose layout depends on the tag.
 */
package com.jalvelio.common.channel;

import com.jalvelio.common.Memory;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.hash.Hash;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public abstract class AbstractDataInput implements DataInput
{
    private static final Charset CHARSET = StandardCharsets.UTF_8;
    /**
     * Reused by every fixed-width read; 8 bytes covers the widest value, readInt64.
     */
    private final byte[] buffer = new byte[8];

    @Override
    public byte readInt8() throws IOException
    {
        readFully(buffer, 1);
        return (byte) (buffer[0] & 0xFF);
    }

    @Override
    abstract public void readFully(byte[] data, int offset, int length) throws IOException;

    protected void readFully(byte[] data, int length) throws IOException
    {
        readFully(data, 0, length);
    }

    private byte[] readBytes(int length) throws IOException
    {
        byte[] data = Memory.newByteArray(length);
        readFully(data, length);
        return data;
    }
    
    @Override
    public short readInt16() throws IOException
    {
        readFully(buffer, 2);
        // Big-endian: bytes 0x12, 0x34 give 0x1234; the cast back to short makes 0xFF, 0xFE read
        // as -2.
        return (short) (((buffer[0] & 0xFF) << 8) + ((buffer[1] & 0xFF) << 0));
    }

    @Override
    public int readUnsignedInt16() throws IOException
    {
        readFully(buffer, 2);
        // Same two bytes as readInt16 but kept as int, so 0xFF, 0xFE gives 65534 instead of -2.
        return ((buffer[0] & 0xFF) << 8) + ((buffer[1] & 0xFF) << 0);
    }
    
    @Override
    public int readInt32() throws IOException
    {
        readFully(buffer, 4);
        return ((buffer[0] & 0xFF) << 24) + ((buffer[1] & 0xFF) << 16)
                + ((buffer[2] & 0xFF) << 8) + ((buffer[3] & 0xFF) << 0);
    }

    @Override
    public long readInt64() throws IOException
    {
        readFully(buffer, 8);
        // The first byte is not masked, but shifting it by 56 pushes any sign-extended bits out of
        // the long, so the result is still exact.
        return ((long) buffer[0] << 56) + ((long) (buffer[1] & 0xFF) << 48)
                + ((long) (buffer[2] & 0xFF) << 40) + ((long) (buffer[3] & 0xFF) << 32)
                + ((long) (buffer[4] & 0xFF) << 24) + ((buffer[5] & 0xFF) << 16)
                + ((buffer[6] & 0xFF) << 8) + ((buffer[7] & 0xFF) << 0);
    }

    @Override
    public boolean readBoolean() throws IOException
    {
        // Only the byte 1 reads as true; 0 and any other value read as false.
        return readInt8() == 1;
    }
    
    @Override
    public UUID readUuid() throws IOException
    {
        // Most significant half comes first, the order writeUuid emits.
        long mostSigBits = readInt64();
        long leastSigBits = readInt64();
        return new UUID(mostSigBits, leastSigBits);
    }

    @Override
    public byte[] readByteArray() throws IOException
    {
        // The length is a signed 16-bit prefix, so arrays in this form hold at most 32767 bytes.
        short length = readInt16();
        return readBytes(length);
    }
    
    @Override
    public byte[] readLargeByteArray() throws IOException
    {
        // 32-bit length prefix, for arrays too large for the 16-bit form of readByteArray.
        int length = readInt32();
        return readBytes(length);
    }
    
    @Override
    public String readString() throws IOException
    {
        // Strings reuse the 16-bit length prefix, so the limit is 32767 UTF-8 bytes, not
        // characters.
        byte[] bytes = readByteArray();
        return new String(bytes, CHARSET);
    }

    @Override
    public String[] readStringArray() throws IOException
    {
        int i;

        /* read number of strings */
        short len = readInt16();
        String[] result = new String[len];

        /* read each string */
        for (i = 0; i < len; i++)
        {
            result[i] = readString();
        }
        return result;
    }

    /**
     * Reads the hash that follows a thumbprint's size. The low nibble of the type byte selects the
     * kind, and for compound hashes the high nibble also sets the block size. The size argument is
     * used only by the embedded kind, whose payload is exactly size bytes of raw data.
     */
    private Hash readHash(long size) throws IOException
    {
        byte type = readInt8();
        switch (type & 0xF)
        {
        case 0x0:
            /* no hash */
            return Hash.none();
        case 0x1:
            /* MD5 hash */
            return Hash.md5(readBytes(16));
        case 0x2:
            /* SHA256 hash */
            return Hash.sha256(readBytes(32));
        case 0x4:
            /* compound hash */
            int blockSize = (int) Math.pow(2, (type >> 4) + 9); /* NOTE: block size is 512 times a
                                                                 * power of two, taken from the
                                                                 * upper nibble */
            return Hash.compound(readBytes(32), blockSize);
        case 0x5:
            /* embedded data hash */
            if (size > Short.MAX_VALUE) {
                throw new IllegalArgumentException("embedded size must be less or equal to " + Short.MAX_VALUE);
            }
            byte[] data = readBytes((short)size);
            return Hash.embedded(data);
        default:
            // Any other low nibble, such as 0x3, ends decoding with a format error naming the raw
            // type byte.
            throw new InvalidHashTypeException(type);
        }
    }

    @Override
    public Thumbprint readThumbprint() throws IOException
    {
        // The size is read first because the embedded hash needs it to know how many bytes follow.
        long size = readInt64();
        final Hash hash = readHash(size);
        return new Thumbprint(size, hash);
    }
}
