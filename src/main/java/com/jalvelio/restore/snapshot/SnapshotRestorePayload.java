/*
 * Declares the three parts of one backup's restore source. A Mapper translates item ids, an Index
 * finds where an item's data sits, and a Container reads the data at that place. EntryId carries
 * the location between Index and Container.
 */
package com.jalvelio.restore.snapshot;

import com.jalvelio.common.Thumbprint;
import com.jalvelio.restore.RestoreItemData;
import com.jalvelio.restore.RestoreItemDataMissingException;
import com.jalvelio.restore.RestoreItemDataReadException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Optional;

interface SnapshotRestorePayload {

  interface Mapper extends Closeable {

    /**
     * Returns the item id unchanged, is always open and has nothing to close. It is used for the
     * target backup, whose ids need no translation.
     */
    Mapper IDENTITY = new Mapper() {

      @Override
      public boolean isOpen() {
        return true;
      }

      @Override
      public int map(int itemId, Thumbprint thumbprint) throws InterruptedIOException, RestoreItemDataReadException {
        return itemId;
      }

      @Override
      public void close() throws IOException {
      }
    };

    boolean isOpen();

    int map(int itemId, Thumbprint thumbprint)
        throws InterruptedIOException, RestoreItemDataReadException, RestoreItemDataMissingException;
  }

  interface Index extends Closeable {

    boolean isOpen();

    Optional<EntryId> get(int id) throws InterruptedIOException, RestoreItemDataReadException;
  }

  interface Container extends Closeable {

    RestoreItemData get(EntryId id) throws InterruptedIOException, RestoreItemDataReadException;
  }

  /**
   * The location of one payload entry: the container that holds it and the offset within that
   * container.
   */
  class EntryId {

    private final short containerId;
    private final long offset;

    EntryId(short containerId, long offset) {
      this.containerId = containerId;
      this.offset = offset;
    }

    short getContainerId() {
      return containerId;
    }

    long getOffset() {
      return offset;
    }
  }
}
