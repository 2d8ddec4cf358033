/*
 * Bundles what one mount needs while it is stubbed or rehydrated: its tree path, whether it is
 * online or offline, the storage, archive and backup inputs, the archive output and the two
 * candidate selectors. Callers read these through getters, and the backup mounts are reached only
 * through the finders they hand out. Closing the bundle closes the two backup mounts and the
 * archive output mount; the storage and archive input mounts are not closed here. State supplies
 * the localized start and end messages for processing the mount.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.common.Closeables;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

class StubMount implements Closeable {

    private final TreePath path;
    private final StubMount.State state;
    private final StorageInput.Mount storageInputMount;
    private final ArchiveInput.Mount archiveInputMount;
    private final BackupInputMountForStubbing backupInputMountForStubbing;
    private final BackupInputMountForRehydration backupInputMountForRehydration;
    private final ArchiveOutput.Mount archiveOutputMount;
    private final StubCandidateSelector stubCandidateSelector;
    private final RehydrateCandidateSelector rehydrateCandidateSelector;

    /**
     * Backup input view used while stubbing; its close() declares no checked exception, which lets
     * StubMount.close adapt it to Closeable through a method reference.
     */
    interface BackupInputMountForStubbing extends AutoCloseable {

        BackupInput.Mount.FinderForStubbing getFinderForStubbing();

        @Override
        void close();
    }

    interface BackupInputMountForRehydration extends AutoCloseable {

        BackupInput.Mount.FinderForRehydration getFinderForRehydration();

        @Override
        void close();

        /**
         * Wraps this mount so that its finder is narrowed by an extra condition, leaving this
         * mount itself untouched. The wrapper builds the combined finder anew, via and, on every
         * getFinderForRehydration call, and closing the wrapper closes this mount too.
         */
        default BackupInputMountForRehydration filter(BackupInput.Mount.FinderForRehydration finder) {
            // Captured because inside the anonymous class "this" would mean the wrapper, and
            // calling getFinderForRehydration on it would recurse forever.
            final BackupInputMountForRehydration self = this;

            return new BackupInputMountForRehydration() {
                @Override
                public BackupInput.Mount.FinderForRehydration getFinderForRehydration() {
                    return self.getFinderForRehydration().and(finder);
                }

                @Override
                public void close() {
                    self.close();
                }
            };
        }
    }

    StubMount(
            TreePath path,
            StubMount.State state,
            StorageInput.Mount storageInputMount,
            ArchiveInput.Mount archiveInputMount,
            BackupInputMountForStubbing backupInputMountForStubbing,
            BackupInputMountForRehydration backupInputMountForRehydration,
            ArchiveOutput.Mount archiveOutputMount,
            StubCandidateSelector stubCandidateSelector,
            RehydrateCandidateSelector rehydrateCandidateSelector) {
        this.path = path;
        this.state = state;
        this.storageInputMount = storageInputMount;
        this.archiveInputMount = archiveInputMount;
        this.backupInputMountForStubbing = backupInputMountForStubbing;
        this.backupInputMountForRehydration = backupInputMountForRehydration;
        this.archiveOutputMount = archiveOutputMount;
        this.stubCandidateSelector = stubCandidateSelector;
        this.rehydrateCandidateSelector = rehydrateCandidateSelector;
    }

    TreePath getPath() {
        return path;
    }

    StubMount.State getState() {
        return state;
    }

    StorageInput.Mount getStorageInputMount() {
        return storageInputMount;
    }

    ArchiveInput.Mount getArchiveInputMount() {
        return archiveInputMount;
    }

    BackupInput.Mount.FinderForStubbing getBackupInputMountThumbprintFinderForStubbing() {
        return backupInputMountForStubbing.getFinderForStubbing();
    }

    BackupInput.Mount.FinderForRehydration getBackupInputMountItemFinderForRehydration() {
        return backupInputMountForRehydration.getFinderForRehydration();
    }

    StubCandidateSelector getStubCandidateSelector() {
        return stubCandidateSelector;
    }

    RehydrateCandidateSelector getRehydrateCandidateSelector() {
        return rehydrateCandidateSelector;
    }

    ArchiveOutput.Mount getArchiveOutputMount() {
        return archiveOutputMount;
    }

    @Override
    public void close() throws IOException {
        // The backup mounts extend AutoCloseable rather than Closeable, so method references adapt
        // them to the Closeable array; archiveOutputMount is already a Closeable. They are listed
        // in the order stubbing mount, rehydration mount, archive output.
        Closeables.close(Arrays.asList(new Closeable[]{
                backupInputMountForStubbing::close,
                backupInputMountForRehydration::close,
                archiveOutputMount
        }));
    }

    /**
     * Each constant pairs the message for the start of processing a mount with the one for its
     * end; both format a string-resource key with the mount's display path rendered using
     * File.separator.
     */
    enum State {
        ONLINE(
                (strRes, path) ->
                        strRes.format("stublet.started.processing.online.mount.0", path.getDisplayPath(File.separator)),
                (strRes, path) ->
                        strRes.format("stublet.completed.processing.online.mount.0", path.getDisplayPath(File.separator))
        ),
        OFFLINE(
                (strRes, path) ->
                        strRes.format("stublet.started.processing.offline.mount.0", path.getDisplayPath(File.separator)),
                (strRes, path) ->
                        strRes.format("stublet.completed.processing.offline.mount.0", path.getDisplayPath(File.separator))
        ),

        ;

        private final StubMount.Message mountStartMessage;
        private final StubMount.Message mountEndMessage;

        State(StubMount.Message mountStartMessage, StubMount.Message mountEndMessage) {
            this.mountStartMessage = mountStartMessage;
            this.mountEndMessage = mountEndMessage;
        }

        StubMount.Message getMountStartMessage() {
            return mountStartMessage;
        }

        StubMount.Message getMountEndMessage() {
            return mountEndMessage;
        }
    }

    /**
     * Formatter used by State that turns a string resource and a mount path into display text.
     */
    interface Message {
        String format(StringResource strRes, TreePath path);
    }
}
