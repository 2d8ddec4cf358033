/*
 * Wraps a seekable channel and adds each positive read count to the restore's transfer size. Every
 * other call goes straight to the wrapped channel. Nothing here guards against seeking back, so
 * bytes read again after moving the position backwards are counted again.
 */
package com.jalvelio.restore.snapshot;

import com.jalvelio.restore.RestoreExecutionAccumulator;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

/**
 * Counts the bytes read from the wrapped channel as transferred bytes of the restore; every other
 * call is passed through.
 */
class SeeekableByteChannelTracker implements SeekableByteChannel {
    private final SeekableByteChannel channel;
    private final RestoreExecutionAccumulator restoreExecutionAccumulator;

    SeeekableByteChannelTracker(SeekableByteChannel channel, RestoreExecutionAccumulator restoreExecutionAccumulator) {
        this.channel = Preconditions.checkNotNull(channel, "channel");
        this.restoreExecutionAccumulator = Preconditions.checkNotNull(restoreExecutionAccumulator, "restoreExecutionAccumulator");
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        // The wrapped read returns -1 at end of stream and 0 when nothing was transferred, for
        // example when dst has no room left. Only positive counts are added: a read of 4096 bytes
        // adds 4096, and -1 adds nothing.
        int read = channel.read(dst);
        if (read > 0) {
            restoreExecutionAccumulator.addTransferSize(read);
        }
        return read;
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        // Writes are passed through without being counted.
        return channel.write(src);
    }

    @Override
    public long position() throws IOException {
        return channel.position();
    }

    @Override
    public SeekableByteChannel position(long newPosition) throws IOException {
        channel.position(newPosition);
        // Returns the wrapper, not the inner channel, so a chained call such as
        // position(p).read(buf) still goes through the counting read.
        return this;
    }

    @Override
    public long size() throws IOException {
        return channel.size();
    }

    @Override
    public SeekableByteChannel truncate(long size) throws IOException {
        channel.truncate(size);
        // Returns the wrapper for the same reason as position(long).
        return this;
    }

    @Override
    public boolean isOpen() {
        return channel.isOpen();
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
