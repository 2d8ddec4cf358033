/*
 * Looks up the container position of an item id in a mount's payload index. The index channel and
 * reader are opened lazily on first use and checked against the expected index id. The open flag
 * reports whether the last open or read succeeded.
 */
package com.jalvelio.restore.snapshot;

import com.jalvelio.backup.LocalBackupMountInput;
import com.jalvelio.common.Closeables;
import com.jalvelio.restore.RestoreItemDataReadException;
import com.jalvelio.snapshot.PayloadHeader;
import com.jalvelio.snapshot.PayloadIndexReader;
import com.jalvelio.snapshot.SeekableByteChannelSnapshotDataInput;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.SeekableByteChannel;
import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;

class SnapshotRestoreContainerIndex implements SnapshotRestorePayload.Index {

  private final LocalBackupMountInput mountInput;
  private final UUID indexId;
  private SeekableByteChannel channel = null;
  private PayloadIndexReader reader = null;
  private boolean open = true;

  SnapshotRestoreContainerIndex(LocalBackupMountInput mountInput, UUID indexId) {
    this.indexId = indexId;
    this.mountInput = mountInput;
  }

  /**
   * Returns the cached reader, or opens one. The open flag is false while opening and is set back
   * to true only after the header check passes. Any failure therefore leaves isOpen() false, and
   * the next call tries again.
   */
  private PayloadIndexReader reader()
      throws InterruptedIOException, RestoreItemDataReadException {
    if (reader == null) {
      try {
        open = false;
        // Closes a channel left over from an earlier failed attempt before opening a new one.
        Closeables.close(Arrays.asList(channel));
        channel = mountInput.openPayloadIndexChannel();
        SeekableByteChannelSnapshotDataInput input = new SeekableByteChannelSnapshotDataInput(channel);
        PayloadIndexReader indexReader = new PayloadIndexReader(input);
        PayloadHeader header = indexReader.header();
        // A mismatch throws an uncaught IllegalStateException. The reader stays null and open
        // stays false.
        Preconditions.checkState(indexId.equals(header.getIndexId()), "index and payload data mismatch");
        reader = indexReader;
        open = true;
      } catch (InterruptedIOException ex) {
        throw ex;
      } catch (IOException ex) {
        throw new RestoreItemDataReadException(ex);
      }
    }
    return reader;
  }

  @Override
  public boolean isOpen() {
    return open;
  }

  @Override
  public Optional<SnapshotRestorePayload.EntryId> get(int id)
      throws InterruptedIOException, RestoreItemDataReadException {
    try {
      return reader().readEntry(id).map(ref -> new SnapshotRestorePayload.EntryId(ref.getContainerId(), ref.getOffset()));
    } catch (InterruptedIOException ex) {
      throw ex;
    } catch (IOException ex) {
      // After a failed read the reader is kept but isOpen() reports false.
      open = false;
      throw new RestoreItemDataReadException(ex);
    }
  }

  @Override
  public void close()
      throws IOException {
    Closeables.close(Arrays.asList(reader, channel));
  }
}
