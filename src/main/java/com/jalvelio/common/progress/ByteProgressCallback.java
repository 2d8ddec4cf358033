/*
 * Callback for processed byte counts; EMPTY ignores every report.
 */
package com.jalvelio.common.progress;

public interface ByteProgressCallback {

  ByteProgressCallback EMPTY = (bytesProcessed) -> {};

  void progressByBytes(long byteCount);
}
