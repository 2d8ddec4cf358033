/*
 * SeekableByteChannel with no content: read, write, both position methods, size and truncate all
 * throw ChannelEmptyException, isOpen always reports false, and close does nothing, so it can be
 * closed any number of times. Wrapped in a buffered reader or writer, it makes the first channel
 * access fail with that exception.
 */
package com.jalvelio.common.channel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

public class ExceptionThrowingSeekableByteChannel implements SeekableByteChannel
{
    @Override
    public int read(ByteBuffer dst) throws IOException
    {
        throw new ChannelEmptyException();
    }

    @Override
    public int write(ByteBuffer src) throws IOException
    {
        throw new ChannelEmptyException();
    }

    @Override
    public long position() throws IOException
    {
        throw new ChannelEmptyException();
    }

    @Override
    public SeekableByteChannel position(long newPosition) throws IOException
    {
        throw new ChannelEmptyException();
    }

    @Override
    public long size() throws IOException
    {
        throw new ChannelEmptyException();
    }

    @Override
    public SeekableByteChannel truncate(long size) throws IOException
    {
        throw new ChannelEmptyException();
    }

    @Override
    public boolean isOpen()
    {
        return false;
    }

    @Override
    public void close() throws IOException
    {

    }

}
