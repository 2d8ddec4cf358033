/*
 * Does a merge-style lookup over a sorted, shared iterator of entries. Callers must query paths in
 * ascending order, comparing the parent path first and then the name, and the entries must be
 * sorted the same way. Each call consumes entries that sort before the query. It stops at the
 * first entry that sorts after the query and leaves that entry for later calls. A matched entry is
 * consumed, so asking for the same path again returns empty.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.treepath.TreePath;
import com.google.common.collect.PeekingIterator;

import java.util.Optional;

class BackupInputMountItemFinder<T extends BackupInputMountItemFinder.Entry> {
  private final PeekingIterator<T> backupEntries;
  private final CancellationToken cancellationToken;

  BackupInputMountItemFinder(
      final PeekingIterator<T> backupEntries,
      final CancellationToken cancellationToken) {
    this.backupEntries = backupEntries;
    this.cancellationToken = cancellationToken;
  }

  /**
   * Both the query path and every entry path must have a parent, otherwise an
   * `IllegalStateException` is thrown.
   */
  private TreePath getParentPath(final TreePath path) {
    return path.getParent().orElseThrow(IllegalStateException::new);
  }

  public Optional<T> find(TreePath path) {
    while (backupEntries.hasNext()) {
      cancellationToken.check();

      Entry entry = backupEntries.peek();
      int cmpResult = getParentPath(path).compareTo(getParentPath(entry.getPath()));

      // The entry's directory comes later, so nothing further on can match this query.
      if (cmpResult < 0) {
        break;
      } else if (cmpResult > 0) {
        backupEntries.next();
      } else {
        // Both paths are in the same directory, so compare names. For example, with entries /a/x
        // and /a/z, `find(/a/y)` consumes /a/x, stops at /a/z and returns empty.
        cmpResult = path.nameCompareTo(entry.getPath());
        if (cmpResult < 0) {
          break;
        } else if (cmpResult == 0) {
          return Optional.of(backupEntries.next());
        } else {
          backupEntries.next();
        }
      }
    }
    return Optional.empty();
  }

  public interface Entry {
    TreePath getPath();
  }
}
