/*
 * Wraps a BackupReadContext so a caller can look at the next stream before taking it: peekStream
 * fetches one stream and holds it, and nextStream hands that held stream out before reading
 * further.
 */
package com.jalvelio.disk.win32;

import java.io.IOException;

class PeekableBackupReadContext implements BackupReadContext {
  private final BackupReadContext context;
  private BackupOperatorStream peek;

  public PeekableBackupReadContext(BackupReadContext context) {
    this.context = context;
  }

  BackupOperatorStream peekStream() throws IOException {
    if (peek == null) {
      peek = context.nextStream();
    }
    return peek;
  }

  @Override
  public BackupOperatorStream nextStream() throws IOException {
    if (peek != null) {
      BackupOperatorStream next = peek;
      peek = null;
      return next;
    }
    return context.nextStream();
  }

  @Override
  public void close() throws IOException {
    context.close();
  }
}
