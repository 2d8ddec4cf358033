/*
 * Fetches restore item data from a referenced payload container. It reads the entry at the
 * container id and offset given by an EntryId through the supplied reader.
 */
package com.jalvelio.restore.snapshot;

import com.jalvelio.payload.PayloadEntryReader;
import com.jalvelio.restore.RestoreItemData;
import com.jalvelio.restore.RestoreItemDataReadException;
import com.jalvelio.snapshot.SnapshotReferencedPayloadReaderSupplier;

import java.io.IOException;
import java.io.InterruptedIOException;

class SnapshotRestoreContainer implements SnapshotRestorePayload.Container {

  private final SnapshotReferencedPayloadReaderSupplier supplier;

  SnapshotRestoreContainer(SnapshotReferencedPayloadReaderSupplier supplier) {
    this.supplier = supplier;
  }

  @Override
  public RestoreItemData get(SnapshotRestorePayload.EntryId id)
      throws InterruptedIOException, RestoreItemDataReadException {
    try {
      // Asks the supplier for its reader on every call.
      PayloadEntryReader entryReader = supplier.get().readEntry(id.getContainerId(), id.getOffset());
      return new SnapshotRestoreItemData(entryReader);
    } catch (InterruptedIOException ex) {
      throw ex;
    } catch (IOException ex) {
      throw new RestoreItemDataReadException(ex);
    }

  }

  @Override
  public void close()
      throws IOException {
    supplier.close();
  }
}
