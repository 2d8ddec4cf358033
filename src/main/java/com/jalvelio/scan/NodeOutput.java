/*
 * Extends entry output with a node path, a create step and a final metadata write.
 */
package com.jalvelio.scan;

import java.io.IOException;

public interface NodeOutput extends EntryOutput {
  String getPath();

  void create(boolean ifMissing) throws IOException;

  void writeFinalMeta() throws IOException;
}
