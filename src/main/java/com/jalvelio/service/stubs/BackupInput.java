/*
 * Describes the input that a backup or archive supplies: a closeable list of mounts, where each
 * mount has a tree path, a peekable iterator of entries, and two finders. `FinderForStubbing` maps
 * a path and modification time to a thumbprint. `FinderForRehydration` answers whether an item
 * with a given path, modification time and thumbprint is present. `EMPTY`, `Factory.EMPTY` and
 * `Mount.empty` supply no-op instances with no mounts or entries. Rehydration finders combine
 * through `and`, where `EMPTY` absorbs and `ALL_FOUND` is neutral.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.BackupServer;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.shared.progress.Progress;
import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;

import java.util.Collections;
import java.util.List;

/** Backup or archive input. */
interface BackupInput extends AutoCloseable {
  /**
   * Has no mounts and its `close` does nothing, so the one shared constant can be returned and
   * closed any number of times.
   */
  BackupInput EMPTY =
      new BackupInput() {
        @Override
        public List<BackupInput.Mount> getMounts() {
          return Collections.emptyList();
        }

        @Override
        public void close() {}
      };

  List<Mount> getMounts();

  @Override
  void close();

  interface BackupServerResolver {
    BackupServer resolveBackupServer(final StorageServer server);
  }

  /** Creates backup inputs. */
  interface Factory {
    /**
     * Ignores the credentials, server and progress, and always yields the shared empty input.
     */
    Factory EMPTY = (credentials, server, progress) -> BackupInput.EMPTY;
    BackupInput create(
        AccountCredentials credentials, StorageServer server, Progress progress);
  }

  /** Backup or archive mounts. */
  interface Mount extends AutoCloseable, StubMount.BackupInputMountForStubbing, StubMount.BackupInputMountForRehydration {
    /**
     * Extends the item finder's entry type, so a mount's entries can be searched by path with
     * `BackupInputMountItemFinder`.
     */
    interface Entry extends BackupInputMountItemFinder.Entry {
      @Override
      TreePath getPath();

      Thumbprint getThumbprint();
      long getLastModified();
    }

    static Mount empty(
        final TreePath mountPath,
        final FinderForStubbing finderForStubbing,
        final FinderForRehydration finderForRehydration) {
      return new Mount() {
        @Override
        public TreePath getPath() {
          return mountPath;
        }

        @Override
        public PeekingIterator<BackupInput.Mount.Entry> getEntries() {
          // Builds a fresh empty iterator on every call.
          return Iterators.peekingIterator(Collections.emptyIterator());
        }

        @Override
        public FinderForRehydration getFinderForRehydration() {
          return finderForRehydration;
        }

        @Override
        public FinderForStubbing getFinderForStubbing() {
          return finderForStubbing;
        }

        @Override
        public void close() {}
      };
    }

    /** Gets mount path. */
    TreePath getPath();

    /** Gets mount backup entries. */
    PeekingIterator<Entry> getEntries();

    @Override
    void close();

    @Override
    FinderForRehydration getFinderForRehydration();

    @Override
    FinderForStubbing getFinderForStubbing();

    interface FinderForRehydration {
      /**
       * Never finds anything. `and` keeps it unchanged because false combined with any other
       * result is still false.
       */
      FinderForRehydration EMPTY =
          new FinderForRehydration() {
            @Override
            public boolean find(TreePath treePath, long lastModified, Thumbprint thumbprint) {
              return false;
            }

            @Override
            public FinderForRehydration and(FinderForRehydration other) {
              return this;
            }
          };

      /**
       * Finds everything. `and` returns the other finder because true combined with x is just x.
       */
      FinderForRehydration ALL_FOUND =
          new FinderForRehydration() {
            @Override
            public boolean find(TreePath treePath, long lastModified, Thumbprint thumbprint) {
              return true;
            }

            @Override
            public FinderForRehydration and(FinderForRehydration other) {
              return other;
            }
          };

      boolean find(TreePath treePath, long lastModified, Thumbprint thumbprint);

      /**
       * Returns a finder that reports found only when both report found. `this` is checked first,
       * and `other` is consulted only if `this` succeeds. The shortcuts mean that
       * `a.and(ALL_FOUND)` returns `a` and `a.and(EMPTY)` returns `EMPTY`, so no wrapper is built
       * for them.
       */
      default FinderForRehydration and(FinderForRehydration other) {
        if (other == ALL_FOUND) return this;
        if (other == EMPTY) return other;

        final FinderForRehydration self = this;
        return (treePath, lastModified, thumbprint) ->
            self.find(treePath, lastModified, thumbprint) && other.find(treePath, lastModified, thumbprint);
      }
    }

    interface FinderForStubbing {
      /**
       * Reports `Thumbprint.NONE` for every path and modification time.
       */
      FinderForStubbing EMPTY = (treePath, lastModified) -> Thumbprint.NONE;

      Thumbprint find(TreePath treePath, long lastModified);
    }
  }
}
