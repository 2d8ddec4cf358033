package com.jalvelio.indexio;

import com.jalvelio.common.channel.BufferedSeekableByteChannelDataOutput;
import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Writes the lookup file in the layout read by PreviousIndexIdLookupDataInput: the 28-byte header
 * first, then int values appended in call order.
 */
public class PreviousIndexIdLookupDataOutput implements Closeable {
    private final BufferedSeekableByteChannelDataOutput dataOutput;
    private boolean headerWritten;

    public PreviousIndexIdLookupDataOutput(BufferedSeekableByteChannelDataOutput dataOutput) {
        this.dataOutput = dataOutput;
        this.headerWritten = false;
    }

    public void writeHeader(UUID indexUuid) throws IOException {
        // Magic 8 bytes, version 4, UUID 16.
        ByteBuffer buffer = ByteBuffer.allocate(8 + 4 + 8 + 8);
        buffer.putLong(4698742377216088586L);
        buffer.putInt(1);
        buffer.putLong(indexUuid.getMostSignificantBits());
        buffer.putLong(indexUuid.getLeastSignificantBits());
        // array() returns all 28 bytes, because the buffer was allocated at exactly the header
        // size.
        dataOutput.writeData(buffer.array());

        headerWritten = true;
    }

    public void writeInt(int value) throws IOException {
        // Rejects ints before the header so the file always begins with the header.
        Preconditions.checkState(headerWritten, "Map Index Id Header not written");
        dataOutput.writeInt32(value);
    }

    @Override
    public void close() throws IOException {
        dataOutput.close();
    }
}
