/*
 * Forward-only byte source offering single bytes, byte ranges into an array, and skipping ahead.
 */
package com.jalvelio.indexio;

import java.io.Closeable;
import java.io.IOException;

public interface SequentialInput
    extends Closeable
{
  byte read() throws IOException;

  void read(byte[] b, int offset, int length) throws IOException;

  void skip(int n) throws IOException;
}
