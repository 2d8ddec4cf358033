/*
 * Serialises a Layout field by field in the order of LayoutFormat, so that LayoutReader can read
 * it back. The detail is first turned into JSON bytes with the object mapper; the key and mount
 * tables are written as they are. write sends a layout to the output given at construction, while
 * toByteArray sizes an array exactly and fills it through the same private write.
 */
package com.jalvelio.layout;

import com.jalvelio.common.channel.ByteBufferDataOutput;
import com.jalvelio.common.channel.DataOutput;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;

/**
 * Writes a layout in the form described by {@link LayoutFormat}. Closing the writer closes the
 * output.
 */
public class LayoutWriter implements Closeable {
    private final ObjectMapper objectMapper;
    private final DataOutput output;

    public LayoutWriter(ObjectMapper objectMapper, DataOutput output) {
        this.objectMapper = Preconditions.checkNotNull(objectMapper, "objectMapper");
        this.output = Preconditions.checkNotNull(output, "output");
    }

    /**
     * The layout as the bytes this writer would produce, e.g. to send it to the server.
     */
    public static byte[] toByteArray(ObjectMapper objectMapper, Layout layout) throws IOException {
        // The detail is serialised before allocating, because its length is part of the array
        // size.
        byte[] detail = objectMapper.writeValueAsBytes(layout.getDetail());
        byte[] keyTable = layout.getKeyTable();
        byte[] mountTable = layout.getMountTable();
        // FIXED_SIZE is 65 and already counts the three length prefixes; e.g. a 40-byte detail, a
        // 100-byte key table and an empty mount table give 65 + 140 = 205 bytes.
        byte[] array = new byte[LayoutFormat.FIXED_SIZE + detail.length + keyTable.length + mountTable.length];
        try (DataOutput dataOutput = new ByteBufferDataOutput(array)) {
            write(dataOutput, layout, detail, keyTable, mountTable);
        }
        return array;
    }

    public void write(Layout layout) throws IOException {
        Preconditions.checkNotNull(layout, "layout");
        write(output, layout, objectMapper.writeValueAsBytes(layout.getDetail()), layout.getKeyTable(), layout.getMountTable());
    }

    /**
     * This order must match LayoutReader.read step for step; changing one side alone makes stored
     * layouts unreadable.
     */
    private static void write(DataOutput dataOutput, Layout layout, byte[] detail, byte[] keyTable, byte[] mountTable) throws IOException {
        dataOutput.writeInt64(LayoutFormat.MAGIC);
        dataOutput.writeInt32(layout.getVersion());
        dataOutput.writeUuid(layout.getAccountId());
        dataOutput.writeInt64(layout.getBackupDateInSeconds());
        dataOutput.writeUuid(layout.getBackupSetId());
        dataOutput.writeBoolean(layout.isCaseSensitive());
        dataOutput.writeLargeByteArray(detail);
        dataOutput.writeLargeByteArray(keyTable);
        dataOutput.writeLargeByteArray(mountTable);
    }

    @Override
    public void close() throws IOException {
        // Only the constructor's output is closed; toByteArray closes its own.
        output.close();
    }
}
