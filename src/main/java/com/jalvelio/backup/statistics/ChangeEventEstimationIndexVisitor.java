/*
 * For each change event from comparing a scan with the previous index, the event is first
 * forwarded to the accumulator visitor, then a pre-index entry is written for estimation. Most
 * handlers build an IndexEntryAdapter holding the previous index entry (null for added or deleted
 * content) and a target state, let the scan entry visit it to build the new entry, and pass it to
 * writeIndexEntry. Item entries take fresh ids from one shared counter, and each written item also
 * writes one previous id to the lookup writer, -1 when there is none. Hard links from unchanged or
 * meta-changed items are registered once, the first reference winning. Removed events reach only
 * the accumulator, and error events rewrite the previous entry with the scan-error state.
 */
package com.jalvelio.backup.statistics;

import com.jalvelio.backup.PayloadTypeId;
import com.jalvelio.backup.estimation.EstimationScanEntryPreIndexWriterVisitor;
import com.jalvelio.backup.patching.HardLinkReference;
import com.jalvelio.backup.patching.HardLinkReferenceRegistry;
import com.jalvelio.change.AddedChangeEvent;
import com.jalvelio.change.ChangeEventVisitor;
import com.jalvelio.change.DeletedChangeEvent;
import com.jalvelio.change.ErrorChangeEvent;
import com.jalvelio.change.ItemDataChangeEvent;
import com.jalvelio.change.ItemMetaChangeEvent;
import com.jalvelio.change.ItemMissingChangeEvent;
import com.jalvelio.change.LinkMetaChangeEvent;
import com.jalvelio.change.NoChangeEvent;
import com.jalvelio.change.RemovedChangeEvent;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.HardLinkSupport;
import com.jalvelio.index.IndexCommonEntry;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexEntryState;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.indexio.IndexOutput;
import com.jalvelio.indexio.PreviousIndexIdLookupWriter;
import com.jalvelio.scan.HardLink;
import com.jalvelio.scan.ItemInput;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanEntryVisitorAdapter;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeEventEstimationIndexVisitor implements ChangeEventVisitor {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChangeEventEstimationIndexVisitor.class);

    /**
     * Used only to join tree path parts in log messages.
     */
    private final String separator = File.separator;

    private final StringResource strRes;
    private final IndexOutput indexWriter;
    private final PreviousIndexIdLookupWriter previousIndexIdWriter;
    /**
     * Shared by every adapter and the error path; each item entry takes the next value starting at
     * 0, so new item ids run 0, 1, 2 in the order items are written.
     */
    private final AtomicInteger itemCounter = new AtomicInteger(0);
    /**
     * Receives every event before any index entry for it is built.
     */
    private final ChangeEventVisitor accumulatorChangeEventVisitor;

    private final MountInput mountInput;
    /**
     * Maps a hard link to the first reference recorded for it; later items with the same link do
     * not replace it.
     */
    private final HardLinkReferenceRegistry hardLinkRegistry;
    private final HardLinkSupport hardLinkSupport;

    public ChangeEventEstimationIndexVisitor(StringResource strRes, IndexOutput indexWriter,
            PreviousIndexIdLookupWriter previousIndexIdWriter,
            ChangeEventVisitor accumulatorChangeEventVisitor,
            MountInput mountInput, HardLinkReferenceRegistry hardLinkRegistry, HardLinkSupport hardLinkSupport) {

        this.strRes = strRes;
        this.indexWriter = indexWriter;
        this.previousIndexIdWriter = previousIndexIdWriter;
        this.accumulatorChangeEventVisitor = accumulatorChangeEventVisitor;
        this.mountInput = mountInput;
        this.hardLinkRegistry = hardLinkRegistry;
        this.hardLinkSupport = hardLinkSupport;
    }

    @Override
    public void visit(NoChangeEvent noChangeEvent) {
        final ScanEntry scanEntry = noChangeEvent.getScanEntry();
        TreePath path = scanEntry.getPath();
        LOGGER.trace(strRes.format("unchanged.event", path.isEmpty() ? "" : path.getFullPath(separator)));
        accumulatorChangeEventVisitor.visit(noChangeEvent);

        final IndexEntry indexEntry = noChangeEvent.getIndexEntry();

        // UNCHANGED makes the adapter copy the extra map from the previous entry instead of the
        // scan.
        final IndexEntryAdapter indexEntryAdapter = new IndexEntryAdapter(indexEntry, IndexEntryState.UNCHANGED, itemCounter);
        // Here the hard link is taken from the previous entry's extra map, not read from disk, and
        // only item entries are checked.
        if (indexEntry instanceof IndexItemCommonEntry) {
            final Optional<HardLink> hardlinkOptional = hardLinkSupport.from(((IndexItemCommonEntry) indexEntry).getExtra());
            hardlinkOptional.ifPresent(hardLink -> {
                if (!hardLinkRegistry.has(hardLink)) {
                    // The instanceof check above means the item casts in getThumbprint and
                    // getPreviousIndexId succeed; the end offset is left empty.
                    HardLinkReference hardLinkReference = new HardLinkReference(indexEntryAdapter.getThumbprint(), indexEntryAdapter.getPreviousIndexId(),
                    		OptionalLong.empty());
                    hardLinkRegistry.add(hardLink, hardLinkReference);
                }
            });
        }
        // The adapter's entry stays null until the scan entry visits it, so this must run before
        // writeIndexEntry, which calls accept on that entry.
        scanEntry.accept(indexEntryAdapter);
        writeIndexEntry(indexEntryAdapter);
    }

    @Override
    public void visit(ItemMetaChangeEvent metaChangeEvent) {
        final TreePath path = metaChangeEvent.getScanItem().getPath();
        LOGGER.debug(strRes.format("meta.changed.event", path.isEmpty() ? "" : path.getFullPath(separator)));
        accumulatorChangeEventVisitor.visit(metaChangeEvent);

        IndexEntryAdapter indexEntryAdapter
                = new IndexEntryAdapter(metaChangeEvent.getIndexItem(), IndexEntryState.META, itemCounter);
        // Unlike the unchanged case, the hard link is read from the mounted item itself;
        // try-with-resources closes the input.
        try(final ItemInput itemInput = mountInput.openItem(metaChangeEvent.getScanItem())){
            final Optional<HardLink> hardLink = itemInput.readHardLink();
            if(hardLink.isPresent()
            && !hardLinkRegistry.has(hardLink.get())) {
                hardLinkRegistry.add(hardLink.get(),
                        new HardLinkReference(indexEntryAdapter.getThumbprint(),
                                indexEntryAdapter.getPreviousIndexId(), OptionalLong.empty()));
            }
        }catch(IOException ex){
            LOGGER.error(strRes.format("reading.meta.failed.0.1", path.getFullPath(File.separator), ex.getMessage()));
            // The replacement adapter keeps the previous item, so its thumbprint still carries
            // over, but since the state is no longer UNCHANGED the extra map comes from the scan
            // item.
            indexEntryAdapter = new IndexEntryAdapter(metaChangeEvent.getIndexItem(), IndexEntryState.UNCHANGED_SCAN_ERROR, itemCounter);
        }

        metaChangeEvent.getScanItem().accept(indexEntryAdapter);
        writeIndexEntry(indexEntryAdapter);
    }

    @Override
    public void visit(LinkMetaChangeEvent metaChangeEvent) {
        final TreePath path = metaChangeEvent.getScanLink().getPath();
        LOGGER.debug(strRes.getString("meta.changed.event"), path.isEmpty() ? "" : path.getFullPath(separator));
        accumulatorChangeEventVisitor.visit(metaChangeEvent);

        // Links get no hard link handling; with META the extra map comes from the scan link.
        final IndexEntryAdapter indexEntryAdapter
                = new IndexEntryAdapter(metaChangeEvent.getIndexLink(), IndexEntryState.META, itemCounter);

        metaChangeEvent.getScanLink().accept(indexEntryAdapter);
        writeIndexEntry(indexEntryAdapter);
    }

    @Override
    public void visit(ItemDataChangeEvent dataChangeEvent) {
        TreePath path = dataChangeEvent.getScanItem().getPath();
        LOGGER.debug(strRes.format("data.changed.event", path.isEmpty() ? "" : path.getFullPath(separator)));
        accumulatorChangeEventVisitor.visit(dataChangeEvent);

        // CHANGED still takes the thumbprint from the previous item but the extra map from the
        // scan item.
        final IndexEntryAdapter indexEntryAdapter
                = new IndexEntryAdapter(dataChangeEvent.getIndexItem(), IndexEntryState.CHANGED, itemCounter);

        dataChangeEvent.getScanItem().accept(indexEntryAdapter);
        writeIndexEntry(indexEntryAdapter);
    }

    @Override
    public void visit(AddedChangeEvent addedChangeEvent) {
        // The forwarding is passed as a Runnable so addContent can log first and then forward
        // before building the entry.
        addContent(addedChangeEvent.getScanEntry(), () -> accumulatorChangeEventVisitor.visit(addedChangeEvent));
    }

    @Override
    public void visit(DeletedChangeEvent deletedChangeEvent) {
        addContent(deletedChangeEvent.getScanEntry(), () -> accumulatorChangeEventVisitor.visit(deletedChangeEvent));
    }

    /**
     * With no previous entry, an item gets Thumbprint.NONE and previous id -1, and a node gets no
     * id carried over.
     */
    private void addContent(ScanEntry scanEntry, Runnable visitEvent) {
        final TreePath path = scanEntry.getPath();
        // The guard avoids formatting the message and looking up the class name when debug logging
        // is off.
        if (LOGGER.isDebugEnabled()) {
            String event = String.format("%s (%s)",
                    path.isEmpty() ? "" : path.getFullPath(separator),
                    scanEntry.getClass().getSimpleName());
            LOGGER.debug(strRes.format("added.event", event));
        }
        visitEvent.run();
        final IndexEntryAdapter indexEntryAdapter
                = new IndexEntryAdapter(null, IndexEntryState.ADDED, itemCounter);

        scanEntry.accept(indexEntryAdapter);
        writeIndexEntry(indexEntryAdapter);
    }

    @Override
    public void visit(ItemMissingChangeEvent payloadChangeEvent) {
        TreePath path = payloadChangeEvent.getScanItem().getPath();
        LOGGER.debug(strRes.format("missing.event", path.isEmpty() ? "" : path.getFullPath(separator)));
        accumulatorChangeEventVisitor.visit(payloadChangeEvent);

        // The state depends on which payload channels are missing.
        IndexEntryState state = getMissingState(payloadChangeEvent);
        final IndexEntryAdapter indexEntryAdapter
                = new IndexEntryAdapter(payloadChangeEvent.getIndexItem(), state, itemCounter);

        payloadChangeEvent.getScanItem().accept(indexEntryAdapter);
        writeIndexEntry(indexEntryAdapter);
    }

    private IndexEntryState getMissingState(ItemMissingChangeEvent payloadChangeEvent) {
        // Example: missing channels {PLATFORM_ID, other} give SERVER_ERROR; a set without
        // PLATFORM_ID gives CHANGED_PROCESS_ERROR.
        if (payloadChangeEvent.getChannelIds().contains(PayloadTypeId.PLATFORM_ID)) {
            return IndexEntryState.SERVER_ERROR;
        } else {
            return IndexEntryState.CHANGED_PROCESS_ERROR;
        }
    }

    @Override
    public void visit(RemovedChangeEvent removedChangeEvent) {
        // No index entry is written for removed content.
        accumulatorChangeEventVisitor.visit(removedChangeEvent);
    }

    @Override
    public void visit(final ErrorChangeEvent errorChangeEvent) {
        accumulatorChangeEventVisitor.visit(errorChangeEvent);
        final Optional<IndexEntry> indexOptional = errorChangeEvent.getIndexEntry();
        // Without a previous entry nothing is written for the error.
        if (indexOptional.isPresent()) {
            final IndexEntry indexEntry = indexOptional.get();
            // One writer visitor serves whatever entry type the previous entry turns out to be.
            final EstimationScanEntryPreIndexWriterVisitor preIndexWriterVisitor = createPreIndexWriterVisitor();
            indexEntry.accept(new IndexEntryVisitor() {
                public void visit(IndexItemCommonEntry entry) {
                    // The old id is written before the item is renumbered, so the lookup still
                    // gets one previous id per item, in item order.
                    addPreviousLookupIndexId(entry.getId());
                    writeErrorEntry(entry.id(itemCounter.getAndIncrement()), preIndexWriterVisitor);
                }

                public void visit(IndexLinkCommonEntry entry) {
                    // Links and nodes keep their previous ids; only the state changes.
                    writeErrorEntry(entry, preIndexWriterVisitor);
                }

                public void visit(IndexNodeCommonEntry entry) {
                    writeErrorEntry(entry, preIndexWriterVisitor);
                }

                @Override
                public void visit(IndexNodeListingStartMarkerEntry entry) {
                    // Markers are rebuilt from path and extra without the scan-error state, since
                    // marker entries carry no state here.
                    IndexEntry startMarkerEntry =
                            new IndexNodeListingStartMarkerEntry(entry.getPath(), entry.getExtra());
                    startMarkerEntry.accept(preIndexWriterVisitor);
                }

                @Override
                public void visit(IndexNodeListingEndMarkerEntry entry) {
                    IndexEntry endMarkerEntry =
                            new IndexNodeListingEndMarkerEntry(entry.getPath());
                    endMarkerEntry.accept(preIndexWriterVisitor);
                }

                @Override
                public void visit(IndexNodeEndMarkerEntry entry) {
                    IndexEntry nodeEndMarkerEntry =
                            new IndexNodeEndMarkerEntry(entry.getPath());
                    nodeEndMarkerEntry.accept(preIndexWriterVisitor);
                }
            });
        }
    }

    /**
     * An I/O failure becomes an unchecked IllegalStateException, which ends the current event's
     * handling.
     */
    private void addPreviousLookupIndexId(int id){
        try {
            previousIndexIdWriter.writeId(id);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A fresh writer visitor is made for each entry written.
     */
    private EstimationScanEntryPreIndexWriterVisitor createPreIndexWriterVisitor() {
        return new EstimationScanEntryPreIndexWriterVisitor(indexWriter);
    }

    private void writeIndexEntry(IndexEntryAdapter indexEntryAdapter) {
        final EstimationScanEntryPreIndexWriterVisitor preIndexWriterVisitor = createPreIndexWriterVisitor();
        final IndexEntry indexEntry = indexEntryAdapter.getIndexEntry();
        indexEntry.accept(preIndexWriterVisitor);
        // Only item entries write a lookup id; nodes, links and markers write none.
        if (indexEntry instanceof IndexItemCommonEntry) {
            final int previousIndexId = indexEntryAdapter.getPreviousIndexId();
            addPreviousLookupIndexId(previousIndexId);
            final int newIndexId = ((IndexItemCommonEntry) indexEntry).getId();
            // Example: previous id 7 renumbered to 3 logs "from 7 to 3"; added items (-1) and
            // unchanged ids are not logged.
            if (LOGGER.isTraceEnabled()
                    && previousIndexId != -1
                    && previousIndexId != newIndexId) {
                LOGGER.trace("Pre-index item written, ID mapped from {} to {}", previousIndexId, newIndexId);
            }
        }
    }

    private void writeErrorEntry(IndexCommonEntry entry, EstimationScanEntryPreIndexWriterVisitor preIndexWriterVisitor) {
        // Only the state changes; the id and other fields stay as in the previous entry.
        IndexCommonEntry newEntry = entry.state(IndexEntryState.UNCHANGED_SCAN_ERROR);
        newEntry.accept(preIndexWriterVisitor);
    }

    /**
     * Builds one new index entry from whichever scan entry visits it; one adapter per event, and
     * its entry stays null until a visit happens.
     */
    private static class IndexEntryAdapter extends ScanEntryVisitorAdapter {
        private final IndexEntryState state;
        private final IndexEntry previousIndexEntry;
        private final boolean absentPreviousIndexEntry;
        private final AtomicInteger itemCounter;
        private IndexEntry indexEntry;

        IndexEntryAdapter(IndexEntry previousIndexEntry, IndexEntryState state, AtomicInteger itemCounter) {
            this.previousIndexEntry = previousIndexEntry;
            this.state = state;
            this.absentPreviousIndexEntry = (previousIndexEntry == null);
            this.itemCounter = itemCounter;
        }

        public IndexEntry getIndexEntry() {
            return indexEntry;
        }

        /**
         * Returns -1 when there is no previous entry, and throws IllegalStateException if the
         * previous entry is not an item.
         */
        int getPreviousIndexId() {
            if (absentPreviousIndexEntry) {
                return -1;
            } else {
                Preconditions.checkState(previousIndexEntry instanceof IndexItemCommonEntry,
                        "The previous Index Id should only be queried for items");
                IndexItemCommonEntry previousEntry = (IndexItemCommonEntry) previousIndexEntry;
                return previousEntry.getId();
            }
        }

        public void visit(ScanItem scanItem) {
            IndexItemCommonEntry previousEntry = (IndexItemCommonEntry) previousIndexEntry;
            final ExtraMap extraMap;
            // UNCHANGED copies the previous item's extra map; every other state takes the scan
            // item's.
            if (state.equals(IndexEntryState.UNCHANGED)) {
                extraMap = previousEntry.getExtra();
            } else {
                extraMap = scanItem.getExtra();
            }
            // Each item takes the next counter value even when it had a previous id, so previous
            // id 7 may become 3; the storage class is always "STANDARD".
            indexEntry = new IndexItemCommonEntry(itemCounter.getAndIncrement(), scanItem.getPath(),
                    scanItem.getChangeTime(), scanItem.getLastModified(), scanItem.getLastAccessed(),
                    scanItem.getSize(), "STANDARD", absentPreviousIndexEntry ? Thumbprint.NONE : getThumbprint(),
                    extraMap).state(state);
        }

        public void visit(ScanNode scanNode) {
            indexEntry = new IndexNodeCommonEntry(scanNode.getPath(),
                    scanNode.getChangeTime(), scanNode.getLastModified(),
                    scanNode.getLastAccessed(), scanNode.getExtra()).state(state);

            // Nodes keep the previous node's id instead of drawing from the counter.
            if(!absentPreviousIndexEntry){
                IndexNodeCommonEntry previousEntry = (IndexNodeCommonEntry) this.previousIndexEntry;
                this.indexEntry = ((IndexNodeCommonEntry) this.indexEntry).id(previousEntry.getId());
            }
        }

        public void visit(ScanError scanError) {
            // The previous index entry is reused as it stands, with no new state applied.
            indexEntry = previousIndexEntry;
        }

        public void visit(ScanNodeLink scanNodeLink) {
            // As for items, UNCHANGED copies the previous link's extra map, other states take the
            // scan link's.
            indexEntry = new IndexLinkCommonEntry(scanNodeLink.getPath(),
                    scanNodeLink.getChangeTime(), scanNodeLink.getLastModified(),
                    scanNodeLink.getLastAccessed(),
                    state.equals(IndexEntryState.UNCHANGED)
                            ? ((IndexLinkCommonEntry) this.previousIndexEntry).getExtra()
                            : scanNodeLink.getExtra()).state(state);
        }

        public void visit(ScanNodeListingStart listingStart) {
            // Marker entries carry no state and take nothing from the previous entry.
            indexEntry = new IndexNodeListingStartMarkerEntry(listingStart.getPath(), listingStart.getExtra());
        }

        public void visit(ScanNodeListingEnd listingEnd) {
            indexEntry = new IndexNodeListingEndMarkerEntry(listingEnd.getPath());
        }

        public void visit(ScanNodeEnd nodeEnd) {
            indexEntry = new IndexNodeEndMarkerEntry(nodeEnd.getPath());
        }

        private Thumbprint getThumbprint() {
            IndexItemCommonEntry previousEntry = (IndexItemCommonEntry) previousIndexEntry;
            return previousEntry.getThumbprint();
        }
    }
}
