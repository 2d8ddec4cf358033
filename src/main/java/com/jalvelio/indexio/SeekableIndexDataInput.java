/*
 * Index data input that can also report its total length and seek to an absolute position.
 */
package com.jalvelio.indexio;

import java.io.IOException;

public interface SeekableIndexDataInput
    extends IndexDataInput
{
  long length() throws IOException;

  void seek(long position);
}
