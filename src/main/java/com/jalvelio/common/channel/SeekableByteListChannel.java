/*
 * Presents several seekable channels as one. Writes, truncates and repositioning go to every
 * channel in the list, while reads, position, size and open state come only from the first
 * channel. After each read, the other channels are moved to the first one's new position. This
 * keeps every channel at the same offset as long as each write puts the same number of bytes
 * everywhere.
 */
package com.jalvelio.common.channel;

import com.jalvelio.common.Closeables;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.util.List;

public class SeekableByteListChannel implements SeekableByteChannel {
    private final List<SeekableByteChannel> channels;

    public SeekableByteListChannel(List<SeekableByteChannel> channels) {
        // An empty list fails here with IllegalStateException, so get(0) in the other methods has
        // a channel to use.
        Preconditions.checkState(channels.size() > 0, "List channel should have at least 1 channel to delegate to");
        this.channels = channels;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        SeekableByteChannel seekableByteChannel = channels.get(0);
        int len = seekableByteChannel.read(dst);
        long pos = seekableByteChannel.position();
        // ensure all channels are in a consistent state
        if (channels.size() > 1) {
            for (int i = 1; i < channels.size(); i++) {
                channels.get(i).position(pos);
            }
        }

        return len;
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        // Writing must start at position zero because flip, used to rewind between channels,
        // resets the position to zero. For a 30-byte buffer, each full write leaves position 30,
        // flip sets limit 30 and position 0, and the next channel gets the same 30 bytes.
        Preconditions.checkState(src.position() == 0, "src position must be zero");
        int len = src.remaining();
        for (SeekableByteChannel channel : channels) {
            int l = channel.write(src);
            src.flip();
            Preconditions.checkState(l == len, "same number of bytes must be written to all destinations");
        }
        src.position(src.limit());
        return len;
    }

    @Override
    public long position() throws IOException {
        return channels.get(0).position();
    }

    @Override
    public SeekableByteChannel position(long newPosition) throws IOException {
        for (SeekableByteChannel channel : channels) {
            channel.position(newPosition);
        }
        return this;
    }

    @Override
    public long size() throws IOException {
        return channels.get(0).size();
    }

    @Override
    public SeekableByteChannel truncate(long size) throws IOException {
        for (SeekableByteChannel channel : channels) {
            channel.truncate(size);
        }
        return this;
    }

    @Override
    public boolean isOpen() {
        return channels.get(0).isOpen();
    }

    @Override
    public void close() throws IOException {
        Closeables.close(channels);
    }
}
