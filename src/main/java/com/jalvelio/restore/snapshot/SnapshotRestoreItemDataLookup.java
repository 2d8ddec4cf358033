/*
 * One link in the restore lookup chain, covering one backup. map() turns an item into this
 * backup's item id, and get() reads the item from this backup's container if its index lists it.
 * Otherwise get() hands the request on to the next, older link.
 */
package com.jalvelio.restore.snapshot;

import com.jalvelio.common.Closeables;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.restore.RestoreItemData;
import com.jalvelio.restore.RestoreItemDataLookup;
import com.jalvelio.restore.RestoreItemDataMissingException;
import com.jalvelio.restore.RestoreItemDataReadException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.Optional;

class SnapshotRestoreItemDataLookup implements RestoreItemDataLookup {

  private final SnapshotRestorePayload.Mapper mapper;
  private final SnapshotRestorePayload.Index index;
  private final SnapshotRestorePayload.Container container;
  private final RestoreItemDataLookup next;

  SnapshotRestoreItemDataLookup(
      SnapshotRestorePayload.Mapper mapper,
      SnapshotRestorePayload.Index index,
      SnapshotRestorePayload.Container container,
      RestoreItemDataLookup next
  ) {
    this.mapper = mapper;
    this.index = index;
    this.container = container;
    this.next = next;
  }

  @Override
  public boolean isOpen() {
    // The container is not checked, since its interface has no isOpen().
    return mapper.isOpen() && index.isOpen() && next.isOpen();
  }

  @Override
  public int map(int itemId, Thumbprint thumbprint)
      throws InterruptedIOException, RestoreItemDataReadException, RestoreItemDataMissingException {
    return mapper.map(itemId, thumbprint);
  }

  @Override
  public RestoreItemData get(int id, Thumbprint thumbprint, long totalSize, long offsetFromFirstItemInBytes)
      throws InterruptedIOException, RestoreItemDataReadException, RestoreItemDataMissingException {
    // If this backup's index has no entry for the id, the request is passed on. For example, if id
    // 7 is absent here, the next link maps the thumbprint to its own id (say 3) and looks that up
    // instead.
    Optional<SnapshotRestorePayload.EntryId> entry = index.get(id);
    if (entry.isPresent()) {
      return container.get(entry.get());
    }
    int nextId = next.map(id, thumbprint);
    return next.get(nextId, thumbprint,  totalSize,  offsetFromFirstItemInBytes);
  }

  @Override
  public void close()
      throws IOException {
    // Closing one link closes the rest of the chain through next.
    Closeables.close(Arrays.asList(mapper, index, container, next));
  }
}
