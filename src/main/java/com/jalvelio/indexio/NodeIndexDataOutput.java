/*
 * Closable sink that writes a byte buffer at an absolute file position.
 */
package com.jalvelio.indexio;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

public interface NodeIndexDataOutput extends Closeable {

  void writeBlock(long position, ByteBuffer data) throws IOException;

}
