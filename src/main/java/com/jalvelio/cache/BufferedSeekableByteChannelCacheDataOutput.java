/*
 * Adapts the buffered channel writer to CacheDataOutput without adding behaviour; the one-argument
 * constructor uses a 65536-byte buffer, the other passes the caller's size.
 */
package com.jalvelio.cache;

import com.jalvelio.common.channel.BufferedSeekableByteChannelDataOutput;

import java.nio.channels.SeekableByteChannel;

public class BufferedSeekableByteChannelCacheDataOutput
    extends BufferedSeekableByteChannelDataOutput implements CacheDataOutput
{
    public BufferedSeekableByteChannelCacheDataOutput(SeekableByteChannel channel)
    {
        super(channel, 65536);
    }

    public BufferedSeekableByteChannelCacheDataOutput(SeekableByteChannel channel, int bufferSize)
    {
        super(channel, bufferSize);
    }
}
