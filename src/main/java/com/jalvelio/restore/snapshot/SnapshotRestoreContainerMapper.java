/*
 * Maps an item to its id in an older backup's index by scanning that index for the item's
 * thumbprint. It remembers the last match so that repeated requests for the same thumbprint cost
 * nothing. A failed read marks the mapper as no longer open.
 */
package com.jalvelio.restore.snapshot;

import com.jalvelio.common.Thumbprint;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.indexio.IndexSequentialReader;
import com.jalvelio.restore.RestoreItemDataMissingException;
import com.jalvelio.restore.RestoreItemDataReadException;

import java.io.IOException;
import java.io.InterruptedIOException;

class SnapshotRestoreContainerMapper implements SnapshotRestorePayload.Mapper {

  private final IndexSequentialReader reader;
  private LastResult last;
  private boolean open = true;

  SnapshotRestoreContainerMapper(IndexSequentialReader reader) {
    this.reader = reader;
  }

  @Override
  public boolean isOpen() {
    return open;
  }

  @Override
  public int map(int itemId, Thumbprint thumbprint)
      throws InterruptedIOException, RestoreItemDataReadException, RestoreItemDataMissingException {
    try {
      // Only the most recent match is cached. The itemId argument plays no part in the result.
      if (last != null && thumbprint.equals(last.getThumbprint())) {
        return last.getItemId();
      }
      IndexEntry entry;
      // The reader is only read forward here and never rewound. A thumbprint whose entry was
      // already passed, and that is not the cached one, runs to the end of the index and is
      // reported as missing.
      while ((entry = reader.readEntry()) != null) {
        if (entry instanceof IndexItemCommonEntry) {
          IndexItemCommonEntry item = (IndexItemCommonEntry) entry;
          if (item.getThumbprint().equals(thumbprint)) {
            last = new LastResult(item.getId(), thumbprint);
            return item.getId();
          }
        }
      }
      // Reached when the index ends without a matching item entry. Only IndexItemCommonEntry
      // entries are compared.
      throw new RestoreItemDataMissingException();
    } catch (InterruptedIOException ex) {
      throw ex;
    } catch (IOException ex) {
      open = false;
      throw new RestoreItemDataReadException(ex);
    }
  }

  @Override
  public void close()
      throws IOException {
    reader.close();
  }

  private static class LastResult {

    private final int itemId;
    private final Thumbprint thumbprint;

    LastResult(int itemId, Thumbprint thumbprint) {
      this.itemId = itemId;
      this.thumbprint = thumbprint;
    }

    int getItemId() {
      return itemId;
    }

    Thumbprint getThumbprint() {
      return thumbprint;
    }
  }
}
