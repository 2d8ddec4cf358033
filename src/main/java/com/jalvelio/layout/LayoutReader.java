/*
 * Parses a layout byte array in the fixed order of LayoutFormat: magic, version, account id,
 * backup date, backup set id, case flag, then three length-prefixed blocks. The JSON block becomes
 * a LayoutDetail through the object mapper, and a detail that lacks an operating system is
 * completed from the supplier before the Layout is built. A wrong magic or an out-of-range version
 * stops the read with InvalidLayoutException.
 */
package com.jalvelio.layout;

import com.jalvelio.common.GeneralDataFormatException;
import com.jalvelio.common.channel.ByteBufferDataInput;
import com.jalvelio.common.channel.DataInput;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.UUID;

/**
 * Reads a layout written by {@link LayoutWriter}. A stored detail without an operating system
 * gets the one of the supplier.
 */
public class LayoutReader {
    private final OsDetailSupplier osDetailSupplier;
    private final ObjectMapper objectMapper;
    private final byte[] data;

    public LayoutReader(OsDetailSupplier osDetailSupplier, ObjectMapper objectMapper, byte[] data) {
        this.osDetailSupplier = Preconditions.checkNotNull(osDetailSupplier, "osDetailSupplier");
        this.objectMapper = Preconditions.checkNotNull(objectMapper, "objectMapper");
        this.data = Preconditions.checkNotNull(data, "data");
    }

    public Layout read() throws IOException {
        try (DataInput input = new ByteBufferDataInput(data)) {
            long magic = input.readInt64();
            if (magic != LayoutFormat.MAGIC) {
                throw new InvalidLayoutException("unsupported layout magic: " + magic);
            }
            int version = input.readInt32();
            // Versions 1 to MAX_VERSION inclusive pass; e.g. 12 is read, while 0 and 13 throw.
            if (version < 1 || version > LayoutFormat.MAX_VERSION) {
                throw new InvalidLayoutException("unsupported layout version: " + version);
            }
            UUID accountId = input.readUuid();
            long backupDateInSeconds = input.readInt64();
            UUID backupSetId = input.readUuid();
            boolean caseSensitive = input.readBoolean();
            // The fields follow one another with no offsets, so the detail must be read before the
            // key and mount tables.
            LayoutDetail detail = objectMapper.readValue(input.readLargeByteArray(), LayoutDetail.class);
            if (detail.getOs() == null) {
                // withOs returns a new detail rather than changing the one read.
                detail = detail.withOs(osDetailSupplier.get());
            }
            byte[] keyTable = input.readLargeByteArray();
            byte[] mountTable = input.readLargeByteArray();
            return new Layout(version, accountId, backupDateInSeconds, backupSetId, caseSensitive, detail, keyTable, mountTable);
        }
    }

    /**
     * Thrown when the bytes are not a layout this reader knows.
     */
    public static class InvalidLayoutException extends GeneralDataFormatException {
        InvalidLayoutException(String message) {
            super(message);
        }
    }
}
