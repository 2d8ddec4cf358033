package com.jalvelio.datapack;

import com.jalvelio.common.BigEndian;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public enum DataPackFormatType
{
    NOT_COMPRESSED(new byte[]{}),
    ZFILE(new byte[]{}),
    CHUNKED(new byte[]{}),
    PARENT_DATA(new byte[]{}),
    HEARTBEAT(new byte[]{}),
    PROGRESS(new byte[]{}),
    ERROR(new byte[]{}),
    END_OF_CHUNKS(new byte[]{});

    private final byte[] magicBytes;

    DataPackFormatType(byte[] magicBytes)
    {
        this.magicBytes = magicBytes;
    }

    public int getMagic()
    {
        return BigEndian.getInt(magicBytes, 0);
    }

    @SuppressFBWarnings("EI_EXPOSE_REP")
    public byte[] getMagicBytes()
    {
        return magicBytes;
    }
}
