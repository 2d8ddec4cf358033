/*
 * Snapshot output over a seekable channel, built on the buffered channel output with 65536 passed
 * to its constructor, and reporting truncation as supported.
 */
package com.jalvelio.snapshot;

import com.jalvelio.common.channel.BufferedSeekableByteChannelDataOutput;

import java.nio.channels.SeekableByteChannel;

public class SeekableByteChannelSnapshotDataOutput extends BufferedSeekableByteChannelDataOutput implements SnapshotDataOutput {
    public SeekableByteChannelSnapshotDataOutput(SeekableByteChannel channel) {
        super(channel, 65536);
    }

    @Override
    public boolean isTruncateSupported() {
        return true;
    }
}
