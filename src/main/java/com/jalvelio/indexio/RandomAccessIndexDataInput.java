/*
 * Reads index data at any offset from a seekable channel through a single 64 KiB window. seek and
 * skip only move a logical position. Each read first checks whether the requested bytes lie inside
 * the window; if not, it reloads the window from the channel at that position, then copies from
 * the matching offset.
 */
package com.jalvelio.indexio;

import com.jalvelio.common.StringResource;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

/**
 * Uses seekable byte channel with buffering optimization
 * 
 * 
 */
public class RandomAccessIndexDataInput
    extends AbstractIndexDataInput
    implements SeekableIndexDataInput
{
  private static final int BUFFER_SIZE = 1024 * 64;
  /**
   * Marks that nothing has been loaded yet, which forces the first read to fill the window.
   */
  private static final int UNKNOWN_POSITION = -1;

  private final SeekableByteChannel channel;
  private final ByteBuffer buffer;
  private long bufferPosition = UNKNOWN_POSITION;
  private long position;

  public RandomAccessIndexDataInput(SeekableByteChannel channel, StringResource stringResource)
  {
    super(ExtraDataKeyFilter.DEFAULT, stringResource);
    Preconditions.checkNotNull(channel, "channel");
    this.channel = channel;
    this.buffer = ByteBuffer.allocate(BUFFER_SIZE);
  }

  /**
   * Reloads the window so that it starts exactly at the logical position: moves the channel there,
   * reads into the cleared buffer, and flips it so reads begin at its start.
   */
  private void shiftBuffer()
      throws IOException
  {
    channel.position(position);
    buffer.clear();
    this.channel.read(buffer);
    buffer.flip();
    bufferPosition = position;
  }

  /**
   * Example: with the window at 0, reading 4 bytes at position 65534 gives 65538, which is more
   * than 65536, so the window reloads starting at 65534.
   */
  private void ensureBuffered(short length)
      throws IOException
  {
    // only if the buffer does not contain our expected byte range
    if (bufferPosition == UNKNOWN_POSITION
        || (position < bufferPosition || position + length > bufferPosition + BUFFER_SIZE))
    {
      shiftBuffer();
    }
  }

  @Override
  public byte readInt8()
      throws IOException
  {
    ensureBuffered((short) Byte.BYTES);
    // After ensureBuffered this offset is below 65536, so the int cast loses nothing.
    buffer.position((int) (position - bufferPosition));
    byte result = buffer.get();
    position += Byte.BYTES;
    return result;
  }

  public void readFully(byte[] bytes, int offset, int n)
      throws IOException
  {
    // Served in chunks of at most 32767 bytes, so each chunk fits the short cast and the window.
    while (n > 0)
    {
      int chunk = Math.min(n, Short.MAX_VALUE);
      ensureBuffered((short) chunk);
      buffer.position((int) (position - bufferPosition));
      buffer.get(bytes, offset, chunk);
      position += chunk;
      offset += chunk;
      n -= chunk;
    }
  }

  @Override
  public long length() throws IOException
  {
    return channel.size();
  }

  @Override
  public long position()
  {
    return position;
  }

  @Override
  public void seek(long position)
  {
    this.position = position;
  }

  @Override
  public void skip(int numberOfBytes)
  {
    seek(position() + numberOfBytes);
  }

  @Override
  public void close()
      throws IOException
  {
    channel.close();
  }
}
