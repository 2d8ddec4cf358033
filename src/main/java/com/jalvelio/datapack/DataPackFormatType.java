/*
 * Enumerates data pack format types, each holding a magic byte sequence that getMagic reads as an
 * int. ChunkFormatType builds several of its constants from these arrays, so changing one here
 * changes the chunk tag too.
 */
package com.jalvelio.datapack;

import com.jalvelio.common.BigEndian;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public enum DataPackFormatType
{
    NOT_COMPRESSED(new byte[]{}),
    ZFILE(new byte[]{}),
    CHUNKED(new byte[]{'A', 'N', 'C', '1'}),
    PARENT_DATA(new byte[]{}),
    HEARTBEAT(new byte[]{'A', 'N', 'U', 'L'}),
    PROGRESS(new byte[]{}),
    ERROR(new byte[]{'A', 'N', 'E', '1'}),
    END_OF_CHUNKS(new byte[]{'A', 'E', 'N', 'D'});

    private final byte[] magicBytes;

    DataPackFormatType(byte[] magicBytes)
    {
        this.magicBytes = magicBytes;
    }

    public int getMagic()
    {
        return BigEndian.getInt(magicBytes, 0);
    }

    /**
     * Returns the internal array without copying; ChunkFormatType constants hold the same array.
     */
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public byte[] getMagicBytes()
    {
        return magicBytes;
    }
}
