package com.jalvelio.indexio;

import com.jalvelio.common.GeneralDataFormatException;
import com.jalvelio.common.channel.BufferedSeekableByteChannelDataInput;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;

/**
 * Reads a lookup file whose header is a magic long, a version int and an index UUID, followed by
 * int values read one at a time through a buffered seekable channel.
 */
public class PreviousIndexIdLookupDataInput implements Closeable  {

    private final BufferedSeekableByteChannelDataInput channel;

    public PreviousIndexIdLookupDataInput(BufferedSeekableByteChannelDataInput channel) {
        this.channel = channel;
    }

    void seek(long position) throws IOException {
        channel.position(position);
    }

    long position() {
        return channel.position();
    }

    /**
     * Always seeks to 0 first, so it can be called after other reads; a wrong magic or any version
     * other than 1 throws a format exception before the UUID is read.
     */
    PreviousIndexIdLookupHeader readHeader() throws IOException {
        seek(0L);

        long magic = channel.readInt64();
        if (magic != 4698742377216088586L) {
            throw new InvalidMapIndexIdMagicException("unsupported map index id magic: " + magic);
        }

        int version = channel.readInt32();
        if (version != 1) {
            throw new InvalidMapIndexIdVersionException("unsupported map index id version: " + version);
        }

        UUID indexId = channel.readUuid();
        return new PreviousIndexIdLookupHeader(indexId);
    }

    /**
     * Reads the next int32 at the current position; callers position it with seek.
     */
    int readInt() throws IOException {
        return channel.readInt32();
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }

    private static class InvalidMapIndexIdMagicException extends GeneralDataFormatException {
        InvalidMapIndexIdMagicException(String message) {
            super(message);
        }
    }

    private static class InvalidMapIndexIdVersionException extends GeneralDataFormatException {
        InvalidMapIndexIdVersionException(String message) {
            super(message);
        }
    }

}
