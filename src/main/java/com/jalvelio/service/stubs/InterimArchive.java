/*
 * Describes an archive input that is assembled locally and then uploaded to become an
 * `ArchiveInput`. Each of its mounts adds a `FinalMountOutput`, which receives index entries as
 * items, links and nodes, node listing start and end markers, node end markers, and item removals.
 * `Mount.empty` and `FinalMountOutput.empty` give no-op versions for a mount with nothing to
 * write.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.index.IndexEntryIterator;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.shared.progress.Progress;

import java.util.List;

/** Interim archive input, uploaded to become an archive input. */
interface InterimArchive extends ArchiveInput, AutoCloseable {
  /** Gets interim archive mounts. */
  @Override
  List<? extends Mount> getMounts();

  /** Uploads interim archive. */
  ArchiveInput upload();

  /** Creates interim archives. */
  interface Factory {
    /**
     * Same inputs as the backup input factory, but the result is an interim archive that can still
     * be uploaded.
     */
    InterimArchive create(AccountCredentials credentials, StorageServer server, Progress progress);
  }

  /** Interim archive mount. */
  interface Mount extends ArchiveInput.Mount, AutoCloseable {
    /**
     * Builds a mount with no index entries, an empty query of missing ranges and a final output
     * that discards everything. Its `close` does nothing.
     */
    static Mount empty(final TreePath mountPath) {
      return new Mount() {
        @Override
        public TreePath getPath() {
          return mountPath;
        }

        @Override
        public IndexEntryIterator getEntries() {
          return IndexEntryIterator.EMPTY;
        }

        @Override
        public RangeList.Query getMissing() {
          // A new empty `RangeList` is made on each call, so every sequential query starts with
          // nothing missing.
          return new RangeList().newSequentialQuery();
        }

        @Override
        public FinalMountOutput getFinalMountOutput() {
          return FinalMountOutput.empty();
        }

        @Override
        public void close() {}
      };
    }

    /** Gets final output for mount. */
    FinalMountOutput getFinalMountOutput();
  }

  /** Final output of an interim archive mount. */
  interface FinalMountOutput {
    /**
     * Every write and remove call is accepted and ignored, so a mount with nothing to produce can
     * still be driven through the same output calls.
     */
    static FinalMountOutput empty() {
      return new FinalMountOutput() {
        @Override
        public void removeItem(IndexItemCommonEntry entry) {}

        @Override
        public void writeItem(IndexItemCommonEntry entry) {}

        @Override
        public void writeLink(IndexLinkCommonEntry entry) {}

        @Override
        public void writeNode(IndexNodeCommonEntry entry) {}

        @Override
        public void writeNodeListingStart(IndexNodeListingStartMarkerEntry entry) {}

        @Override
        public void writeNodeListingEnd(IndexNodeListingEndMarkerEntry entry) {}

        @Override
        public void writeNodeEnd(IndexNodeEndMarkerEntry entry) {}
      };
    }

    void removeItem(IndexItemCommonEntry entry);

    void writeItem(IndexItemCommonEntry entry);

    void writeLink(IndexLinkCommonEntry entry);

    void writeNode(IndexNodeCommonEntry entry);

    void writeNodeListingStart(IndexNodeListingStartMarkerEntry entry);

    void writeNodeListingEnd(IndexNodeListingEndMarkerEntry entry);

    void writeNodeEnd(IndexNodeEndMarkerEntry entry);
  }
}
