/*
 * Prunes the local backup history folder of one account against the list of backups known for it.
 * cleanup runs fixed steps. It deletes entries for other accounts, then sorts each folder under
 * the account into either completed backups keyed by date or invalid ones. Invalid folders are
 * deleted, and ".cache" files are removed from every completed platform backup except the newest,
 * sparing the folder of the latest local copy base in retention. Interim ".pre", ".hash" and
 * "index.lookup" files go from all matched backups, and folders of UNKNOWN-type backups are
 * deleted. Deletions run with a disabled cancellation token, so once started they are not cut
 * short by cancellation.
 */
package com.jalvelio.backup;

import static java.util.Comparator.comparing;

import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.Pair;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.path.PathService;
import com.jalvelio.dto.localcopy.LocalCopyBaseModel;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.tasks.BackupType;
import com.jalvelio.localcopy.LocalCopyListBackupService;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.service.local.copy.LocalCopyFeatureService;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackupCleanupService {
  private static final Logger LOGGER = LoggerFactory.getLogger(BackupCleanupService.class);

  private final StringResource strRes;
  private final PathService pathService;
  private final FileService fileService;
  private final LayoutService layoutService;
  private final SecurityServiceProvider securityServiceProvider;
  private final LocalCopyListBackupService localCopyListBackupService;
  private final LocalCopyFeatureService localCopyFeatureService;

  @Autowired
  BackupCleanupService(
      StringResource strRes,
      PathService pathService,
      FileService fileService,
      LayoutService layoutService,
      SecurityServiceProvider securityServiceProvider,
      LocalCopyListBackupService localCopyListBackupService,
      LocalCopyFeatureService localCopyFeatureService) {
    this.strRes = strRes;
    this.pathService = pathService;
    this.fileService = fileService;
    this.layoutService = layoutService;
    this.securityServiceProvider = securityServiceProvider;
    this.localCopyListBackupService = localCopyListBackupService;
    this.localCopyFeatureService = localCopyFeatureService;
  }

  public void cleanup(
      Path backupHistoryPath, List<BackupInfo> backups, AccountCredentials credentials)
      throws IOException {
    // Only backups that exist on the platform are kept here, and they are sorted newest first so
    // that skipping one element later drops exactly the most recent backup.
    List<BackupInfo> platformBackups =
        backups
            .stream()
            .filter(
                backupInfo ->
                    backupInfo.getType() != BackupType.LOCAL
                        && backupInfo.getType() != BackupType.IMPORT_PENDING
                        && backupInfo.getType() != BackupType.UNKNOWN)
            .sorted(comparing(BackupInfo::getDate).reversed())
            .collect(Collectors.toList());

    // The account id also names the account subfolder, so it must be read before the
    // unknown-folder sweep, which keys on it.
    UUID accountId = credentials.getAccountId();

    // remove files and folders that do not belong to the account
    removeUnknownFilesAndFolders(backupHistoryPath, accountId);

    // Phase 1 get a report on the local backups
    LocalBackupsReport report =
        examineLocalBackups(
            backupHistoryPath, accountId, SecureKey.fromString(credentials.getEncryptionKey()));

    // Remove all invalid backups. Invalid backups are backups whose layout cannot be found,
    // loaded or unlocked
    removeInvalidBackups(report.getInvalidBackups());

    // Remove backup cache files of all online backups except the most recent one,
    // keeping those of the latest local copy base.
    Iterable<Path> onlineBackupsExcludingMostRecent =
        getLocalOnlineBackups(report.getCompletedBackups(), Iterables.skip(platformBackups, 1));
    // Computed from the full backup list rather than platformBackups, because LOCAL entries are
    // filtered out of the latter.
    Optional<Instant> syncBackup = getCommonLocalBackup(backups);
    removeBackupCacheFiles(onlineBackupsExcludingMostRecent, accountId, syncBackup);

    // Remove interim index files of all local online backups.
    removeInterimIndexFiles(getLocalOnlineBackups(report.getCompletedBackups(), backups));

    Iterable<Path> orphanBackups = getOrphanBackups(backups);
    removeOrphanBackups(orphanBackups);
  }

  private Optional<Instant> getCommonLocalBackup(List<BackupInfo> backups) {
    // An empty list means no local copy base applies, and then no folder is protected from cache
    // removal.
    List<BackupInfo> localCopiesInRetention =
        localCopyListBackupService.listLocalBackupsInRetention(backups, true);
    if (localCopiesInRetention.isEmpty()) {
      return Optional.empty();
    }
    // Sorting ascending and then reversing puts the newest date at index 0. The list returned by
    // the service is reordered in place.
    localCopiesInRetention.sort(comparing(BackupInfo::getDate));
    Collections.reverse(localCopiesInRetention);
    return Optional.of(localCopiesInRetention.get(0).getDate());
  }

  private void removeInvalidBackups(Iterable<Path> backups) {
    // Invalid backup will be removed.
    for (Path backupPath : backups) {
      LOGGER.info(
          strRes.format("invalid.backup.found.deleting", pathService.getAbsolutePath(backupPath)));
      fileService.deleteFiles(backupPath, strRes, CancellationToken.DISABLED);
    }
  }

  private void removeBackupCacheFiles(
      Iterable<Path> backups, UUID accountId, Optional<Instant> syncBackup) {
    // Holds at most one folder name, the last path segment of the local copy base found for the
    // sync date. If no base is found it stays empty and every given backup is cleaned.
    List<String> retainedBackupDates = Lists.newArrayList();
    if (syncBackup.isPresent()) {
      Optional<LocalCopyBaseModel> localCopyBaseBackup =
          localCopyFeatureService.findLocalBase(
              accountId, BackupDate.fromInstant(syncBackup.get()).asString());
      localCopyBaseBackup.ifPresent(
          model -> retainedBackupDates.add(pathService.getFileName(Paths.get(model.getPath()))));
    }

    StreamSupport.stream(backups.spliterator(), false)
        .filter(
            path ->
                retainedBackupDates.isEmpty()
                    || !retainedBackupDates.contains(pathService.getFileName(path)))
        .forEach(this::removeBackupCacheFilesInPath);
  }

  private void removeInterimIndexFiles(Iterable<Path> backups) {
    StreamSupport.stream(backups.spliterator(), false)
        .forEach(
            path ->
                fileService.deleteFiles(
                    path,
                    strRes,
                    CancellationToken.DISABLED,
                    file -> {
                      // The filter keeps null paths out of isInterimFile, since getFileName is
                      // called on the argument three times.
                      return file != null && isInterimFile(file);
                    }));
  }

  private boolean isInterimFile(Path file) {
    return pathService.getFileName(file).endsWith(".pre")
        || pathService.getFileName(file).endsWith(".hash")
        || pathService.getFileName(file).endsWith("index.lookup");
  }

  private void removeBackupCacheFilesInPath(Path backupPath) {
    int deletedCount =
        fileService.deleteFiles(
            backupPath,
            strRes,
            CancellationToken.DISABLED,
            file ->
                file != null && pathService.getFileName(file).endsWith(".cache"));
    // The count lets the info line appear only when something was actually removed.
    if (deletedCount > 0) {
      LOGGER.info(
          strRes.format("removed.backup.cache.files", pathService.getAbsolutePath(backupPath)));
    }
  }

  private void removeOrphanBackups(Iterable<Path> backups) {
    for (Path backupPath : backups) {
      LOGGER.info(
          strRes.format(
              "orphan.backup.found.deleting", pathService.getAbsolutePath(backupPath)));
      fileService.deleteFiles(backupPath, strRes, CancellationToken.DISABLED);
    }
  }

  // account with different accountIds will be removed
  private void removeUnknownFilesAndFolders(Path backupHistoryPath, UUID accountId)
      throws IOException {
    try (DirectoryStream<Path> directoryStream = fileService.newDirectoryStream(backupHistoryPath)) {
      for (Path path : directoryStream) {
        // Any entry, file or folder, whose full path string does not end with the current account
        // id is deleted, including its contents.
        if (!path.toString().endsWith(accountId.toString())) {
          LOGGER.info(
              strRes.format("orphan.account.found.deleting", pathService.getAbsolutePath(path)));
          fileService.deleteFiles(path, strRes, CancellationToken.DISABLED);
        }
      }
    }
  }

  /**
   * Pairs backups with local layouts by exact Instant equality of the backup date. Backups with no
   * matching local folder are dropped silently, so the result holds only paths present on disk.
   */
  private Iterable<Path> getLocalOnlineBackups(
      Map<Instant, LayoutInfo> localBackups, Iterable<BackupInfo> platformBackups) {
    List<LayoutInfo> onlineList = Lists.newArrayList();
    for (BackupInfo backup : platformBackups) {
      Instant backupDate = backup.getDate();
      if (localBackups.containsKey(backupDate)) {
        onlineList.add(localBackups.get(backupDate));
      }
    }

    return getBackupPaths(onlineList);
  }

  private Iterable<Path> getOrphanBackups(List<BackupInfo> backups) {
    return backups
        .stream()
        .filter(backupInfo -> backupInfo.getType() == BackupType.UNKNOWN)
        .map(backupInfo -> fileService.toPath(backupInfo.getPath()))
        .collect(Collectors.toList());
  }

  private Iterable<Path> getBackupPaths(Iterable<LayoutInfo> backups) {
    return StreamSupport.stream(backups.spliterator(), false)
        .map(info -> info == null ? null : info.getBackupPath())
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  private LocalBackupsReport examineLocalBackups(
      Path backupHistoryPath, UUID accountId, SecureKey userKey) throws IOException {
    List<Path> invalidBackups = Lists.newArrayList();
    Map<Instant, LayoutInfo> completedBackups = Maps.newHashMap();

    Path accountHistoryPath = backupHistoryPath.resolve(accountId.toString());
    // A missing account folder is normal before the first backup and yields a report with no
    // invalid and no completed backups.
    if (!fileService.exists(accountHistoryPath)) {
      // no history yet just return an empty report
      return new LocalBackupsReport(invalidBackups, completedBackups);
    }
    // Both the decryption service and the directory stream are closed when the loop ends,
    // including when examineBackup throws.
    try (DecryptionService decryptionService = securityServiceProvider.create();
        DirectoryStream<Path> stream = fileService.newDirectoryStream(accountHistoryPath)) {
      for (Path backupPath : stream) {
        Optional<Pair<Instant, LayoutInfo>> result =
            examineBackup(decryptionService, userKey, backupPath);
        if (result.isPresent()) {
          Pair<Instant, LayoutInfo> pair = result.get();
          // Entries are keyed by the date in each layout, so two folders reporting the same date
          // leave only the one visited last in the map.
          completedBackups.put(pair.getLeft(), pair.getRight());
        } else {
          invalidBackups.add(backupPath);
        }
      }
    }

    return new LocalBackupsReport(invalidBackups, completedBackups);
  }

  /**
   * A backup counts as valid only if a layout file is found, the layout loads, and the user key
   * unlocks it. Any failure returns empty, and the caller then deletes the folder.
   */
  private Optional<Pair<Instant, LayoutInfo>> examineBackup(
      DecryptionService decryptionService, SecureKey userKey, Path backupPath) throws IOException {
    Optional<Path> findResult = layoutService.findLayoutPath(backupPath);
    if (!findResult.isPresent()) {
      LOGGER.error(strRes.format("could.not.load.backup", backupPath));
      return Optional.empty();
    }
    Path layoutPath = findResult.get();
    LayoutInfo layoutInfo;
    try {
      layoutInfo = layoutService.loadLayoutInfo(layoutPath);
    } catch (final InterruptedIOException ex) {
      throw ex;
    } catch (IllegalStateException | IOException ex) {
      LOGGER.error(strRes.format("could.not.load.backup", backupPath), ex);
      return Optional.empty();
    }

    try {
      if (!layoutInfo.checkKey(decryptionService, userKey)) {
        LOGGER.error(strRes.format("could.not.unlock.backup", backupPath));
        return Optional.empty();
      }
    } catch (final InterruptedIOException ex) {
      throw ex;
    } catch (IOException ex) {
      LOGGER.error(strRes.format("could.not.unlock.backup", backupPath), ex);
      return Optional.empty();
    }
    // The date comes from the layout, not from the folder name, and this is the key the platform
    // dates are matched against.
    return Optional.of(Pair.of(layoutInfo.getLayout().getBackupDate(), layoutInfo));
  }

  /**
   * Carries the two results of the folder scan from examineLocalBackups into cleanup. It only
   * wraps the collections it is given.
   */
  private static class LocalBackupsReport {
    private Iterable<Path> invalidBackups;
    private Map<Instant, LayoutInfo> completedBackups;

    LocalBackupsReport(
        Iterable<Path> invalidBackups, Map<Instant, LayoutInfo> completedBackups) {
      this.invalidBackups = invalidBackups;
      this.completedBackups = completedBackups;
    }

    Iterable<Path> getInvalidBackups() {
      return invalidBackups;
    }

    Map<Instant, LayoutInfo> getCompletedBackups() {
      return completedBackups;
    }
  }
}
