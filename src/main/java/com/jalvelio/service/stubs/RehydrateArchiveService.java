/*
 * Selects which items of an interim archive are to be rehydrated and writes every other index
 * entry straight through to the archive's final output. create builds a selector that always
 * covers the selected-stub states and, on request, account mismatches, and returns a Factory
 * holding it. The Factory pairs each archive mount with the non-empty storage mount of the same
 * path. Each resulting Mount streams only the selected items as entries and writes the rest to the
 * final output as the stream is consumed. Each entry then reports back: succeeded calls removeItem
 * on the final output, failed writes the item, and confirmStubRehydration can ask the storage
 * mount whether the item was rehydrated. A Mount can also compare its volume's free space against
 * a threshold, and a negative threshold turns that check off.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.format.BytesToSize;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.index.BooleanIndexEntryVisitor;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.scan.ItemRehydrationInput;
import com.google.common.collect.Streams;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class RehydrateArchiveService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RehydrateArchiveService.class);

    private final StringResource strRes;

    /**
     * Set on the shared instance by every create call; the factories read their own copies instead
     * of these fields.
     */
    private long freeSpaceThreshold;
    private FileService fileService;

    @Autowired
    RehydrateArchiveService(StringResource strRes) {
        this.strRes = strRes;
    }

    /**
     * This stores the threshold and file service on the shared singleton; each returned factory
     * also keeps its own copy, so a later call does not change them for factories already returned.
     */
    RehydrateInput.Factory create(boolean rehydrateMismatchStubs, boolean rehydrationConfirmationEnabled,
                                  long freeSpaceThreshold, FileService fileService) {
        this.freeSpaceThreshold = freeSpaceThreshold;
        this.fileService = fileService;
        // The selected-stub selector is always used; with rehydrateMismatchStubs true, an
        // account-mismatch item is also selected.
        RehydrationSelector selector = new RehydrateSelectedStubSelector();
        if (rehydrateMismatchStubs) {
            selector = selector.or(new RehydrateMismatchStubSelector());
        }
        // The threshold and file service are assigned to the new factory's fields after
        // construction rather than passed to its constructor.
        Factory factory = new Factory(selector, rehydrationConfirmationEnabled);
        factory.freeSpaceThreshold = freeSpaceThreshold;
        factory.fileService = fileService;
        return factory;
    }

    /**
     * Chooses items for rehydration; or joins two selectors, and EMPTY leaves the other side
     * unchanged in either position.
     */
    private interface RehydrationSelector {
        RehydrationSelector EMPTY = new RehydrationSelector() {
            @Override
            public boolean shouldBeRehydrated(IndexItemCommonEntry item) {
                return false;
            }

            @Override
            public RehydrationSelector or(RehydrationSelector other) {
                // optimization
                return other;
            }
        };

        boolean shouldBeRehydrated(IndexItemCommonEntry item);

        default RehydrationSelector or(RehydrationSelector other) {
            if (other == EMPTY) {
                return this; // optimization
            }
            // The combined test short-circuits, so the second selector, and its reason log, runs
            // only when the first declines; at most one reason is logged per item.
            return item -> shouldBeRehydrated(item) || other.shouldBeRehydrated(item);
        }
    }

    private static class Input implements RehydrateInput {
        private final List<Mount> mounts;

        Input(List<Mount> mounts) {
            this.mounts = mounts;
        }

        @Override
        public Iterable<Mount> getMounts() {
            return mounts;
        }
    }

    /**
     * Selects items whose archive state is NOT_IN_SELECTION, NOT_IN_BACKUP or MODIFIED_STUB and
     * logs the reason; every other state, ACCOUNT_MISMATCH included, is not selected here.
     */
    private class RehydrateSelectedStubSelector implements RehydrationSelector {
        @Override
        public boolean shouldBeRehydrated(IndexItemCommonEntry item) {
            ArchiveEntryState state = ArchiveEntryState.valueOf(item.getState());
            switch (state) {
                case NOT_IN_SELECTION:
                    logReason(item, "stublet.not.in.archive.selection");
                    return true;
                case NOT_IN_BACKUP:
                    logReason(item, "stublet.not.in.backup");
                    return true;
                case MODIFIED_STUB:
                    logReason(item, "stublet.modified");
                    return true;
                default:
                    return false;
            }
        }
    }

    private class RehydrateMismatchStubSelector implements RehydrationSelector {
        @Override
        public boolean shouldBeRehydrated(IndexItemCommonEntry item) {
            if (ArchiveEntryState.valueOf(item.getState()) == ArchiveEntryState.ACCOUNT_MISMATCH) {
                logReason(item, "stublet.account.mismatch");
                return true;
            }
            return false;
        }
    }

    /**
     * Logs the item's display path together with the localized text looked up by reasonKey.
     */
    private void logReason(IndexItemCommonEntry item, String reasonKey) {
        LOGGER.info(strRes.format("stublet.rehydrating.0.1",
                item.getPath().getDisplayPath(File.separator),
                strRes.getString(reasonKey)));
    }

    private class Factory implements RehydrateInput.Factory {
        private final RehydrationSelector selector;
        private final boolean rehydrationConfirmationEnabled;
        private long freeSpaceThreshold;
        private FileService fileService;

        Factory(RehydrationSelector selector, boolean rehydrationConfirmationEnabled) {
            this.selector = selector;
            this.rehydrationConfirmationEnabled = rehydrationConfirmationEnabled;
        }

        @Override
        public RehydrateInput create(StorageInput storageInput, InterimArchive archiveInput) {
            // Storage mounts that report isEmpty are left out; Collectors.toMap throws
            // IllegalStateException if two of the remaining storage mounts share a path.
            Map<TreePath, StorageInput.Mount> storageMap = storageInput
                    .getMounts()
                    .stream()
                    .filter(((Predicate<StorageInput.Mount>) StorageInput.Mount::isEmpty).negate())
                    .collect(Collectors.toMap(StorageInput.Mount::getPath, Function.identity()));
            // An archive mount with no matching non-empty storage mount gets no Mount, so its
            // entries are never streamed or written here.
            List<RehydrateInput.Mount> mounts = archiveInput
                    .getMounts()
                    .stream()
                    .filter(m -> storageMap.containsKey(m.getPath()))
                    .map(m -> new Mount(storageMap.get(m.getPath()), m, m.getFinalMountOutput(), selector))
                    .collect(Collectors.toList());
            return new Input(mounts);
        }

        private class Mount implements RehydrateInput.Mount {
            private final StorageInput.Mount storageMount;
            private final InterimArchive.Mount archiveInputMount;
            private final InterimArchive.FinalMountOutput archiveFinalMountOutput;
            private final RehydrationSelector selector;
            private final String mountPath;

            Mount(StorageInput.Mount storageMount, InterimArchive.Mount archiveInputMount,
                  InterimArchive.FinalMountOutput archiveFinalMountOutput,
                  RehydrationSelector selector) {
                this.storageMount = storageMount;
                this.archiveInputMount = archiveInputMount;
                this.archiveFinalMountOutput = archiveFinalMountOutput;
                this.selector = selector;
                this.mountPath = storageMount.getPath().getDisplayPath(File.separator);
            }

            @Override
            public void freeSpaceCheck() {
                // A negative threshold disables the check; with a threshold of 1 GiB and 500 MiB
                // free, the check throws and reports both sizes.
                if (Factory.this.freeSpaceThreshold < 0) {
                    return;
                }

                long freeSpace = Factory.this.fileService.getFreeSpace(mountPath);
                if (freeSpace < Factory.this.freeSpaceThreshold) {
                    throw new RehydrationAbortedException(strRes.format("volume.0.has.less.than.1.2.space.remaining",
                            mountPath, BytesToSize.format(Factory.this.freeSpaceThreshold),
                            BytesToSize.format(freeSpace)));
                }
            }

            @Override
            public TreePath getPath() {
                return storageMount.getPath();
            }

            private RehydrateInput.Mount.Entry create(IndexItemCommonEntry entry) {
                return new Entry(storageMount, entry);
            }

            /**
             * Returns true only for items the selector picks. Links, nodes, listing markers and
             * unselected items are written to the final output and filtered out, so those writes
             * happen only as getEntries is consumed, in stream order.
             */
            private boolean propagateItemsForRehydration(IndexEntry entry) {
                return entry.accept(new BooleanIndexEntryVisitor() {
                    @Override
                    public boolean visit(IndexItemCommonEntry entry) {
                        if (selector.shouldBeRehydrated(entry)) {
                            return true;
                        } else {
                            archiveFinalMountOutput.writeItem(entry);
                            return false;
                        }
                    }

                    @Override
                    public boolean visit(IndexLinkCommonEntry entry) {
                        archiveFinalMountOutput.writeLink(entry);
                        return false;
                    }

                    @Override
                    public boolean visit(IndexNodeCommonEntry entry) {
                        archiveFinalMountOutput.writeNode(entry);
                        return false;
                    }

                    @Override
                    public boolean visit(IndexNodeListingStartMarkerEntry entry) {
                        archiveFinalMountOutput.writeNodeListingStart(entry);
                        return false;
                    }

                    @Override
                    public boolean visit(IndexNodeListingEndMarkerEntry entry) {
                        archiveFinalMountOutput.writeNodeListingEnd(entry);
                        return false;
                    }

                    @Override
                    public boolean visit(IndexNodeEndMarkerEntry entry) {
                        archiveFinalMountOutput.writeNodeEnd(entry);
                        return false;
                    }
                });
            }

            @Override
            public Stream<RehydrateInput.Mount.Entry> getEntries() {
                // The cast holds because only the item visit can return true.
                return Streams.stream(archiveInputMount.getEntries())
                        .filter(this::propagateItemsForRehydration)
                        .map(IndexItemCommonEntry.class::cast)
                        .map(this::create);
            }

            private class Entry implements RehydrateInput.Mount.Entry {
                private final StorageInput.Mount mountInput;
                private final IndexItemCommonEntry item;

                private Entry(StorageInput.Mount mountInput, IndexItemCommonEntry item) {
                    this.mountInput = mountInput;
                    this.item = item;
                }

                @Override
                public TreePath getPath() {
                    return item.getPath();
                }

                @Override
                public long size() {
                    return item.getThumbprint().getSize();
                }

                @Override
                public ItemRehydrationInput openItem(TreePath treePath) throws IOException {
                    return mountInput.openItemRehydrationInput(treePath);
                }

                @Override
                public void confirmStubRehydration() throws IOException {
                    // With confirmation disabled, the entry is taken as rehydrated without asking
                    // the storage mount.
                    if (!rehydrationConfirmationEnabled) {
                        return;
                    }
                    // StubRehydrationFailedException is raised when the storage mount reports the
                    // item as not rehydrated.
                    if (!mountInput.isItemRehydrated(getPath())) {
                        throw new StubRehydrationFailedException(getPath());
                    }
                }

                @Override
                public void succeeded() {
                    archiveFinalMountOutput.removeItem(item);
                }

                @Override
                public void failed() {
                    archiveFinalMountOutput.writeItem(item);
                }
            }
        }
    }

    /**
     * An IOException so it fits confirmStubRehydration's throws clause; it is non-static so it can
     * use strRes for its message.
     */
    class StubRehydrationFailedException extends IOException {
        StubRehydrationFailedException(TreePath path) {
            super(strRes.format("stublet.still.stubbed", path.getDisplayPath(File.separator)));
        }
    }
}
