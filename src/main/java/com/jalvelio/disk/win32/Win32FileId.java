/*
 * File identifier held as one long, built from the internal-information id, a raw long or a byte
 * array, and printed in hex.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.format.HexFormat;
import com.jalvelio.disk.LongFileId;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class Win32FileId extends LongFileId {

    Win32FileId(FileInternalInformation internalInformation) {

        this(internalInformation.getFileId());
    }

    Win32FileId(long id) {
        super(id);
    }

    /**
     * Reads the first 8 bytes as little-endian, so {1,0,0,0,0,0,0,0} gives 1; shorter arrays throw
     * BufferUnderflowException.
     */
    Win32FileId(byte[] id) {

        super(ByteBuffer.wrap(id).order(ByteOrder.LITTLE_ENDIAN).getLong());
    }

    @Override
    public String toString() {

        return "Win32FileId{" +
                "id=" + HexFormat.toHexString(getId()) +
                '}';
    }
}
