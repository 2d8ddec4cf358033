/*
 * Reads index data strictly forward from a SequentialInput, wrapping a plain stream or channel in
 * a buffered adapter. It cannot seek, so it tracks the offset itself: each read and skip adds its
 * byte count to a counter that position() reports.
 */
package com.jalvelio.indexio;

import com.jalvelio.common.StringResource;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SeekableByteChannel;

public class SequentialIndexDataInput
    extends AbstractIndexDataInput
{
  private final SequentialInput input;
  /**
   * Starts at zero, so offsets count from wherever the source stood when it was wrapped.
   */
  private long position;

  public SequentialIndexDataInput(ExtraDataKeyFilter extraDataKeyFilter, InputStream in, StringResource stringResource)
  {
    this(extraDataKeyFilter, new BufferedSequentialInputStream(in), stringResource);
  }

  public SequentialIndexDataInput(ExtraDataKeyFilter extraDataKeyFilter,
                                  SeekableByteChannel channel,
                                  StringResource stringResource)
  {
    this(extraDataKeyFilter, new BufferedSequentialInputChannel(channel), stringResource);
  }

  public SequentialIndexDataInput(ExtraDataKeyFilter extraDataKeyFilter,
                                  SequentialInput input,
                                  StringResource stringResource)
  {
    super(extraDataKeyFilter, stringResource);
    Preconditions.checkNotNull(input, "input");
    this.input = input;
  }

  @Override
  public byte readInt8() throws IOException
  {
    byte b = input.read();
    position += Byte.BYTES;
    return b;
  }

  public void readFully(byte[] b, int offset, int length) throws IOException
  {
    input.read(b, offset, length);
    // Grows by the requested length, since the source's read returns no count.
    position += length;
  }

  @Override
  public long position()
  {
    return position;
  }

  @Override
  public void skip(int numberOfBytes) throws IOException
  {
    // Skipping also advances the counter, so position() stays aligned with the bytes the caller
    // has passed over.
    input.skip(numberOfBytes);
    position += numberOfBytes;
  }

  @Override
  public void close() throws IOException
  {
    input.close();
  }
}
