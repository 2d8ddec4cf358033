/*
 * Reads the fields of a stored Windows reparse buffer: its tag, its GUID and its payload, which
 * becomes a ReparseInfo. All reads are little-endian over a private copy of the given bytes.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.Memory;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Optional;

class ReparseData {
    static final int REPARSE_GUID_DATA_BUFFER_HEADER_SIZE = 24;
    /**
     * The buffer's position is shared: getReparseGuid and getReparseInfo both move it, so one
     * instance must not be read from two threads at once.
     */
    private final ByteBuffer data;

    ReparseData(byte[] data) {
        this.data = ByteBuffer.wrap(Arrays.copyOf(data, data.length));
        this.data.order(ByteOrder.LITTLE_ENDIAN);
    }

    ReparseTag getReparseTag() {
        int reparseTagData = data.getInt(0); // REPARSE_GUID_DATA_BUFFER.ReparseTag
        return new ReparseTag(reparseTagData);
    }

    GUID getReparseGuid() {
        data.position(0x08);
        byte[] bytes = new byte[0x10];
        data.get(bytes);
        return new GUID(bytes);
    }

    ReparseInfo getReparseInfo() {
        ReparseTag reparseTag = getReparseTag();
        int reparseDataLength = data.getShort(0x04); // REPARSE_GUID_DATA_BUFFER.ReparseDataLength
        byte[] infoData = Memory.newByteArray(reparseDataLength);

        // Microsoft tags carry no GUID, so their payload starts right after the 8-byte header;
        // other tags start after the 24-byte header that includes the 16-byte GUID.
        if (reparseTag.isMicrosoft()) {
            data.position(0x08);
        } else {
            data.position(REPARSE_GUID_DATA_BUFFER_HEADER_SIZE);
        }
        data.get(infoData);
        return new ReparseInfo(reparseTag, infoData);
    }

    static Optional<ExtraData> from(ExtraMap map) {
        ExtraData reparseData = map.get("WIN32_REPARSE_POINT");
        if (reparseData != null) {
            return Optional.of(reparseData);
        }
        return Optional.empty();
    }

}
