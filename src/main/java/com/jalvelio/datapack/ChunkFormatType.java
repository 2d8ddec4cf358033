/*
 * Enumerates chunk header types, each pairing a magic byte sequence with a flag that says whether
 * the chunk body is encrypted. Several constants reuse the arrays of the matching
 * DataPackFormatType constant, so both enums share that tag. getMagic turns a constant's bytes
 * into an int, and valueOf(int) maps such an int back to a constant.
 */
package com.jalvelio.datapack;

import com.jalvelio.common.BigEndian;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public enum ChunkFormatType
{
    UNCOMPRESSED(DataPackFormatType.NOT_COMPRESSED.getMagicBytes(), false),
    LZ4(new byte[]{}, false),
    ZFILE(DataPackFormatType.ZFILE.getMagicBytes(), false),
    ENCRYPTED_UNCOMPRESSED(new byte[]{'A', 'E', 'N', '1'}, true),
    ENCRYPTED_LZ4(new byte[]{'A', 'E', '4', '1'}, true),
    ENCRYPTED_ZFILE(new byte[]{}, true),
    ENCRYPTED_PARENT(new byte[]{'A', 'E', 'P', '1'}, true),
    PARENT(DataPackFormatType.PARENT_DATA.getMagicBytes(), false),
    PARENT_OFFSET(new byte[]{}, false),
    HEARTBEAT(DataPackFormatType.HEARTBEAT.getMagicBytes(), false),
    PROGRESS(DataPackFormatType.PROGRESS.getMagicBytes(), false),
    ERROR(DataPackFormatType.ERROR.getMagicBytes(), false),
    END_OF_CHUNKS(DataPackFormatType.END_OF_CHUNKS.getMagicBytes(), false);
    
    private final byte[] magicBytes;
    private final boolean encrypted;

    ChunkFormatType(byte[] magicBytes, boolean encrypted)
    {
        this.magicBytes = magicBytes;
        this.encrypted = encrypted;
    }

    /**
     * Decodes the magic bytes with BigEndian.getInt starting at offset 0; valueOf compares against
     * this value.
     */
    public int getMagic()
    {
        return BigEndian.getInt(magicBytes, 0);
    }

    /**
     * Returns the stored array itself, not a copy, so a caller writing into it changes the magic
     * for every user of this constant.
     */
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public byte[] getMagicBytes()
    {
        return magicBytes;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose magic equals the
     * argument; if none matches it throws IllegalArgumentException.
     */
    public static ChunkFormatType valueOf(int magic)
    {
        for (ChunkFormatType t : ChunkFormatType.values())
        {
            if (t.getMagic() == magic)
            {
                return t;
            }
        }

        throw new IllegalArgumentException("Invalid magic number");
    }

    public boolean isEncrypted()
    {
        return this.encrypted;
    }
}
