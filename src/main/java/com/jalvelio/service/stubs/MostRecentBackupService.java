/*
 * Builds a backup input from the most recent online backup on a backup server, so callers can look
 * up each mount's indexed entries by path and modification time when stubbing or rehydrating.
 * createFactory captures a cancellation token, settings, a server resolver and a telemetry session
 * in a Factory. Its create method assembles an entity store from the entity manager, finder and
 * downloader services and asks that store for the most recent online backup; when there is none it
 * throws NoBackupFoundException. For each mount entry of that backup it queries the server for
 * missing files and hands the index path and backup key to the mount service. It then wraps both
 * in a Mount whose entry stream drops unusable, missing and deleted items. Closing the returned
 * input closes every mount it built.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.BackupServer;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.Runnables;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.deletions.DeletionItemChecker;
import com.jalvelio.deletions.DeletionItemCheckerFactory;
import com.jalvelio.index.IndexEntryState;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.progress.Progress;
import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.google.common.collect.Streams;
import com.talrotro.telemetry.TelemetrySession;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class MostRecentBackupService {

    private static final Logger LOGGER = LoggerFactory.getLogger(MostRecentBackupService.class);

    /**
     * The non-static Factory and NoBackupFoundException read this field to format their log and
     * error messages.
     */
    StringResource strRes;
    private final SimpleMountService mountService;
    private final BackupStoreFactory backupStoreFactory;
    private final BackupServerEntityManagerService backupServerEntityManagerService;
    private final BackupEntityFinderService backupEntityFinderService;
    private final BackupEntityDownloaderService backupEntityDownloaderService;

    @Autowired
    MostRecentBackupService(StringResource strRes,
                            SimpleMountService mountService, BackupStoreFactory backupStoreFactory,
                            BackupServerEntityManagerService backupServerEntityManagerService,
                            BackupEntityFinderService backupEntityFinderService,
                            BackupEntityDownloaderService backupEntityDownloaderService) {
        this.strRes = strRes;
        this.mountService = mountService;
        this.backupStoreFactory = backupStoreFactory;
        this.backupServerEntityManagerService = backupServerEntityManagerService;
        this.backupEntityFinderService = backupEntityFinderService;
        this.backupEntityDownloaderService = backupEntityDownloaderService;
    }

    /**
     * Each call returns a new Factory bound to these four arguments; because Factory is an inner
     * class, it also uses this service's injected helpers.
     */
    BackupInput.Factory createFactory(CancellationToken cancellationToken,
                                      SettingStore settingStore,
                                      BackupInput.BackupServerResolver backupServerResolver,
                                      TelemetrySession telemetrySession) {
        return new Factory(cancellationToken, settingStore, backupServerResolver, telemetrySession);
    }

    /**
     * Unchecked wrapper for the IOException or StoragePlatformException from the missing-files
     * query, so the query can run inside the stream map in toBackupInput.
     */
    private static class BackupMissingEntriesQueryException extends RuntimeException {
        BackupMissingEntriesQueryException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Holds the mounts built for one backup; close hands each mount's close method to
     * Runnables.runAll.
     */
    private static class MostRecentBackupInput implements BackupInput {
        private final List<Mount> mounts;

        private MostRecentBackupInput(List<Mount> mounts) {
            this.mounts = mounts;
        }

        @Override
        public List<Mount> getMounts() {
            return mounts;
        }

        @Override
        public void close() {
            Runnables.runAll(mounts, m -> m::close);
        }
    }

    private static class Entry implements BackupInput.Mount.Entry {
        private final TreePath path;
        private final Thumbprint thumbprint;
        private final long lastModified;

        public Entry(TreePath path, Thumbprint thumbprint, long lastModified) {
            this.path = path;
            this.thumbprint = thumbprint;
            this.lastModified = lastModified;
        }

        @Override
        public TreePath getPath() {
            return path;
        }

        @Override
        public Thumbprint getThumbprint() {
            return thumbprint;
        }

        @Override
        public long getLastModified() {
            return lastModified;
        }
    }

    /**
     * One mount of the chosen backup, combining the mount service's input over the index with the
     * server's missing-entry ranges and a checker for deleted items.
     */
    private static class Mount implements BackupInput.Mount {
        private final SimpleMountService.Input mountInput;
        private final BackupInfo backup;
        private final RangeList missingEntries;
        private final CancellationToken cancellationToken;
        private final DeletionItemChecker deletionItemChecker;
        private final StringResource strRes;

        public Mount(SimpleMountService.Input mountInput, BackupInfo backup,
                     RangeList missingEntries,
                     CancellationToken cancellationToken, StringResource strRes) {
            this.mountInput = mountInput;
            this.backup = backup;
            this.missingEntries = missingEntries;
            this.cancellationToken = cancellationToken;
            // The deletion checker comes from the first backup mount whose path equals this
            // input's path; when no mount matches, DeletionItemChecker.EMPTY is used instead.
            this.deletionItemChecker = backup.getMounts().stream()
                    .filter(m -> m.getPath().equals(mountInput.getPath()))
                    .findFirst().map(m -> new DeletionItemCheckerFactory(m).create())
                    .orElse(DeletionItemChecker.EMPTY);
            this.strRes = strRes;
        }

        public BackupInfo getBackup() {
            return backup;
        }

        @Override
        public TreePath getPath() {
            return mountInput.getPath();
        }

        /**
         * Returns null to drop an entry, and getEntries filters those nulls out; the checks run in
         * this order, so the missing and deleted lookups only see entries with a usable thumbprint
         * and no error state.
         */
        private BackupInput.Mount.Entry transform(IndexItemCommonEntry entry, RangeList.Query missingEntries) {
        /* Entries without a thumbprint or with an embedded one are skipped. */
            if (entry.getThumbprint().isNoneOrEmbedded()) {
                return null;
            }

        /* Entries for which there was a processing or server error are skipped. */
            IndexEntryState state = entry.getState();
            if (state == IndexEntryState.CHANGED_PROCESS_ERROR
                    || state == IndexEntryState.ADDED_PROCESS_ERROR
                    || state == IndexEntryState.SERVER_ERROR) {
                return null;
            }

            // Entries whose id falls in a range the server reports as missing are dropped; the
            // query is the sequential one made for the current getEntries call, and it is
            // consulted in the order the entries stream past.
            if (missingEntries.contains(entry.getId())) {
                return null;
            }

        /* Deleted Items should be excluded from the entries list */
            if (deletionItemChecker.isDeleted(entry.getId())) {
                // The debug message names the display path of the entry's parent.
                LOGGER.debug(strRes.format("stublet.deleted.item",
                        entry.getPath().getParent().get().getDisplayPath(File.separator)));
                return null;
            }

            return new MostRecentBackupService.Entry(entry.getPath(), entry.getThumbprint(), entry.getLastModified());
        }

        @Override
        public PeekingIterator<BackupInput.Mount.Entry> getEntries() {
            // A new sequential query is made for each call, so every iterator starts its own pass
            // over the missing ranges.
            RangeList.Query missing = missingEntries.newSequentialQuery();
            // Entries of any type other than IndexItemCommonEntry are dropped before transform
            // sees them.
            Stream<BackupInput.Mount.Entry> stream = Streams.stream(mountInput.getEntries())
                    .filter(IndexItemCommonEntry.class::isInstance)
                    .map(IndexItemCommonEntry.class::cast)
                    .map(entry -> transform(entry, missing))
                    .filter(Objects::nonNull);
            // The stream is lazy: entries are read, transformed and filtered only as the peeking
            // iterator advances.
            return Iterators.peekingIterator(stream.iterator());
        }

        /**
         * The modification time must be exactly equal: an indexed entry with lastModified 1000
         * matches a lookup for 1000 and no other value.
         */
        private boolean match(BackupInput.Mount.Entry entry, long lastModified) {
            return !entry.getThumbprint().isNoneOrEmbedded()
                    && entry.getLastModified() == lastModified;
        }

        /**
         * Each call builds a new item finder over a fresh getEntries iterator. A lookup first
         * finds the entry by path and then keeps it only if match accepts the given modification
         * time, so the result is empty when the path is absent or the time differs.
         */
        private Finder getFinder() {
            BackupInputMountItemFinder<BackupInput.Mount.Entry> finder = new BackupInputMountItemFinder<>(getEntries(), cancellationToken);
            return (path, lastModified) -> finder.find(path).filter(e -> match(e, lastModified));
        }

        @Override
        public BackupInput.Mount.FinderForRehydration getFinderForRehydration() {
            // True only when the path, the modification time and the thumbprint all match one
            // indexed entry.
            Finder finder = getFinder();
            return (path, lastModified, thumbprint) ->
                    finder.find(path, lastModified).filter(e -> e.getThumbprint().equals(thumbprint)).isPresent();
        }

        @Override
        public BackupInput.Mount.FinderForStubbing getFinderForStubbing() {
            // Yields the matching entry's thumbprint, or Thumbprint.NONE when no entry matches the
            // path and time.
            Finder finder = getFinder();
            return (path, lastModified) ->
                    finder.find(path, lastModified)
                            .map(BackupInput.Mount.Entry::getThumbprint).orElse(Thumbprint.NONE);
        }

        @Override
        public void close() {
            mountInput.close();
        }

        private interface Finder {
            Optional<BackupInput.Mount.Entry> find(TreePath path, long lastModified);
        }
    }

    /**
     * An inner class, so create can reach the service's mount service, store factory and entity
     * services.
     */
    private class Factory implements BackupInput.Factory {
        private final CancellationToken cancellationToken;
        private final SettingStore settingStore;
        private final BackupInput.BackupServerResolver backupServerResolver;
        private final TelemetrySession telemetrySession;

        private Factory(CancellationToken cancellationToken,
                        SettingStore settingStore,
                        BackupInput.BackupServerResolver backupServerResolver,
                        TelemetrySession telemetrySession) {
            this.cancellationToken = cancellationToken;
            this.settingStore = settingStore;
            this.backupServerResolver = backupServerResolver;
            this.telemetrySession = telemetrySession;
        }

        @Override
        public BackupInput create(AccountCredentials credentials,
                                  StorageServer storageServer,
                                  Progress progress) {
            // The server is resolved first, so its display name can appear in the log line here
            // and in NoBackupFoundException.
            BackupServer server = backupServerResolver.resolveBackupServer(storageServer);
            LOGGER.info(strRes.format("stublet.getting.most.recent.backup.from.0", server.getDisplayName()));
            EntityStoreFactory.ServerEntityManager<BackupServerEntityInfo> entityManager = backupServerEntityManagerService.create(server, credentials, cancellationToken, telemetrySession);

            EntityStoreFactory.EntityFinder<BackupInfo> entityFinder = backupEntityFinderService.create(server, credentials, cancellationToken, telemetrySession);
            EntityStoreFactory.EntityDownloader<BackupInfo> entityDownloader = backupEntityDownloaderService.create(settingStore, server, credentials, progress, cancellationToken, telemetrySession);

            // The entity store is built from the settings, the credentials and the three
            // server-bound helpers created just above.
            EntityStoreFactory.EntityStore<BackupInfo> entityStore =
                    backupStoreFactory.create(settingStore, credentials,
                            entityManager,
                            entityFinder,
                            entityDownloader);

            BackupInputStore backupInputStore = new BackupInputStore(credentials, server, entityStore);

            // Either returns the input built from the newest online backup or throws through
            // noBackupFound; it never returns null.
            return backupInputStore
                    .getMostRecentOnlineBackup()
                    .orElseGet(() -> noBackupFound(server.getDisplayName()));
        }

        /**
         * Declared to return BackupInput only so it fits orElseGet; it always throws.
         */
        private BackupInput noBackupFound(String serverName) {
            throw new NoBackupFoundException(serverName);
        }

        private class BackupInputStore {
            private final AccountCredentials credentials;
            private final BackupServer server;
            private final EntityStoreFactory.EntityStore<BackupInfo> entityStore;

            private BackupInputStore(AccountCredentials credentials,
                                     BackupServer server,
                                     EntityStoreFactory.EntityStore<BackupInfo> entityStore) {
                this.credentials = credentials;
                this.server = server;
                this.entityStore = entityStore;
            }

            /**
             * Empty when the store has no most recent online entity; otherwise the backup is
             * turned into an input eagerly.
             */
            private Optional<BackupInput> getMostRecentOnlineBackup() {
                return entityStore
                        .getMostRecentOnlineEntity()
                        .map(this::toBackupInput);
            }

            /**
             * The missing-file query is keyed by the backup date in seconds and the mount's index
             * id; a failure surfaces as BackupMissingEntriesQueryException.
             */
            private RangeList getMissingEntries(long backupDateInSeconds, UUID indexId) {
                try {
                    return server
                            .getBackupsManager()
                            .getMissingFiles(credentials, backupDateInSeconds, indexId, telemetrySession);
                } catch (IOException | StoragePlatformException ex) {
                    throw new BackupMissingEntriesQueryException(ex);
                }
            }

            /**
             * The missing-files query runs before the mount service is called, so a failed query
             * stops this mount before any mount input is created for it.
             */
            private Mount createMount(BackupInfo backupInfo, MountEntry mountEntry) {
                RangeList missingEntries =
                        getMissingEntries(backupInfo.getBackupDate().getDateInSeconds(), mountEntry.getIndexId());
                // The index file sits in the backup descriptor's directory and is named after the
                // index id: a descriptor path /data/b1 resolves to /data/b1/<indexId>.index.
                Path indexPath = Paths
                        .get(backupInfo.getDescriptor().getPath())
                        .resolve(String.valueOf(mountEntry.getIndexId()) + ".index");
                return new Mount(
                        mountService.create(
                                mountEntry.getPath(), indexPath, backupInfo.getBackupKey()),
                        backupInfo, missingEntries,
                        cancellationToken, strRes);
            }

            /**
             * Builds one Mount for each mount entry of the backup, all at once and in list order,
             * before the input is returned.
             */
            private BackupInput toBackupInput(BackupInfo backup) {
                LOGGER.info(strRes.format("stublet.using.backup.0.on.1",
                        backup.getBackupDate().toDisplayString(), server.getDisplayName()));
                List<BackupInput.Mount> mounts = backup
                        .getMounts()
                        .stream()
                        .map(mountEntry -> createMount(backup, mountEntry))
                        .collect(Collectors.toList());
                return new MostRecentBackupInput(mounts);
            }
        }
    }

    /**
     * Non-static so it can use the service's strRes to build its message from the server name.
     */
    private class NoBackupFoundException extends RuntimeException {
        NoBackupFoundException(String serverName) {
            super(strRes.format("stublet.no.backup.found.0", serverName));
        }
    }
}
