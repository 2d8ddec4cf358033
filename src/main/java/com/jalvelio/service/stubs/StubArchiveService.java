package com.jalvelio.service.stubs;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.index.IndexItemCommonEntry;
import com.google.common.collect.Streams;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Picks, from the uploaded archive, the items the local drives still hold in full: new stubs and
 * old stubs whose local data is to be reclaimed.
 */
@Component
class StubArchiveService {

    private static final Logger LOGGER = LoggerFactory.getLogger(StubArchiveService.class);

    /**
     * When createNewStubs is false, only old stubs are stubbed again; files the scan chose as new
     * stubs keep their data.
     */
    StubInput.Factory create(boolean createNewStubs) {
        return new Factory(createNewStubs);
    }

    private static class Input implements StubInput {
        private final List<StubInput.Mount> mounts;

        Input(List<StubInput.Mount> mounts) {
            this.mounts = mounts;
        }

        @Override
        public Iterable<StubInput.Mount> getMounts() {
            return mounts;
        }
    }

    private static class Factory implements StubInput.Factory {
        private final boolean createNewStubs;

        Factory(boolean createNewStubs) {
            this.createNewStubs = createNewStubs;
        }

        /**
         * Only archive mounts that have a non-empty local mount at the same path are kept, in
         * archive order. Other archive mounts are skipped.
         */
        @Override
        public StubInput create(StorageInput storageInput, ArchiveInput archiveInput) {
            // Empty storage mounts are dropped: an offline mount has no local files to stub.
            Map<TreePath, StorageInput.Mount> storageMap = storageInput
                    .getMounts()
                    .stream()
                    .filter(((Predicate<StorageInput.Mount>) StorageInput.Mount::isEmpty).negate())
                    .collect(Collectors.toMap(StorageInput.Mount::getPath, Function.identity()));
            List<StubInput.Mount> mounts = archiveInput
                    .getMounts()
                    .stream()
                    .filter(m -> storageMap.containsKey(m.getPath()))
                    .map(m -> new Mount(storageMap.get(m.getPath()), m))
                    .collect(Collectors.toList());
            return new Input(mounts);
        }

        /**
         * Maps an archive state to the stubbing state, or empty for items that are not stubbed.
         */
        private Optional<StubInput.Mount.Entry.State> stubState(IndexItemCommonEntry item) {
            switch (ArchiveEntryState.valueOf(item.getState())) {
                case NEW_STUB:
                    return createNewStubs ? Optional.of(StubInput.Mount.Entry.State.NEW_STUB) : Optional.empty();
                case PARTIAL_STUB:
                    return Optional.of(StubInput.Mount.Entry.State.OLD_STUB);
                // Any other archive state is never stubbed, whatever createNewStubs says.
                default:
                    return Optional.empty();
            }
        }

        private class Mount implements StubInput.Mount {
            private final StorageInput.Mount storageMount;
            private final ArchiveInput.Mount archiveMount;

            Mount(StorageInput.Mount storageMount, ArchiveInput.Mount archiveMount) {
                this.storageMount = storageMount;
                this.archiveMount = archiveMount;
            }

            @Override
            public TreePath getPath() {
                // Archive and storage mounts were paired by equal path, so either path would do.
                return storageMount.getPath();
            }

            /**
             * Reads the archive index as the stream is consumed, so it must be read through once.
             */
            @Override
            public Stream<StubInput.Mount.Entry> getEntries() {
                // Only IndexItemCommonEntry entries can be stubbed. Any other index entry is
                // dropped.
                return Streams.stream(archiveMount.getEntries())
                        .filter(IndexItemCommonEntry.class::isInstance)
                        .map(IndexItemCommonEntry.class::cast)
                        .flatMap(item -> Streams.stream(stubState(item).map(state -> new Entry(item, state))));
            }

            private class Entry implements StubInput.Mount.Entry {
                private final IndexItemCommonEntry item;
                private final State state;

                Entry(IndexItemCommonEntry item, State state) {
                    this.item = item;
                    this.state = state;
                }

                @Override
                public TreePath getPath() {
                    return item.getPath();
                }

                @Override
                public State getState() {
                    return state;
                }

                @Override
                public long size() {
                    // The size recorded in the archived thumbprint, not the current size of the
                    // local file.
                    return item.getThumbprint().getSize();
                }

                /**
                 * Hands the archived last modified time and thumbprint to the storage with the
                 * path, so the stub records what the archive holds.
                 */
                @Override
                public long stub() throws IOException {
                    LOGGER.debug("Stubbing {} ({})", item.getPath(), state);
                    return storageMount.stub(item.getPath(), item.getLastModified(), item.getThumbprint());
                }
            }
        }
    }
}
