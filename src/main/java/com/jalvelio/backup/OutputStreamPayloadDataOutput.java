/*
 * Adapts an OutputStream to the snapshot data output by counting the bytes written, because the
 * stream cannot report a position itself.
 */
package com.jalvelio.backup;

import com.jalvelio.common.channel.AbstractDataOutput;
import com.jalvelio.snapshot.SnapshotDataOutput;

import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamPayloadDataOutput extends AbstractDataOutput implements SnapshotDataOutput {
  private final OutputStream outputStream;
  /**
   * Starts at 0 and counts only bytes written through this object. Example: writeInt8 followed by
   * writeData of length 10 gives position 11.
   */
  private long position;

  public OutputStreamPayloadDataOutput(OutputStream outputStream) {
    this.outputStream = outputStream;
  }

  @Override
  public long position() {
    return position;
  }

  @Override
  public boolean isTruncateSupported() {
    // Callers must check this before truncating, because truncate always throws.
    return false;
  }

  @Override
  public void truncate(long offset) throws IOException {
    throw new UnsupportedOperationException("truncate not supported");
  }

  @Override
  public void writeInt8(byte b) throws IOException {
    outputStream.write(b);
    ++position;
  }

  @Override
  public void writeData(byte[] buffer, int offset, int length) throws IOException {
    outputStream.write(buffer, offset, length);
    position+=length;
  }

  @Override
  public void flush() throws IOException {
    outputStream.flush();
  }

  @Override
  public void close() throws IOException {
    outputStream.close();
  }
}
