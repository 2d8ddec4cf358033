/*
 * Decodes big-endian integers, UUIDs, hash type codes and framed chunks, built on two primitives a
 * subclass supplies: single-byte reads and readFully into a caller array. readInt32 and readInt64
 * share one scratch array, so their bytes are overwritten on every call. readChunk parses the
 * chunk framing CacheEntryWriter produces: type 0 raw bytes, type 1 LZ4-compressed bytes, type 2
 * an empty end marker. It reuses the caller's buffer when it is large enough and otherwise returns
 * a larger new one.
 */
package com.jalvelio.cache;

import com.jalvelio.common.Memory;
import com.jalvelio.common.channel.InvalidHashTypeException;
import com.jalvelio.common.hash.HashType;
import com.jalvelio.lz4.Lz4Compression;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.UUID;

public abstract class AbstractCacheDataInput implements CacheDataInput
{
    private final Lz4Compression lz4;

    /**
     * Scratch space sized for the widest primitive read, eight bytes for an int64.
     */
    private final byte[] primitiveBuffer = new byte[8];

    /**
     * Holds compressed chunk bytes between reads; it starts at 64 KiB and is replaced by a larger
     * array only when a chunk's compressed size exceeds it.
     */
    private byte[] compressed;

    protected AbstractCacheDataInput()
    {
        this(true);
    }

    protected AbstractCacheDataInput(boolean lz4Enabled)
    {
        // With LZ4 disabled the field stays null, and any type 1 chunk then fails the checkState
        // in readChunk.
        lz4 = (lz4Enabled ? new Lz4Compression() : null);
        compressed = new byte[65536];
    }

    @Override
    public abstract byte readInt8() throws IOException;

    protected abstract void readFully(byte[] bytes, int length) throws IOException;

    @Override
    public int readInt32() throws IOException
    {
		readFully(primitiveBuffer, 4);

        // Masking with 0xFF stops sign extension of negative bytes; for example bytes 00 00 01 02
        // give 256 + 2 = 258.
        return
			((primitiveBuffer[0] & 0xFF) << 24)
					+ ((primitiveBuffer[1] & 0xFF) << 16)
					+ ((primitiveBuffer[2] & 0xFF) << 8)
					+ ((primitiveBuffer[3] & 0xFF) << 0);
    }

    @Override
    public long readInt64() throws IOException
    {
		readFully(primitiveBuffer, 8);

		// The first byte needs no mask because its sign-extended upper bits are shifted out past
		// bit 63.
		return
				(((long) primitiveBuffer[0]) << 56)
				  + ((((long) primitiveBuffer[1]) & 0xFF) << 48)
				  + ((((long) primitiveBuffer[2]) & 0xFF) << 40)
				  + ((((long) primitiveBuffer[3]) & 0xFF) << 32)
				  + ((((long) primitiveBuffer[4]) & 0xFF) << 24)
				  + ((((long) primitiveBuffer[5]) & 0xFF) << 16)
				  + ((((long) primitiveBuffer[6]) & 0xFF) << 8)
				  + ((((long) primitiveBuffer[7]) & 0xFF) << 0);
    }

    @Override
    public UUID readUuid() throws IOException
    {
        long mostSigBits = readInt64();
        long leastSigBits = readInt64();

        return new UUID(mostSigBits, leastSigBits);
    }

    @Override
    public HashType readHashType() throws IOException
    {
        // Only the low four bits carry the code, so the upper nibble is ignored; codes 3 and 6 to
        // 15 are rejected.
        byte type = (byte) (readInt8() & 0xF);

        switch (type)
        {
            case 0:
                return HashType.NONE;
            case 1:
                return HashType.MD5;
            case 2:
                return HashType.SHA256;
            case 4:
                return HashType.COMPOUND;
            case 5:
                return HashType.EMBEDDED;
            default:
                throw new InvalidHashTypeException(type);
        }
    }

    @Override
    public ByteBuffer readChunk(ByteBuffer chunk) throws IOException
    {
        // Data is copied to index 0 of chunk.array() and position then marks the data size, so a
        // buffer with leftover position would misreport the size.
        Preconditions.checkArgument(chunk.position() == 0, "chunk position should be zero");

        // The byte is widened with its sign, so type bytes of 0x80 and above become negative and
        // reach the default case.
        int type = readInt8();
        switch (type)
        {
            case 0:
                {
                    int uncompressedSize = checkChunkSize(readInt32(), "uncompressed size");
                    // When a new buffer is allocated the caller's one is not filled, so callers
                    // must use the returned buffer.
                    if (uncompressedSize > chunk.capacity())
                    {
                        chunk = ByteBuffer.allocate(uncompressedSize);
                    }
                    readFully(chunk.array(), uncompressedSize);

                    chunk.position(uncompressedSize);

                    return chunk;
                }
            case 1:
                {
                    Preconditions.checkState(lz4 != null, "need LZ4 to read compressed chunk");

                    int uncompressedSize = checkChunkSize(readInt32(), "uncompressed size");

                    int compressedSize = checkChunkSize(readInt32(), "compressed size");
                    // The writer stores a chunk compressed only when that makes it smaller, so an
                    // equal or larger compressed size marks corrupt data.
                    Preconditions.checkState(compressedSize < uncompressedSize,
                            "compressed size %s must be less than uncompressed size %s",
                                compressedSize, uncompressedSize);

                    if (compressedSize > compressed.length)
                    {
                        // The new array is sized by the LZ4 bound for the uncompressed size, which
                        // is at least the uncompressed size and so above compressedSize.
                        compressed = Memory.newByteArray(lz4.getMaxCompressedSize(uncompressedSize));
                    }
                    readFully(compressed, compressedSize);

                    if (uncompressedSize > chunk.capacity())
                    {
                        chunk = ByteBuffer.allocate(uncompressedSize);
                    }
                    lz4.decompress(compressed, 0, compressedSize, chunk.array(), 0);

                    chunk.position(uncompressedSize);

                    return chunk;
                }
            case 2:
                    // An empty chunk leaves position at zero and limit at zero, so a caller's flip
                    // yields no remaining bytes, which readers treat as the end of the entry.
                    chunk.limit(0);

                    return chunk;
            default:
                throw new InvalidCacheChunkTypeException(type);
        }
    }

    /**
     * Rejects negative sizes, such as bytes FF FF FF FF read as -1, before they reach allocation
     * or readFully.
     */
    private static int checkChunkSize(int size, String name) throws IOException
    {
        if (size < 0)
        {
            throw new IOException("invalid chunk " + name + ": " + size);
        }
        return size;
    }
}
