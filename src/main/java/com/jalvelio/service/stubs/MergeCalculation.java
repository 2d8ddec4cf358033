/*
 * Reconciles one stub mount and turns every entry into a typed event delivered to registered
 * consumers. For an online mount it pairs the storage scan with the archive index and classifies
 * each file; for an offline mount it walks the index alone. The nested Builder collects consumers
 * per event type, plus a cancellation token and a scan exclusion filter, and build() freezes them
 * into immutable HandlerLists. execute() emits MountStart, hands off to the online Visitor (driven
 * by a ChangeEventProducer over both inputs) or the OfflineVisitor (driven by the index iterator),
 * then emits MountEnd. Items are classified from the stub read from storage, thumbprint and
 * presence lookups in the backup, the mount's candidate selectors and the rehydration flags in the
 * task options. Handlers run synchronously on the caller's thread, in registration order, as each
 * entry is reached.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.backup.BackupExtraMode;
import com.jalvelio.backup.ChangeEventProducer;
import com.jalvelio.backup.DisabledUnchangedOptimizationCheck;
import com.jalvelio.backup.PayloadMissingEntryClassifier;
import com.jalvelio.backup.ScanEntryUpdater;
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
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.deletions.DeletionItemChecker;
import com.jalvelio.dto.stubs.ArchivingTaskOptionsModel;
import com.jalvelio.index.AbstractIndexEntryVisitor;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexEntryIterator;
import com.jalvelio.index.IndexEntryState;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.scan.BooleanScanEntryVisitor;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;
import com.jalvelio.scan.Stub;
import com.jalvelio.scan.StubAccountMismatchException;
import com.jalvelio.scan.StubModifiedException;
import com.jalvelio.selection.SelectionModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// @formatter:off
// CHECKSTYLE OFF

/**
 * Merges the storage scan of a stub mount with its archive index and emits events for nodes, links, errors and
 * old, new, non, modified, mismatch, offline and removed stubs.
 */
class MergeCalculation {

    private static final Logger LOGGER = LoggerFactory.getLogger(MergeCalculation.class);

    /**
     * Formats the localized warning that is logged when a rehydration of a stub not found in the
     * backup is overridden to KEEP.
     */
    private final StringResource stringResource;

    /**
     * Account every stub read from storage is verified against; a stub for another account becomes
     * a MismatchStub instead of an OldStub.
     */
    private final UUID accountId;

    /**
     * Supplies the state, path, archive and storage inputs, backup finders and candidate selectors
     * used by both processing paths.
     */
    private final StubMount mount;

    /**
     * Source of the rehydration flags that decide OldStub states and the selectedForRehydration
     * values of mismatch and modified stubs.
     */
    private final ArchivingTaskOptionsModel options;

    /**
     * Checked once before each change event (online) or each index entry (offline); the Builder
     * default is CancellationToken.DISABLED.
     */
    private final CancellationToken cancellationToken;

    /**
     * Passed only to the storage scan; archive index entries are read unfiltered. The Builder
     * default is BooleanScanEntryVisitor.ALL.
     */
    private final BooleanScanEntryVisitor scanExclusionFilter;

    /**
     * One immutable handler list per event type, filled by the Builder; a list with no consumers
     * makes the matching emit a no-op.
     */
    private final HandlerList<MountStart> mountStartHandlers;

    private final HandlerList<MountEnd> mountEndHandlers;

    private final HandlerList<OldStub> oldStubHandlers;

    private final HandlerList<OfflineStub> offlineStubHandlers;

    private final HandlerList<MismatchStub> mismatchStubHandlers;

    private final HandlerList<ModifiedStub> modifiedStubHandlers;

    private final HandlerList<NewStub> newStubHandlers;

    private final HandlerList<NonStub> nonStubHandlers;

    private final HandlerList<RemovedStub> removedStubHandlers;

    private final HandlerList<Node> nodeHandlers;

    private final HandlerList<Link> linkHandlers;

    private final HandlerList<NodeListingStart> nodeListingStartHandlers;

    private final HandlerList<NodeListingEnd> nodeListingEndHandlers;

    private final HandlerList<NodeEnd> nodeEndHandlers;

    private final HandlerList<NewScanError> newScanErrorHandlers;

    private final HandlerList<OldScanError> oldScanErrorHandlers;

    private final HandlerList<NewProcessError> newProcessErrorHandlers;

    private final HandlerList<OldProcessError> oldProcessErrorHandlers;

    /**
     * Private so that instances come only from Builder.build(), which supplies every handler list
     * already built.
     */
    private MergeCalculation(
            StringResource stringResource,
            UUID accountId,
            StubMount mount,
            ArchivingTaskOptionsModel options,
            CancellationToken cancellationToken,
            BooleanScanEntryVisitor scanExclusionFilter,
            HandlerList<MountStart> mountStartHandlers,
            HandlerList<MountEnd> mountEndHandlers,
            HandlerList<OldStub> oldStubHandlers,
            HandlerList<OfflineStub> offlineStubHandlers,
            HandlerList<MismatchStub> mismatchStubHandlers,
            HandlerList<ModifiedStub> modifiedStubHandlers,
            HandlerList<NewStub> newStubHandlers,
            HandlerList<NonStub> nonStubHandlers,
            HandlerList<RemovedStub> removedStubHandlers,
            HandlerList<Node> nodeHandlers,
            HandlerList<Link> linkHandlers,
            HandlerList<NodeListingStart> nodeListingStartHandlers,
            HandlerList<NodeListingEnd> nodeListingEndHandlers,
            HandlerList<NodeEnd> nodeEndHandlers,
            HandlerList<NewScanError> newScanErrorHandlers,
            HandlerList<OldScanError> oldScanErrorHandlers,
            HandlerList<NewProcessError> newProcessErrorHandlers,
            HandlerList<OldProcessError> oldProcessErrorHandlers) {
        this.stringResource = stringResource;
        this.accountId = accountId;
        this.mount = mount;
        this.options = options;
        this.cancellationToken = cancellationToken;
        this.scanExclusionFilter = scanExclusionFilter;
        this.mountStartHandlers = mountStartHandlers;
        this.mountEndHandlers = mountEndHandlers;
        this.oldStubHandlers = oldStubHandlers;
        this.offlineStubHandlers = offlineStubHandlers;
        this.mismatchStubHandlers = mismatchStubHandlers;
        this.modifiedStubHandlers = modifiedStubHandlers;
        this.newStubHandlers = newStubHandlers;
        this.nonStubHandlers = nonStubHandlers;
        this.removedStubHandlers = removedStubHandlers;
        this.newScanErrorHandlers = newScanErrorHandlers;
        this.oldScanErrorHandlers = oldScanErrorHandlers;
        this.newProcessErrorHandlers = newProcessErrorHandlers;
        this.oldProcessErrorHandlers = oldProcessErrorHandlers;
        this.nodeHandlers = nodeHandlers;
        this.linkHandlers = linkHandlers;
        this.nodeListingStartHandlers = nodeListingStartHandlers;
        this.nodeListingEndHandlers = nodeListingEndHandlers;
        this.nodeEndHandlers = nodeEndHandlers;
    }

    /**
     * MountStart and MountEnd bracket all other events for the mount. Any exception thrown during
     * processing propagates out before emitMountEnd runs, so a consumer may see MountStart without
     * a matching MountEnd.
     */
    void execute() {
        emitMountStart();
        switch (mount.getState()) {
        case ONLINE:
            processOnline();
            break;
        case OFFLINE:
            processOffline();
            break;
        default:
            // Any state other than ONLINE or OFFLINE fails here, after MountStart has been emitted
            // and before any entry is processed.
            throw new IllegalStateException("unknown state: " + mount.getState());
        }
        emitMountEnd();
    }

    /**
     * Every scan and index position flows through the Visitor. The storage input mount is also
     * passed as the Visitor's StubMountInput, so readStub calls go to the same mount that produced
     * the scan entries.
     */
    private void processOnline() {
        ArchiveInput.Mount archiveInputMount = mount.getArchiveInputMount();
        StorageInput.Mount storageInputMount = mount.getStorageInputMount();
        BackupInput.Mount.FinderForStubbing backupFinderForStubbing = mount.getBackupInputMountThumbprintFinderForStubbing();
        BackupInput.Mount.FinderForRehydration backupFinderForRehydration = mount.getBackupInputMountItemFinderForRehydration();
        Visitor visitor = new Visitor(backupFinderForStubbing, backupFinderForRehydration, storageInputMount, mount.getStubCandidateSelector());
        visitor.process(storageInputMount.getEntries(scanExclusionFilter), archiveInputMount.getEntries());
    }

    /**
     * Storage is not read at all, so each index entry is classified from the archive index and the
     * backup lookups alone, in index order.
     */
    private void processOffline() {
        BackupInput.Mount.FinderForStubbing backupFinderForStubbing = mount.getBackupInputMountThumbprintFinderForStubbing();
        BackupInput.Mount.FinderForRehydration backupFinderForRehydration = mount.getBackupInputMountItemFinderForRehydration();
        OfflineVisitor visitor = new OfflineVisitor(backupFinderForStubbing, backupFinderForRehydration);
        IndexEntryIterator entries = mount.getArchiveInputMount().getEntries();
        while (entries.hasNext()) {
            // A cancel takes effect between entries rather than inside one, because the check runs
            // before each entry is visited.
            cancellationToken.check();
            entries.next().accept(visitor);
        }
    }

    private void emitMountStart() {
        mountStartHandlers.emit(new MountStart(mount.getPath(), mount.getState()));
    }

    private void emitMountEnd() {
        mountEndHandlers.emit(new MountEnd(mount.getPath(), mount.getState()));
    }

    /**
     * Rebuilds a scan-side link as an IndexLinkCommonEntry so consumers see one entry type whether
     * the data came from storage or from the index; the path, change, modified and accessed times
     * and extra data are passed across.
     */
    private void emitLink(ScanNodeLink scanEntry) {
        emitLink(new IndexLinkCommonEntry(scanEntry.getPath(), scanEntry.getChangeTime(), scanEntry.getLastModified(), scanEntry.getLastAccessed(), scanEntry.getExtra()));
    }

    private void emitLink(IndexLinkCommonEntry entry) {
        linkHandlers.emit(new Link(entry));
    }

    /**
     * Same conversion as for links, producing an IndexNodeCommonEntry from the scan node's path,
     * times and extra data.
     */
    private void emitNode(ScanNode scanEntry) {
        emitNode(new IndexNodeCommonEntry(scanEntry.getPath(), scanEntry.getChangeTime(), scanEntry.getLastModified(), scanEntry.getLastAccessed(), scanEntry.getExtra()));
    }

    private void emitNode(IndexNodeCommonEntry entry) {
        nodeHandlers.emit(new Node(entry));
    }

    /**
     * Listing-start markers keep only the path and extra data of the scan entry.
     */
    private void emitNodeListingStart(ScanNodeListingStart scanEntry) {
        emitNodeListingStart(new IndexNodeListingStartMarkerEntry(scanEntry.getPath(), scanEntry.getExtra()));

    }

    private void emitNodeListingStart(IndexNodeListingStartMarkerEntry entry) {
        nodeListingStartHandlers.emit(new NodeListingStart(entry));
    }

    /**
     * The listing-end marker carries only the path.
     */
    private void emitNodeListingEnd(ScanNodeListingEnd scanEntry) {
        emitNodeListingEnd(new IndexNodeListingEndMarkerEntry(scanEntry.getPath()));
    }

    private void emitNodeListingEnd(IndexNodeListingEndMarkerEntry entry) {
        nodeListingEndHandlers.emit(new NodeListingEnd(entry));
    }

    /**
     * The node-end marker likewise carries only the path.
     */
    private void emitNodeEnd(ScanNodeEnd scanEntry) {
        emitNodeEnd(new IndexNodeEndMarkerEntry(scanEntry.getPath()));
    }

    private void emitNodeEnd(IndexNodeEndMarkerEntry entry) {
        nodeEndHandlers.emit(new NodeEnd(entry));
    }

    /**
     * sizeOnDisk comes from the scan item, not from the index entry.
     */
    private void emitOldStub(OldStub.State state, long sizeOnDisk, IndexItemCommonEntry item) {
        oldStubHandlers.emit(new OldStub(state, sizeOnDisk, item));
    }

    private void emitOfflineStub(IndexItemCommonEntry item) {
        offlineStubHandlers.emit(new OfflineStub(item));
    }

    private void emitRemovedStub(IndexItemCommonEntry indexItemEntry) {
        removedStubHandlers.emit(new RemovedStub(indexItemEntry));
    }

    /**
     * Storage operations the online Visitor needs beyond the scan listing; StorageInput.Mount is
     * passed where this type is expected, so it must implement it.
     */
    interface StubMountInput {

        /**
         * emitItem uses the result to tell stubbed from unstubbed files, to decide whether an
         * unstubbed file can be stubbed, and to take the reason when it cannot; an IOException
         * becomes a process error event.
         */
        MountInput.StubResult readStub(ScanItem scanItem) throws IOException;

        boolean isItemRehydrated(TreePath path) throws IOException;

    }

    /**
     * Ordered, immutable fan-out of one event type to its consumers.
     */
    private static class HandlerList<T> {

        private final ImmutableList<Consumer<T>> list;

        HandlerList(ImmutableList<Consumer<T>> list) {
            this.list = list;
        }

        /**
         * Generic factory so the outer Builder can call HandlerList.builder() with the element
         * type inferred from the field it assigns.
         */
        public static <T> Builder<T> builder() {
            return new Builder<>();
        }

        /**
         * Calls consumers in registration order on the caller's thread. An exception from one
         * consumer propagates, and the later consumers do not see that event; with no consumers
         * nothing happens.
         */
        void emit(T event) {
            for (Consumer<T> consumer : list) {
                consumer.accept(event);
            }
        }

        /**
         * Mutable collector used only while the outer Builder is being configured.
         */
        private static class Builder<T> {

            private final ImmutableList.Builder<Consumer<T>> builder;

            public Builder() {
                builder = ImmutableList.builder();
            }

            void add(Consumer<T> handler) {
                builder.add(handler);
            }

            /**
             * ImmutableList.Builder.build() snapshots the handlers added so far, so later add
             * calls do not change a list already built.
             */
            HandlerList<T> build() {
                return new HandlerList<>(builder.build());
            }

        }

    }

    /**
     * Event for a file that is already a valid stub of this account; its state says what should
     * happen to it next.
     */
    static class OldStub {

        private final State state;

        private final long sizeOnDisk;

        private final IndexItemCommonEntry item;

        OldStub(State state, long sizeOnDisk, IndexItemCommonEntry item) {
            this.state = state;
            this.sizeOnDisk = sizeOnDisk;
            this.item = item;
        }

        State getState() {
            return state;
        }

        long getSizeOnDisk() {
            return sizeOnDisk;
        }

        IndexItemCommonEntry getItem() {
            return item;
        }

        /**
         * Outcome chosen by calculateOldStubState. The constructor flag is true for the three
         * REHYDRATE states and false for KEEP and RECLAIM_STUB.
         */
        enum State {

            // @formatter:off
            KEEP                                             (false),
            RECLAIM_STUB                                     (false),
            REHYDRATE_EXISTING_STUBS                         (true),
            REHYDRATE_EXISTING_STUBS_NOT_FOUND_IN_BACKUP     (true),
            REHYDRATE_EXISTING_STUBS_NOT_FOUND_IN_SELECTION  (true);
            // @formatter:off

            private final boolean selectedForRehydration;

            State(boolean selectedForRehydration) {
                this.selectedForRehydration = selectedForRehydration;
            }

            boolean isSelectedForRehydration() {
                return selectedForRehydration;
            }

        }

    }

    /**
     * Event for an index item of an offline mount that still has a thumbprint or a backup copy,
     * classified without reading storage.
     */
    static class OfflineStub {

        private final IndexItemCommonEntry item;

        OfflineStub(IndexItemCommonEntry item) {
            this.item = item;
        }

        IndexItemCommonEntry getItem() {
            return item;
        }

    }

    /**
     * Event for an item whose stub no longer applies. It comes from a RemovedChangeEvent, from an
     * unstubbed online file that is indexed but has no usable backup copy, or from an offline item
     * with neither thumbprint nor backup copy.
     */
    static class RemovedStub {

        private final IndexItemCommonEntry item;

        RemovedStub(IndexItemCommonEntry item) {
            this.item = item;
        }

        IndexItemCommonEntry getItem() {
            return item;
        }

    }

    /**
     * Event for a stub whose verification threw StubModifiedException; selectedForRehydration
     * takes the rehydrate-modified-stubs option at emit time.
     */
    static class ModifiedStub {

        private final IndexItemCommonEntry item;

        private final boolean selectedForRehydration;

        ModifiedStub(IndexItemCommonEntry item, boolean selectedForRehydration) {
            this.item = item;
            this.selectedForRehydration = selectedForRehydration;
        }

        boolean isSelectedForRehydration() {
            return selectedForRehydration;
        }

        IndexItemCommonEntry getItem() {
            return item;
        }

    }

    /**
     * Event for a stub whose verification threw StubAccountMismatchException;
     * selectedForRehydration follows the rehydrate-mismatch-stubs option.
     */
    static class MismatchStub {

        private final boolean selectedForRehydration;

        private final IndexItemCommonEntry item;

        MismatchStub(IndexItemCommonEntry item, boolean selectedForRehydration) {
            this.item = item;
            this.selectedForRehydration = selectedForRehydration;
        }

        boolean isSelectedForRehydration() {
            return selectedForRehydration;
        }

        IndexItemCommonEntry getItem() {
            return item;
        }

    }

    /**
     * Event for an unstubbed file that has a backup copy, can be stubbed and is accepted by the
     * stub candidate selector; the item carries the thumbprint found in the backup.
     */
    static class NewStub {

        private final IndexItemCommonEntry item;

        NewStub(IndexItemCommonEntry item) {
            this.item = item;
        }

        IndexItemCommonEntry getItem() {
            return item;
        }

    }

    /**
     * Event for a file that will not be stubbed; reason is either a fixed text from this class
     * ("no thumbprint", "not selected") or the whyNot text returned by readStub.
     */
    static class NonStub {

        private final IndexItemCommonEntry item;

        private final String reason;

        NonStub(IndexItemCommonEntry item, String reason) {
            this.item = item;
            this.reason = reason;
        }

        IndexItemCommonEntry getItem() {
            return item;
        }

        String getReason() {
            return reason;
        }

    }

    /**
     * Scan error for a path with no index entry; the constructor rejects null with a
     * NullPointerException naming the argument.
     */
    static class NewScanError {

        private final ScanError scanError;

        NewScanError(ScanError scanError) {
            this.scanError = Preconditions.checkNotNull(scanError, "scanError");
        }

        ScanError getScanError() {
            return scanError;
        }

    }

    /**
     * Scan error for a path that has an index item; that item is emitted with the
     * OLD_STUB_SCAN_ERROR state.
     */
    static class OldScanError {

        private final IndexItemCommonEntry item;

        private final ScanError scanError;

        OldScanError(IndexItemCommonEntry item, ScanError scanError) {
            this.item = Preconditions.checkNotNull(item, "item");
            this.scanError = Preconditions.checkNotNull(scanError, "scanError");
        }

        IndexItemCommonEntry getItem() {
            return item;
        }

        ScanError getScanError() {
            return scanError;
        }

    }

    /**
     * IOException while handling a file absent from the index; both fields are required non-null.
     */
    static class NewProcessError {

        private final IndexItemCommonEntry item;

        private final IOException exception;

        NewProcessError(IndexItemCommonEntry item, IOException exception) {
            this.item = Preconditions.checkNotNull(item, "item");
            this.exception = Preconditions.checkNotNull(exception, "exception");
        }

        IndexItemCommonEntry getItem() {
            return item;
        }

        IOException getException() {
            return exception;
        }

    }

    /**
     * IOException while handling a file the index already knows; the item carries the thumbprint
     * from the index entry.
     */
    static class OldProcessError {

        private final IndexItemCommonEntry item;

        private final IOException exception;

        OldProcessError(IndexItemCommonEntry item, IOException exception) {
            this.item = Preconditions.checkNotNull(item, "item");
            this.exception = Preconditions.checkNotNull(exception, "exception");
        }

        IndexItemCommonEntry getItem() {
            return item;
        }

        IOException getException() {
            return exception;
        }

    }

    /**
     * Structure events such as this are passed through in the order the entries arrive: online
     * they are rebuilt from scan entries, while offline and for scan errors they come from the
     * index.
     */
    static class Node {

        private final IndexNodeCommonEntry node;

        Node(IndexNodeCommonEntry node) {
            this.node = node;
        }

        IndexNodeCommonEntry getNode() {
            return node;
        }

    }

    static class Link {

        private final IndexLinkCommonEntry link;

        Link(IndexLinkCommonEntry link) {
            this.link = link;
        }

        IndexLinkCommonEntry getLink() {
            return link;
        }

    }

    static class NodeListingStart {

        private final IndexNodeListingStartMarkerEntry marker;

        NodeListingStart(IndexNodeListingStartMarkerEntry marker) {
            this.marker = marker;
        }

        IndexNodeListingStartMarkerEntry getMarker() {
            return marker;
        }

    }

    static class NodeListingEnd {

        private final IndexNodeListingEndMarkerEntry marker;

        NodeListingEnd(IndexNodeListingEndMarkerEntry marker) {
            this.marker = marker;
        }

        IndexNodeListingEndMarkerEntry getMarker() {
            return marker;
        }

    }

    static class NodeEnd {

        private final IndexNodeEndMarkerEntry marker;

        NodeEnd(IndexNodeEndMarkerEntry marker) {
            this.marker = marker;
        }

        IndexNodeEndMarkerEntry getMarker() {
            return marker;
        }

    }

    /**
     * Carries the mount path and whether the entries that follow come from the online or the
     * offline path; MountEnd repeats the same values.
     */
    static class MountStart {

        private final TreePath path;

        private final StubMount.State state;

        MountStart(TreePath path, StubMount.State state) {
            this.path = path;
            this.state = state;
        }

        TreePath getPath() {
            return path;
        }

        StubMount.State getState() {
            return state;
        }

    }

    static class MountEnd {

        private final TreePath path;

        private final StubMount.State state;

        MountEnd(TreePath path, StubMount.State state) {
            this.path = path;
            this.state = state;
        }

        TreePath getPath() {
            return path;
        }

        StubMount.State getState() {
            return state;
        }

    }

    /**
     * Collects handlers per event type and optional settings, then build() creates the
     * calculation. Several handlers may be added for one type, and they run in the order added.
     */
    static class Builder {

        private final StringResource stringResource;

        private final UUID accountId;

        private final StubMount mount;

        private final ArchivingTaskOptionsModel options;

        private final HandlerList.Builder<MountStart> mountStartHandlers;

        private final HandlerList.Builder<MountEnd> mountEndHandlers;

        private final HandlerList.Builder<OldStub> oldStubHandlers;

        private final HandlerList.Builder<OfflineStub> offlineStubHandlers;

        private final HandlerList.Builder<MismatchStub> mismatchStubHandlers;

        private final HandlerList.Builder<ModifiedStub> modifiedStubHandlers;

        private final HandlerList.Builder<NewStub> newStubHandlers;

        private final HandlerList.Builder<NonStub> nonStubHandlers;

        private final HandlerList.Builder<Node> nodeHandlers;

        private final HandlerList.Builder<Link> linkHandlers;

        private final HandlerList.Builder<NodeListingStart> nodeListingStartHandlers;

        private final HandlerList.Builder<NodeListingEnd> nodeListingEndHandlers;

        private final HandlerList.Builder<NodeEnd> nodeEndHandlers;

        private final HandlerList.Builder<RemovedStub> removedStubHandlers;

        private final HandlerList.Builder<NewScanError> newScanErrorHandlers;

        private final HandlerList.Builder<OldScanError> oldScanErrorHandlers;

        private final HandlerList.Builder<NewProcessError> newProcessErrorHandlers;

        private final HandlerList.Builder<OldProcessError> oldProcessErrorHandlers;

        private CancellationToken cancellationToken;

        private BooleanScanEntryVisitor scanExclusionFilter;

        /**
         * Starts every handler list empty and sets the defaults: a disabled cancellation token and
         * a scan filter that lets all entries through.
         */
        public Builder(StringResource stringResource, UUID accountId, StubMount mount, ArchivingTaskOptionsModel options) {
            mountStartHandlers = HandlerList.builder();
            mountEndHandlers = HandlerList.builder();
            oldStubHandlers = HandlerList.builder();
            offlineStubHandlers = HandlerList.builder();
            mismatchStubHandlers = HandlerList.builder();
            modifiedStubHandlers = HandlerList.builder();
            newStubHandlers = HandlerList.builder();
            nonStubHandlers = HandlerList.builder();
            nodeHandlers = HandlerList.builder();
            linkHandlers = HandlerList.builder();
            nodeListingStartHandlers = HandlerList.builder();
            nodeListingEndHandlers = HandlerList.builder();
            nodeEndHandlers = HandlerList.builder();
            removedStubHandlers = HandlerList.builder();
            newScanErrorHandlers = HandlerList.builder();
            oldScanErrorHandlers = HandlerList.builder();
            newProcessErrorHandlers = HandlerList.builder();
            oldProcessErrorHandlers = HandlerList.builder();
            cancellationToken = CancellationToken.DISABLED;
            scanExclusionFilter = BooleanScanEntryVisitor.ALL;
            this.stringResource = stringResource;
            this.accountId = accountId;
            this.mount = mount;
            this.options = options;
        }

        Builder cancellationToken(CancellationToken cancellationToken) {
            this.cancellationToken = cancellationToken;
            return this;
        }

        Builder onMountStart(Consumer<MountStart> handler) {
            mountStartHandlers.add(handler);
            return this;
        }

        Builder onMountEnd(Consumer<MountEnd> handler) {
            mountEndHandlers.add(handler);
            return this;
        }

        Builder onOldStub(Consumer<OldStub> handler) {
            oldStubHandlers.add(handler);
            return this;
        }

        Builder onOfflineStub(Consumer<OfflineStub> handler) {
            offlineStubHandlers.add(handler);
            return this;
        }

        Builder onMismatchStub(Consumer<MismatchStub> handler) {
            mismatchStubHandlers.add(handler);
            return this;
        }

        Builder onModifiedStub(Consumer<ModifiedStub> handler) {
            modifiedStubHandlers.add(handler);
            return this;
        }

        Builder onNewStub(Consumer<NewStub> handler) {
            newStubHandlers.add(handler);
            return this;
        }

        Builder onNonStub(Consumer<NonStub> handler) {
            nonStubHandlers.add(handler);
            return this;
        }

        Builder onRemovedStub(Consumer<RemovedStub> handler) {
            removedStubHandlers.add(handler);
            return this;
        }

        Builder onNode(Consumer<Node> handler) {
            nodeHandlers.add(handler);
            return this;
        }

        Builder onLink(Consumer<Link> handler) {
            linkHandlers.add(handler);
            return this;
        }

        Builder onNodeListingStart(Consumer<NodeListingStart> handler) {
            nodeListingStartHandlers.add(handler);
            return this;
        }

        Builder onNodeListingEnd(Consumer<NodeListingEnd> handler) {
            nodeListingEndHandlers.add(handler);
            return this;
        }

        Builder onNodeEnd(Consumer<NodeEnd> handler) {
            nodeEndHandlers.add(handler);
            return this;
        }

        Builder onNewScanError(Consumer<NewScanError> handler) {
            newScanErrorHandlers.add(handler);
            return this;
        }

        Builder onOldScanError(Consumer<OldScanError> handler) {
            oldScanErrorHandlers.add(handler);
            return this;
        }

        Builder onNewProcessError(Consumer<NewProcessError> handler) {
            newProcessErrorHandlers.add(handler);
            return this;
        }

        Builder onOldProcessError(Consumer<OldProcessError> handler) {
            oldProcessErrorHandlers.add(handler);
            return this;
        }

        /**
         * Applied to the storage scan of an online mount only; the offline path never consults it.
         */
        Builder scanExclusionFilter(BooleanScanEntryVisitor scanExclusionFilter) {
            this.scanExclusionFilter = scanExclusionFilter;
            return this;
        }

        /**
         * Each call builds fresh immutable lists from the handlers added so far, so handlers added
         * after build() do not reach the returned calculation.
         */
        MergeCalculation build() {
            return new MergeCalculation(stringResource,
                    accountId,
                    mount,
                    options,
                    cancellationToken,
                    scanExclusionFilter,
                    mountStartHandlers.build(),
                    mountEndHandlers.build(),
                    oldStubHandlers.build(),
                    offlineStubHandlers.build(),
                    mismatchStubHandlers.build(),
                    modifiedStubHandlers.build(),
                    newStubHandlers.build(),
                    nonStubHandlers.build(),
                    removedStubHandlers.build(),
                    nodeHandlers.build(),
                    linkHandlers.build(),
                    nodeListingStartHandlers.build(),
                    nodeListingEndHandlers.build(),
                    nodeEndHandlers.build(),
                    newScanErrorHandlers.build(),
                    oldScanErrorHandlers.build(),
                    newProcessErrorHandlers.build(),
                    oldProcessErrorHandlers.build());
        }

    }

    /**
     * Online classifier. It receives one change event per paired scan and index position and
     * routes it to structure, stub or error events. As an inner class it reads the outer options,
     * account id, mount and handler lists directly.
     */
    private class Visitor implements ChangeEventVisitor {

        private final BackupInput.Mount.FinderForStubbing backupItemFinderForStubbing;

        private final BackupInput.Mount.FinderForRehydration backupItemFinderForRehydration;

        private final StubMountInput storageInputMount;

        private final StubCandidateSelector selector;

        Visitor(BackupInput.Mount.FinderForStubbing backupItemFinderForStubbing, BackupInput.Mount.FinderForRehydration backupFinderForRehydration, StubMountInput storageInputMount, StubCandidateSelector selector) {
            this.backupItemFinderForStubbing = backupItemFinderForStubbing;
            this.backupItemFinderForRehydration = backupFinderForRehydration;
            this.storageInputMount = storageInputMount;
            this.selector = selector;
        }

        private void emitNewScanError(ScanError scanError) {
            newScanErrorHandlers.emit(new NewScanError(scanError));
        }

        private void emitOldScanError(IndexItemCommonEntry item, ScanError scanError) {
            oldScanErrorHandlers.emit(new OldScanError(item, scanError));
        }

        private void emitNewProcessError(IndexItemCommonEntry item, IOException exception) {
            newProcessErrorHandlers.emit(new NewProcessError(item, exception));
        }

        private void emitOldProcessError(IndexItemCommonEntry item, IOException exception) {
            oldProcessErrorHandlers.emit(new OldProcessError(item, exception));
        }

        /**
         * Final selection step for a stubbable file: the mount's stub candidate selector decides
         * between NewStub and a NonStub with reason "not selected".
         */
        private void emitCandidateStub(ScanItem scanItem, IndexItemCommonEntry indexItem) {
            if (selector.shouldEntryBeStubbed(scanItem)) {
                emitNewStub(indexItem);
            } else {
                emitNonStub(indexItem, "not selected");
            }
        }

        private void emitNonStub(IndexItemCommonEntry item, String reason) {
            nonStubHandlers.emit(new NonStub(item, reason));
        }

        private void emitNewStub(IndexItemCommonEntry item) {
            newStubHandlers.emit(new NewStub(item));
        }

        /**
         * The flag is read from the options at emit time, so every mismatch stub in one run gets
         * the same value.
         */
        private void emitMismatchStub(IndexItemCommonEntry item) {
            mismatchStubHandlers.emit(new MismatchStub(item, options.isRehydrateMismatchStubs()));
        }

        private void emitModifiedStub(IndexItemCommonEntry item) {
            modifiedStubHandlers.emit(new ModifiedStub(item, options.isRehydrateModifiedStubs()));
        }

        /**
         * Classifies one scan item. Both backup lookups run first: the thumbprint finder by path
         * and modification time, then the rehydration finder, which also takes that thumbprint.
         * indexEntryOptional is empty for files new to the index; it changes the outcome only for
         * unstubbed files without a backup copy and for how an IOException is reported.
         */
        private void emitItem(ScanItem scanItem, Optional<IndexItemCommonEntry> indexEntryOptional) {
            Thumbprint thumbprint = backupItemFinderForStubbing.find(scanItem.getPath(), scanItem.getLastModified());
            boolean foundInBackup = backupItemFinderForRehydration.find(scanItem.getPath(), scanItem.getLastModified(), thumbprint);
            try {
                MountInput.StubResult result = storageInputMount.readStub(scanItem);
                // An unstubbed file without a real thumbprint or without a backup copy cannot be
                // stubbed; an indexed one becomes a RemovedStub, a new one a NonStub. Example:
                // thumbprint found, rehydration finder returns false, index entry present, so
                // RemovedStub.
                if (!result.isStubbed()) {
                    if (thumbprint.isNoneOrEmbedded() || !foundInBackup) {
                        if (indexEntryOptional.isPresent()) {
                            emitRemovedStub(indexEntryOptional.get());
                        } else {
                            emitNonStub(createItem(scanItem), "no thumbprint");
                        }
                    } else {
                        // For a backed-up file, readStub first decides whether the file can be
                        // stubbed at all; only then is the candidate selector asked.
                        if (result.isStubbable()) {
                            emitCandidateStub(scanItem, createItem(scanItem).thumbprint(thumbprint));
                        } else {
                            emitNonStub(createItem(scanItem), result.getWhyNot());
                        }
                    }
                } else {
                    // Already a stub: verifying it against the account decides the event. Success
                    // gives an OldStub with a computed state; the two verification exceptions give
                    // a MismatchStub or a ModifiedStub. All three carry the thumbprint stored in
                    // the stub, not the one from the backup lookup.
                    Stub stub = result.getStub();
                    try {
                        stub.verify(accountId);
                        emitOldStub(calculateOldStubState(scanItem, foundInBackup), scanItem.getSizeOnDisk(), createItem(scanItem).thumbprint(stub.getThumbprint()));
                    } catch (StubAccountMismatchException ex) {
                        emitMismatchStub(createItem(scanItem).thumbprint(stub.getThumbprint()));
                    } catch (StubModifiedException ex) {
                        emitModifiedStub(createItem(scanItem).thumbprint(stub.getThumbprint()));
                    }
                }
            } catch (IOException ex) {
                // An IOException inside the try becomes a NewProcessError with no thumbprint for a
                // file without an index entry. An indexed file gets an OldProcessError carrying
                // the thumbprint from its index entry.
                if (!indexEntryOptional.isPresent()) {
                    emitNewProcessError(createItem(scanItem), ex);
                } else {
                    emitOldProcessError(createItem(scanItem).thumbprint(indexEntryOptional.get().getThumbprint()), ex);
                }
            }
        }

        /**
         * The first matching rule wins. Rehydrate all; else rehydrate if absent from the backup;
         * else rehydrate if the rehydrate selector does not keep it stubbed; else reclaim if the
         * file still occupies disk and is still a stub candidate; else keep.
         */
        private OldStub.State calculateOldStubState(ScanItem scanItem, boolean foundInBackup) {
            OldStub.State state;
            if (options.isRehydrateExistingStubs()) {
                state = OldStub.State.REHYDRATE_EXISTING_STUBS;
            } else if (options.isRehydrateExistingStubsNotFoundInBackup() && !foundInBackup) {
                state = OldStub.State.REHYDRATE_EXISTING_STUBS_NOT_FOUND_IN_BACKUP;
            } else if (options.isRehydrateExistingStubsNotInSelection() && !mount.getRehydrateCandidateSelector().shouldEntryRemainStubbed(scanItem)) {
                state = OldStub.State.REHYDRATE_EXISTING_STUBS_NOT_FOUND_IN_SELECTION;
            } else if (scanItem.getSizeOnDisk() > 0L && selector.shouldEntryBeStubbed(scanItem)) {
                state = OldStub.State.RECLAIM_STUB;
            } else {
                state = OldStub.State.KEEP;
            }
            // The override only downgrades the not-in-backup case. With both flags on and
            // foundInBackup false, the state becomes KEEP and a localized warning with the display
            // path is logged; the other REHYDRATE states are left as chosen.
            if (options.isOverrideRehydrateUnselected() && state == OldStub.State.REHYDRATE_EXISTING_STUBS_NOT_FOUND_IN_BACKUP) {
                LOGGER.warn(stringResource.format("stublet.ensure.item.in.backup.0", scanItem.getPath().getDisplayPath(File.separator)));
                state = OldStub.State.KEEP;
            }
            return state;
        }

        /**
         * Builds the index form of a scan item with id 0, state text "STANDARD" and
         * Thumbprint.NONE; callers that know a thumbprint attach it with thumbprint(...).
         */
        private IndexItemCommonEntry createItem(ScanItem scanItem) {
            return new IndexItemCommonEntry(0, scanItem.getPath(), scanItem.getChangeTime(), scanItem.getLastModified(), scanItem.getLastAccessed(), scanItem.getSize(), "STANDARD", Thumbprint.NONE,
                    scanItem.getExtra());
        }

        /**
         * Handles a scan entry that has no matching index entry. Items are classified by emitItem
         * with an empty index entry, errors become NewScanError, and structure entries are
         * re-emitted as index entries.
         */
        private void processNew(ScanEntry scanEntry) {
            scanEntry.accept(new ScanEntryVisitor() {

                @Override
                public void visit(ScanItem scanItem) {
                    emitItem(scanItem, Optional.empty());
                }

                @Override
                public void visit(ScanError scanError) {
                    emitNewScanError(scanError);
                }

                @Override
                public void visit(ScanNode scanNode) {
                    emitNode(scanNode);
                }

                @Override
                public void visit(ScanNodeLink nodeLink) {
                    emitLink(nodeLink);
                }

                @Override
                public void visit(ScanNodeListingStart listingStart) {
                    emitNodeListingStart(listingStart);
                }

                @Override
                public void visit(ScanNodeListingEnd listingEnd) {
                    emitNodeListingEnd(listingEnd);
                }

                @Override
                public void visit(ScanNodeEnd nodeEnd) {
                    emitNodeEnd(nodeEnd);
                }

            });
        }

        /**
         * Handles a scan entry paired with an index entry. The index entry's type picks the branch
         * and the scan entry is cast to the matching scan type, so a pair of different kinds
         * throws ClassCastException. Classification and emitted data come from the scan side.
         */
        private void processOld(ScanEntry scanEntry, IndexEntry indexEntry) {
            indexEntry.accept(new IndexEntryVisitor() {

                @Override
                public void visit(IndexItemCommonEntry indexItemEntry) {
                    emitItem((ScanItem) scanEntry, Optional.of(indexItemEntry));
                }

                @Override
                public void visit(IndexLinkCommonEntry indexLinkEntry) {
                    emitLink((ScanNodeLink) scanEntry);
                }

                @Override
                public void visit(IndexNodeCommonEntry indexNodeEntry) {
                    emitNode((ScanNode) scanEntry);
                }

                @Override
                public void visit(IndexNodeListingStartMarkerEntry entry) {
                    emitNodeListingStart((ScanNodeListingStart) scanEntry);
                }

                @Override
                public void visit(IndexNodeListingEndMarkerEntry entry) {
                    emitNodeListingEnd((ScanNodeListingEnd) scanEntry);
                }

                @Override
                public void visit(IndexNodeEndMarkerEntry entry) {
                    emitNodeEnd((ScanNodeEnd) scanEntry);
                }
            });
        }

        /**
         * The scan entry exists only in storage, so it is processed from the scan side alone.
         */
        @Override
        public void visit(AddedChangeEvent addedChangeEvent) {
            processNew(addedChangeEvent.getScanEntry());
        }

        /**
         * Handled the same way as an added entry, from the scan entry the event carries.
         */
        @Override
        public void visit(DeletedChangeEvent deletedChangeEvent) {
            processNew(deletedChangeEvent.getScanEntry());
        }

        /**
         * Unchanged pairs also go through processOld, so an unchanged stub is read and classified
         * again on every run.
         */
        @Override
        public void visit(NoChangeEvent noChangeEvent) {
            processOld(noChangeEvent.getScanEntry(), noChangeEvent.getIndexEntry());
        }

        /**
         * Metadata and data changes of an item are treated like unchanged items; the stub read
         * decides the event, not the kind of change.
         */
        @Override
        public void visit(ItemMetaChangeEvent metaChangeEvent) {
            processOld(metaChangeEvent.getScanItem(), metaChangeEvent.getIndexItem());
        }

        @Override
        public void visit(ItemDataChangeEvent dataChangeEvent) {
            processOld(dataChangeEvent.getScanItem(), dataChangeEvent.getIndexItem());
        }

        /**
         * Link metadata changes are emitted from the scan side without consulting the index entry.
         */
        @Override
        public void visit(LinkMetaChangeEvent metaChangeEvent) {
            emitLink(metaChangeEvent.getScanLink());
        }

        /**
         * This visitor has no handling for a missing item; such an event aborts the whole run with
         * an IllegalStateException.
         */
        @Override
        public void visit(ItemMissingChangeEvent missingChangeEvent) {
            throw new IllegalStateException("missing");
        }

        /**
         * Only an item entry produces a RemovedStub here; other index entry kinds are left to the
         * AbstractIndexEntryVisitor defaults.
         */
        @Override
        public void visit(RemovedChangeEvent removedChangeEvent) {
            removedChangeEvent.getIndexEntry().accept(new AbstractIndexEntryVisitor() {

                @Override
                public void visit(IndexItemCommonEntry indexItemEntry) {
                    emitRemovedStub(indexItemEntry);
                }

            });
        }

        /**
         * Without an index entry the error is reported as new. With one, the index data stands in
         * for the unreadable scan data: an item becomes an OldScanError in the OLD_STUB_SCAN_ERROR
         * state, links and nodes are emitted as UNCHANGED, and markers pass through so the tree
         * structure stays complete.
         */
        @Override
        public void visit(ErrorChangeEvent errorChangeEvent) {
            ScanError scanError = errorChangeEvent.getScanError();
            Optional<IndexEntry> indexEntryOptional = errorChangeEvent.getIndexEntry();
            if (!indexEntryOptional.isPresent()) {
                emitNewScanError(scanError);
            } else {
                indexEntryOptional.get().accept(new AbstractIndexEntryVisitor() {
                    @Override
                    public void visit(IndexItemCommonEntry entry) {
                        emitOldScanError(entry.state(ArchiveEntryState.OLD_STUB_SCAN_ERROR.indexEntryState()), scanError);
                    }

                    @Override
                    public void visit(IndexLinkCommonEntry entry) {
                        emitLink(entry.state(IndexEntryState.UNCHANGED));
                    }

                    @Override
                    public void visit(IndexNodeCommonEntry entry) {
                        emitNode(entry.state(IndexEntryState.UNCHANGED));
                    }

                    @Override
                    public void visit(IndexNodeListingStartMarkerEntry entry) {
                        emitNodeListingStart(entry);
                    }

                    @Override
                    public void visit(IndexNodeListingEndMarkerEntry entry) {
                        emitNodeListingEnd(entry);
                    }

                    @Override
                    public void visit(IndexNodeEndMarkerEntry entry) {
                        emitNodeEnd(entry);
                    }

                });
            }
        }

        /**
         * Events reach handlers in the order the producer yields them.
         */
        void process(Iterator<ScanEntry> storageEntries, IndexEntryIterator archiveEntries) {

            // compares the archive index with the storage scan and yields one change event per entry
            ChangeEventProducer changeEventProducer = new ChangeEventProducer(archiveEntries, storageEntries, ScanEntryUpdater.IDENTITY,
                    DisabledUnchangedOptimizationCheck.fromSelectionModel(SelectionModel.EMPTY), BackupExtraMode.AUTO, PayloadMissingEntryClassifier.ALL_PRESENT, DeletionItemChecker.EMPTY);

            // Cancellation is checked before each event; event.accept calls back into the matching
            // visit overload of this visitor.
            for (ChangeEvent event : changeEventProducer) {
                cancellationToken.check();
                event.accept(this);
            }
        }

    }

    /**
     * Offline classifier over index entries alone; structure entries are emitted as they appear in
     * the index.
     */
    private class OfflineVisitor implements IndexEntryVisitor {

        private final BackupInput.Mount.FinderForStubbing backupItemFinderForStubbing;

        private final BackupInput.Mount.FinderForRehydration backupItemFinderForRehydration;

        OfflineVisitor(BackupInput.Mount.FinderForStubbing backupItemFinderForStubbing, BackupInput.Mount.FinderForRehydration backupItemFinderForRehydration) {
            this.backupItemFinderForStubbing = backupItemFinderForStubbing;
            this.backupItemFinderForRehydration = backupItemFinderForRehydration;
        }

        @Override
        public void visit(IndexItemCommonEntry indexItemEntry) {
            // Same two backup lookups as the online path, but keyed by the index entry's path and
            // modification time.
            Thumbprint thumbprint = backupItemFinderForStubbing.find(indexItemEntry.getPath(), indexItemEntry.getLastModified());
            boolean foundInBackup = backupItemFinderForRehydration.find(indexItemEntry.getPath(), indexItemEntry.getLastModified(), thumbprint);
            // Removal needs both conditions: no real thumbprint and no backup copy. Example:
            // Thumbprint.NONE with the rehydration finder returning true gives an OfflineStub;
            // NONE with false gives a RemovedStub.
            if (thumbprint.isNoneOrEmbedded() && !foundInBackup) {
                emitRemovedStub(indexItemEntry);
            } else {
                emitOfflineStub(indexItemEntry);
            }
        }

        @Override
        public void visit(IndexLinkCommonEntry indexLinkEntry) {
            emitLink(indexLinkEntry);
        }

        @Override
        public void visit(IndexNodeCommonEntry indexNodeEntry) {
            emitNode(indexNodeEntry);
        }

        @Override
        public void visit(IndexNodeListingStartMarkerEntry entry) {
            emitNodeListingStart(entry);
        }

        @Override
        public void visit(IndexNodeListingEndMarkerEntry entry) {
            emitNodeListingEnd(entry);
        }

        @Override
        public void visit(IndexNodeEndMarkerEntry entry) {
            emitNodeEnd(entry);
        }

    }

}
