/*
 * Wraps another ChangeEventVisitor and checks, for each change event, whether the entry it
 * concerns lies in the offline part of the tree, as judged by an InclusionModel. Scan-side entries
 * are tested by one boolean visitor, and the index entries of removed events by another. Both
 * visitors ask an OfflineOracle, which reads a Yes from the model as offline. An event on an
 * offline entry is either dropped with a trace log or replaced by an offline error event built
 * from its index entry. Every other event passes to the wrapped visitor unchanged.
 */
package com.jalvelio.backup;

import com.jalvelio.change.AddedChangeEvent;
import com.jalvelio.change.ChangeEvent;
import com.jalvelio.change.ChangeEventVisitor;
import com.jalvelio.change.DeletedChangeEvent;
import com.jalvelio.change.ErrorChangeEvent;
import com.jalvelio.change.ItemDataChangeEvent;
import com.jalvelio.change.ItemMetaChangeEvent;
import com.jalvelio.change.ItemMissingChangeEvent;
import com.jalvelio.change.LinkMetaChangeEvent;
import com.jalvelio.change.NoChangeEvent;
import com.jalvelio.change.RemovedChangeEvent;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.index.BooleanIndexEntryVisitor;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.scan.BooleanScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;
import com.jalvelio.selection.InclusionModel;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionNode;
import com.google.common.base.Preconditions;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupOfflineChangeEventInterceptor implements ChangeEventVisitor {
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupOfflineChangeEventInterceptor.class);

    private final BackupOfflineChangeEventFactory offlineChangeEventFactory;
    private final BooleanScanEntryVisitor scanFilter;
    private final BooleanIndexEntryVisitor indexFilter;
    private final ChangeEventVisitor visitor;

    public BackupOfflineChangeEventInterceptor(InclusionModel inclusionModel, BackupOfflineChangeEventFactory offlineChangeEventFactory, ChangeEventVisitor visitor) {
        this.offlineChangeEventFactory = offlineChangeEventFactory;
        // The two oracles differ only in how a Maybe result for a node is read: scan entries treat
        // it as online, while the index entries of removed events treat it as offline.
        scanFilter = new BackupOfflineScanEntryVisitor(new OfflineOracle(inclusionModel, false));
        indexFilter = new BackupOfflineIndexEntryFilter(new OfflineOracle(inclusionModel, true));
        this.visitor = visitor;
    }

    private void accept(ChangeEvent event) {
        event.accept(visitor);
    }

    @Override
    public void visit(AddedChangeEvent event) {
        // An offline added or deleted event is dropped with no replacement error, so the wrapped
        // visitor never sees it.
        if (event.getScanEntry().accept(scanFilter)) {
            LOGGER.trace("Event '{}' ignored [offline]", event);
        } else {
            accept(event);
        }
    }

    @Override
    public void visit(DeletedChangeEvent event) {
        if (event.getScanEntry().accept(scanFilter)) {
            LOGGER.trace("Event '{}' ignored [offline]", event);
        } else {
            accept(event);
        }
    }

    /**
     * From here on, an offline scan side means the wrapped visitor receives an ErrorChangeEvent
     * for the event's index entry instead of the original event.
     */
    @Override
    public void visit(NoChangeEvent event) {
        if (event.getScanEntry().accept(scanFilter)) {
            accept(offlineChangeEventFactory.newOfflineChangeEvent(event.getIndexEntry()));
        } else {
            accept(event);
        }
    }

    @Override
    public void visit(ItemMetaChangeEvent event) {
        if (event.getScanItem().accept(scanFilter)) {
            accept(offlineChangeEventFactory.newOfflineChangeEvent(event.getIndexItem()));
        } else {
            accept(event);
        }
    }

    @Override
    public void visit(LinkMetaChangeEvent event) {
        if (event.getScanLink().accept(scanFilter)) {
            accept(offlineChangeEventFactory.newOfflineChangeEvent(event.getIndexLink()));
        } else {
            accept(event);
        }
    }

    @Override
    public void visit(ItemDataChangeEvent event) {
        if (event.getScanItem().accept(scanFilter)) {
            accept(offlineChangeEventFactory.newOfflineChangeEvent(event.getIndexItem()));
        } else {
            accept(event);
        }
    }

    @Override
    public void visit(ItemMissingChangeEvent event) {
        if (event.getScanItem().accept(scanFilter)) {
            accept(offlineChangeEventFactory.newOfflineChangeEvent(event.getIndexItem()));
        } else {
            accept(event);
        }
    }

    /**
     * A removed event is judged by its index entry alone, through the filter whose oracle counts a
     * Maybe node result as offline.
     */
    @Override
    public void visit(RemovedChangeEvent event) {
        if (event.getIndexEntry().accept(indexFilter)) {
            accept(offlineChangeEventFactory.newOfflineChangeEvent(event.getIndexEntry()));
        } else {
            accept(event);
        }
    }

    /**
     * An error on an offline path becomes an offline error only when it carries an index entry;
     * without one it is dropped. An error with an empty path is never offline here, so it always
     * passes through.
     */
    @Override
    public void visit(ErrorChangeEvent event) {
        if (event.getScanError().accept(scanFilter)) {
            Optional<IndexEntry> indexOptional = event.getIndexEntry();
            if (indexOptional.isPresent()) {
                accept(offlineChangeEventFactory.newOfflineChangeEvent(indexOptional.get()));
            } else {
                LOGGER.trace("Event '{}' ignored [offline]", event);
            }
        } else {
            accept(event);
        }
    }

    /**
     * Each query builds a SelectionNode or SelectionItem from the path and asks the model, mapping
     * its InclusionResult to a boolean.
     */
    private static class OfflineOracle {
        private final InclusionModel inclusionModel;
        private final boolean treatMaybeAsOffline;

        OfflineOracle(InclusionModel inclusionModel, boolean treatMaybeAsOffline) {
            this.inclusionModel = inclusionModel;
            this.treatMaybeAsOffline = treatMaybeAsOffline;
        }

        /**
         * Serves error paths, which may name either a node or an item. A non-root path is offline
         * if the model includes it as a node or as an item, with Long.MAX_VALUE passed as the
         * item's last-modified time. The root is checked only as a node.
         */
        boolean isOfflinePath(TreePath path) {
            if (path.isRoot()) {
                return isOfflineNode(path);
            }
            return isOfflineNode(path)
                    || isOfflineItem(path, Long.MAX_VALUE);
        }

        /**
         * An empty path fails here with IllegalStateException, which is why several visitors below
         * test isEmpty before calling.
         */
        boolean isOfflineNode(TreePath nodePath) {
            Preconditions.checkState(!nodePath.isEmpty(), "empty node path");

            return isOffline(new SelectionNode(nodePath));
        }

        boolean isOfflineItem(TreePath itemPath, long lastModified) {
            return isOffline(new SelectionItem(itemPath, lastModified));
        }

        /**
         * For nodes, Yes is always offline and No never is. Maybe counts as offline only when
         * treatMaybeAsOffline is set, and any other result throws.
         */
        private boolean isOffline(SelectionNode node) {
            InclusionResult inclusionResult = inclusionModel.isIncluded(node);
            if (treatMaybeAsOffline) {
                switch (inclusionResult) {
                    case Yes:
                    case Maybe:
                        return true;
                    case No:
                        return false;
                    default:
                        throw new IllegalStateException(
                                "invalid inclusion result: " + inclusionResult);
                }
            }
            switch (inclusionResult) {
                case Yes:
                    return true;
                case Maybe:
                case No:
                    return false;
                default:
                    throw new IllegalStateException(
                            "invalid inclusion result: " + inclusionResult);
            }
        }

        /**
         * Items admit only Yes or No: a Maybe result falls to the default branch and throws
         * IllegalStateException.
         */
        private boolean isOffline(SelectionItem item) {
            InclusionResult inclusionResult = inclusionModel.isIncluded(item);
            switch (inclusionResult) {
                case Yes:
                    return true;
                case No:
                    return false;
                default:
                    throw new IllegalStateException(
                            "invalid inclusion result: " + inclusionResult);
            }
        }
    }

    /**
     * Returns true when a scan entry lies in the offline area. Items are checked with their own
     * last-modified time; nodes, links and markers are checked as nodes.
     */
    private static class BackupOfflineScanEntryVisitor implements BooleanScanEntryVisitor {

        private final OfflineOracle oracle;

        BackupOfflineScanEntryVisitor(OfflineOracle oracle) {
            this.oracle = oracle;
        }

        @Override
        public boolean visit(ScanItem item) {
            return oracle.isOfflineItem(item.getPath(), item.getLastModified());
        }

        @Override
        public boolean visit(ScanNode node) {
            return oracle.isOfflineNode(node.getPath());
        }

        @Override
        public boolean visit(ScanError error) {
            // A non-empty error path is checked as either a node or an item through isOfflinePath.
            return !error.getPath().isEmpty() && oracle.isOfflinePath(error.getPath());
        }

        @Override
        public boolean visit(ScanNodeLink nodeLink) {
            return oracle.isOfflineNode(nodeLink.getPath());
        }

        @Override
        public boolean visit(ScanNodeListingStart nodeListingStart) {
            // This marker and the two below return false for an empty path instead of letting
            // isOfflineNode throw.
            return !nodeListingStart.getPath().isEmpty() && oracle.isOfflineNode(nodeListingStart.getPath());
        }

        @Override
        public boolean visit(ScanNodeListingEnd nodeListingEnd) {
            return !nodeListingEnd.getPath().isEmpty() && oracle.isOfflineNode(nodeListingEnd.getPath());
        }

        @Override
        public boolean visit(ScanNodeEnd nodeEnd) {
            return !nodeEnd.getPath().isEmpty() && oracle.isOfflineNode(nodeEnd.getPath());
        }
    }

    /**
     * Index-side counterpart, used only for removed events; its oracle treats a Maybe node result
     * as offline.
     */
    private static class BackupOfflineIndexEntryFilter implements BooleanIndexEntryVisitor {
        private final OfflineOracle oracle;

        BackupOfflineIndexEntryFilter(OfflineOracle oracle) {
            this.oracle = oracle;
        }

        @Override
        public boolean visit(IndexItemCommonEntry entry) {
            return oracle.isOfflineItem(entry.getPath(), entry.getLastModified());
        }

        @Override
        public boolean visit(IndexLinkCommonEntry entry) {
            return oracle.isOfflineNode(entry.getPath());
        }

        @Override
        public boolean visit(IndexNodeCommonEntry entry) {
            return oracle.isOfflineNode(entry.getPath());
        }

        @Override
        public boolean visit(IndexNodeListingStartMarkerEntry entry) {
            // Unlike the scan markers, an index marker with an empty path counts as offline, so a
            // removed event for it becomes an offline error.
            return entry.getPath().isEmpty() || oracle.isOfflineNode(entry.getPath());
        }

        @Override
        public boolean visit(IndexNodeListingEndMarkerEntry entry) {
            return entry.getPath().isEmpty() || oracle.isOfflineNode(entry.getPath());
        }

        @Override
        public boolean visit(IndexNodeEndMarkerEntry entry) {
            return entry.getPath().isEmpty() || oracle.isOfflineNode(entry.getPath());
        }
    }
}
