/*
 * Wraps a DiskStream for item streams: reads into caller buffers, hands the stream to an injected
 * handler on failure, and skips bytes. close calls the stream's no-argument skip instead of
 * closing it.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.disk.DiskStream;

import java.io.Closeable;
import java.io.IOException;
import java.util.function.Consumer;

/**
 * Base class for item streams
 */
abstract class Win32ItemStream implements Closeable
{
    private final Consumer<DiskStream> failureHandler;
    protected final DiskStream stream;

    Win32ItemStream(Consumer<DiskStream> failureHandler, DiskStream stream)
    {
        this.failureHandler = failureHandler;
        this.stream = stream;
    }

    int read(byte[] buffer) throws IOException
    {
        return stream.read(buffer);
    }

    void streamFailed()
    {
        failureHandler.accept(stream);
    }

    @Override
    public void close() throws IOException
    {
        stream.skip();
    }

    int skip(int amount) throws IOException
    {
        // The skip is clamped to the bytes remaining. For example, 10 remaining with 100 requested
        // skips 10, so the int cast receives at most the requested amount.
        long skip = Math.min(stream.getRemaining(), amount);
        long skipped = stream.skip(skip);
        return (int) skipped;
    }

    boolean supportsSkipping()
    {
        return stream.isSeekable();
    }
}
