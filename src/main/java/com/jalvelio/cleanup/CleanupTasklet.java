/*
 * Runs one cleanup pass for the resolved backup account. JRE and updater leftovers are cleaned
 * first, then the account is resolved, then backup history, archives and system state are cleaned,
 * and finally each extra CleanupService gets the backup list gathered earlier. Archive listing,
 * backup listing and all file-system work go through the nested ArchiveStore, BackupStore and
 * Storage interfaces, which the creator supplies. One CancellationToken is checked at the start of
 * each stage and before each unlink or delete. Within the backup and archive stages, caught
 * exceptions are logged and that step is skipped, so later stages still run.
 */
package com.jalvelio.cleanup;

import com.jalvelio.backup.BackupCleanupService;
import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.backup.IndexCleanupService;
import com.jalvelio.backup.OnlineBackupLocationFactory;
import com.jalvelio.cleanup.services.CleanupService;
import com.jalvelio.cleanup.services.JreCleanupService;
import com.jalvelio.cleanup.services.UpdaterCleanupService;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.ArchiveServer;
import com.jalvelio.cloud.StoragePlatformArchiveInfo;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.dto.localcopy.LocalCopyModel;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.tasks.CleanupProgress;
import com.jalvelio.dto.tasks.CleanupSuccess;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.localcopy.LocalCopyCleanupService;
import com.jalvelio.network.NetworkConnectionManagerFactory;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.backup.BackupLocationSource;
import com.jalvelio.service.stubs.ArchiveDate;
import com.jalvelio.service.tasks.Tasklet;
import com.jalvelio.systemstate.SystemStateCleanupService;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CleanupTasklet implements Tasklet {
    private static final Logger LOGGER = LoggerFactory.getLogger(CleanupTasklet.class);
    private final StringResource strRes;
    private final Storage storage;
    private final CancellationToken cancellationToken;
    /**
     * Root holding one entry per account; entries whose path does not end with the current account
     * ID are deleted before archives are cleaned.
     */
    private final Path archivesPath;
    /**
     * Root of the backup history; its per-account subdirectory is handed to index cleanup.
     */
    private final Path backupsPath;
    private final BackupAccountResolver backupAccountResolver;
    private final NetworkConnectionManagerFactory networkConnectionManagerFactory;
    private final LocalCopyModel localCopyModel;
    private final ArchiveStore archiveStore;
    private final BackupStore backupStore;
    private final BackupCleanupService backupCleanupService;
    private final IndexCleanupService indexCleanupService;
    private final LocalCopyCleanupService localCopyCleanupService;
    private final SystemStateCleanupService systemStateCleanupService;
    private final UpdaterCleanupService updaterCleanupService;
    private final JreCleanupService jreCleanupService;
    /**
     * Extra services run last, each receiving the backup list built by cleanupBackups.
     */
    private final Collection<CleanupService> cleanupServices;

    /**
     * Only stores its arguments; instances are assembled by the factory in CleanupTaskletService.
     */
    CleanupTasklet(StringResource strRes, Storage storage, CancellationToken cancellationToken, Path archivesPath, Path backupsPath,
                   BackupAccountResolver backupAccountResolver,
                   NetworkConnectionManagerFactory networkConnectionManagerFactory,
                   LocalCopyModel localCopyModel,
                   ArchiveStore archiveStore, BackupStore backupStore,
                   BackupCleanupService backupCleanupService,
                   IndexCleanupService indexCleanupService,
                   LocalCopyCleanupService localCopyCleanupService,
                   SystemStateCleanupService systemStateCleanupService,
                   UpdaterCleanupService updaterCleanupService,
                   JreCleanupService jreCleanupService,
                   Collection<CleanupService> cleanupServices) {
        this.strRes = strRes;
        this.storage = storage;
        this.cancellationToken = cancellationToken;
        this.archivesPath = archivesPath;
        this.backupsPath = backupsPath;
        this.backupAccountResolver = backupAccountResolver;
        this.networkConnectionManagerFactory = networkConnectionManagerFactory;
        this.localCopyModel = localCopyModel;
        this.archiveStore = archiveStore;
        this.backupStore = backupStore;
        this.backupCleanupService = backupCleanupService;
        this.indexCleanupService = indexCleanupService;
        this.localCopyCleanupService = localCopyCleanupService;
        this.systemStateCleanupService = systemStateCleanupService;
        this.updaterCleanupService = updaterCleanupService;
        this.jreCleanupService = jreCleanupService;
        this.cleanupServices = cleanupServices;
    }

    /**
     * @noinspection resource
     */
    @Override
    public Result execute() throws Exception {
        // These two run before account resolution, so they happen even if resolving the account
        // fails afterwards.
        jreCleanupService.run();
        updaterCleanupService.run();

        // Resolution yields both the credentials used by every later stage and the storage server
        // used for archive listing.
        BackupAccountResolver.Result result = backupAccountResolver.resolve();
        AccountCredentials credentials = result.getCredentials();

        // The list is kept for the extra services at the end. It is empty when the history
        // directory is missing or listing failed.
        List<BackupInfo> backupInfos = cleanupBackups(credentials);
        cleanupArchives(credentials, result.getStorageServer());
        cleanupSystemState();

        // With no extra services registered, this does nothing.
        cleanupServices.forEach(service -> service.cleanup(backupInfos));

        LOGGER.info(strRes.getString("cleanup.task.completed"));
        // Success is reported whenever execute returns normally, even if stages logged errors
        // along the way.
        return new Result(false, false, new CleanupSuccess(), Collections.emptyList());
    }

    /**
     * Lists backups from the online history and, when local copy is enabled, from the local-copy
     * path. It then runs corrupt, unused and local-copy cleanup in that order on the same list.
     */
    private List<BackupInfo> cleanupBackups(AccountCredentials credentials) {
        cancellationToken.check();

        // A missing history directory means there is nothing to clean, so later services also see
        // no backups.
        if (!storage.isDirectory(backupsPath)) {
            LOGGER.info(strRes.format("backup.history.directory.does.not.exist", backupsPath));
            return Collections.emptyList();
        }

        // The connection manager is closed by try-with-resources only after all three backup
        // cleanups return, so the connection made below is held for the whole stage.
        try (NetworkConnectionManager networkConnectionManagerService = networkConnectionManagerFactory.create(true)) {
            networkConnectionManagerService.connect(Paths.get(localCopyModel.getPath()));

            BackupLocationFactory backupLocations = new OnlineBackupLocationFactory(backupsPath);
            // Local copies become a second listing source only when the feature is enabled;
            // otherwise only backupsPath is listed.
            List<BackupLocationSource> backupLocationSources = localCopyModel.isEnabled() ?
                    Collections.singletonList(BackupLocationSource.localCopies(
                            Paths.get(localCopyModel.getPath()), credentials.getAccountId()
                    )) : Collections.emptyList();

            List<BackupInfo> backupList;

            try {
                backupList = backupStore.getBackupList(credentials, backupLocations, backupLocationSources);
            } catch (IOException ex) {
                LOGGER.error(strRes.format("cleanup.of.backup.history.failed", ex.getMessage()), ex);
                return Collections.emptyList();
            }

            // All three steps work on the same list, and each checks cancellation before starting.
            cleanupCorruptBackups(credentials, backupList);
            cleanupUnusedBackups(credentials, backupList);
            cleanupLocalCopies(credentials, backupList);
            return backupList;
        }
    }

    /**
     * A failure here is logged and does not stop the unused-backup and local-copy steps.
     */
    private void cleanupCorruptBackups(AccountCredentials credentials, List<BackupInfo> backupList) {
        cancellationToken.check();

        try {
            backupCleanupService.cleanup(backupsPath, backupList, credentials);
        } catch (IOException ex) {
            LOGGER.error(strRes.format("cleanup.of.backup.history.failed", ex.getMessage()), ex);
        }
    }

    private void cleanupUnusedBackups(AccountCredentials credentials, List<BackupInfo> backupList) {
        cancellationToken.check();

        // Works on the account subdirectory, for example backupsPath/<accountId>, and receives the
        // token itself. No checked exception is declared, so nothing is caught here.
        indexCleanupService.cleanup(
                backupsPath.resolve(credentials.getAccountId().toString()),
                backupList,
                cancellationToken
        );
    }

    private void cleanupLocalCopies(AccountCredentials credentials, List<BackupInfo> backupList) {
        cancellationToken.check();

        try {
            localCopyCleanupService.cleanup(credentials, backupList, localCopyModel);
        } catch (IOException ex) {
            LOGGER.error(strRes.format("cleanup.of.backup.history.failed", ex.getMessage()), ex);
        }
    }

    /**
     * Takes the newest remote archive date as a cutoff, removes other accounts' entries, unlinks
     * local archives older than the cutoff, then deletes every directory that is no longer an
     * archive.
     */
    private void cleanupArchives(AccountCredentials credentials, ArchiveServer archiveServer) {
        cancellationToken.check();

        List<StoragePlatformArchiveInfo> archiveList;

        try {
            archiveList = archiveStore.getArchiveList(credentials, archiveServer);
        } catch (InterruptedException | IOException | StoragePlatformException ex) {
            LOGGER.error(strRes.format("cleanup.of.archives.failed", ex.getMessage()), ex);
            return;
        }

        // The store returns archives newest first, so findFirst gives the newest date. For
        // example, remote archives at 11:00 and 10:00 give a cutoff of 11:00. With no remote
        // archives, the cutoff is now.
        var archiveDate = archiveList.stream()
                .map(StoragePlatformArchiveInfo::getArchiveDate).findFirst()
                .orElseGet(Instant::now);

        try {
            // Runs before the account path is built. Any sibling entry whose path does not end
            // with the account ID is deleted, for example a folder named for a different account
            // ID.
            removeUnknownFilesAndFolders(archivesPath, credentials.getAccountId());

            Path accountArchivesPath = archivesPath.resolve(credentials.getAccountId().toString());

            // Unlinking deletes the .layout file, so these directories stop counting as archives,
            // and the next step deletes them as non-archive directories in the same pass.
            unlinkArchivesOlderThan(accountArchivesPath, archiveDate);
            deleteNonArchiveDirectories(accountArchivesPath);
        } catch (IOException ex) {
            LOGGER.error(strRes.format("cleanup.of.archives.failed", ex.getMessage()), ex);
        }
    }

    /**
     * Matching uses the suffix of the full path string. Files as well as directories that fail the
     * match go through deleteFileTree. A missing root returns quietly.
     */
    private void removeUnknownFilesAndFolders(Path entityPath, UUID accountId) throws IOException {
        if (!storage.isDirectory(entityPath)) {
            return;
        }

        try (DirectoryStream<Path> directoryStream = storage.newDirectoryStream(entityPath)) {
            for (Path path : directoryStream) {
                if (!path.toString().endsWith(accountId.toString())) {
                    LOGGER.info(strRes.format("orphan.account.found.deleting", storage.getAbsolutePath(path)));
                    storage.deleteFileTree(path, strRes, cancellationToken);
                }
            }
        }
    }

    /**
     * Archive directories whose name parses to a date strictly before the cutoff are unlinked. A
     * missing account directory is logged at trace level and treated as nothing to do.
     */
    private void unlinkArchivesOlderThan(Path accountArchivesPath, @SuppressWarnings("OptionalUsedAsFieldOrParameterType") Instant date) throws IOException {

        try (DirectoryStream<Path> paths = storage.newDirectoryStream(accountArchivesPath)) {
            StreamSupport
                    .stream(paths.spliterator(), false)
                    .filter(storage::isDirectory)
                    .filter(this::isArchivePath)
                    .filter(path -> filterArchiveOlderThan(path, date))
                    .forEach(this::tryToUnlinkArchive);
        } catch (NoSuchFileException ex) {
            LOGGER.trace("The account archives path does not exist.", ex);
        }
    }

    /**
     * Only the layout file is removed here. A failure is logged for this archive alone, so the
     * rest of the stream is still processed.
     */
    private void tryToUnlinkArchive(Path path) {
        try {
            cancellationToken.check();
            storage.deleteIfExists(path.resolve(path.getFileName() + ".layout"));
        } catch (IOException ex) {
            LOGGER.error(strRes.format("archive.cleanup.failed", ex.getMessage()), ex);
        }
    }

    /**
     * Deletes every subdirectory lacking its layout file, including those unlinked just before;
     * plain files are left in place.
     */
    private void deleteNonArchiveDirectories(Path accountArchivesPath) throws IOException {
        try (DirectoryStream<Path> paths = storage.newDirectoryStream(accountArchivesPath)) {
            StreamSupport
                    .stream(paths.spliterator(), false)
                    .filter(storage::isDirectory)
                    .filter(path -> !isArchivePath(path))
                    .forEach(this::deleteNonArchiveDirectory);
        } catch (NoSuchFileException ex) {
            LOGGER.trace("The account archives path does not exist.", ex);
        }
    }

    /**
     * A directory named X counts as an archive only when it holds a regular file X/X.layout.
     */
    private boolean isArchivePath(Path path) {
        return storage.isRegularFile(path.resolve(path.getFileName() + ".layout"));
    }

    private boolean filterArchiveOlderThan(Path path, @SuppressWarnings("OptionalUsedAsFieldOrParameterType") Instant date) {
        // The comparison is strict, so an archive dated exactly at the cutoff is kept.
        return ArchiveDate.getDate(path.toFile().getName()).isBefore(date);
    }

    /**
     * The int from deleteFileTree is discarded by the forEach caller.
     */
    private int deleteNonArchiveDirectory(Path path) {
        cancellationToken.check();
        return storage.deleteFileTree(path, strRes, cancellationToken);
    }

    @Override
    public TaskStatusValue getStatus() {
        // A new CleanupProgress is returned on each call, independent of which stage is running.
        return new CleanupProgress();
    }

    private void cleanupSystemState() {
        // Not wrapped in a try, so an exception here ends execute before the extra cleanup
        // services run.
        systemStateCleanupService.cleanup();
    }

    /**
     * cleanupArchives relies on the returned list being ordered newest first.
     */
    interface ArchiveStore {
        List<StoragePlatformArchiveInfo> getArchiveList(AccountCredentials credentials, ArchiveServer archiveServer) throws InterruptedException, IOException, StoragePlatformException;
    }

    /**
     * Combines the online history location factory with any extra location sources into one list.
     */
    interface BackupStore {
        List<BackupInfo> getBackupList(AccountCredentials credentials, BackupLocationFactory backupLocationFactory, List<BackupLocationSource> backupLocationSources) throws IOException;
    }

    /**
     * File-system operations used by the tasklet. deleteFileTree is handed the string resource and
     * the cancellation token.
     */
    interface Storage {
        String getAbsolutePath(Path path);
        boolean isDirectory(Path path);
        boolean isRegularFile(Path path);
        void deleteIfExists(Path path) throws IOException;
        DirectoryStream<Path> newDirectoryStream(Path path) throws IOException;

        int deleteFileTree(final Path path, final StringResource strRes, final CancellationToken cancellationToken);
    }
}
