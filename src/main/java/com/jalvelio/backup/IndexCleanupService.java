/*
 * Deletes old backup index directories under an account path while always keeping the newest one.
 * The enable flag and retention days are read on each call through the setting store provider.
 * When cleanup is enabled, backups are sorted newest first and the newest is skipped. Each
 * remaining directory whose last-modified time is older than now minus the retention days is then
 * deleted through FileService.
 */
package com.jalvelio.backup;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.service.SettingStoreProvider;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.IndexRetentionPeriodEnabledSetting;
import com.jalvelio.shared.settings.IndexRetentionPeriodSetting;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.List;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class IndexCleanupService {
  private static final Logger LOGGER = LoggerFactory.getLogger(IndexCleanupService.class);

  private final IndexRetentionPeriodEnabledSetting indexRetentionPeriodEnabledSetting;
  private final IndexRetentionPeriodSetting indexRetentionPeriodSetting;
  private final FileService fileService;
  private final SettingStoreProvider settingStoreProvider;
  private final StringResource strRes;

  @Autowired
  IndexCleanupService(IndexRetentionPeriodEnabledSetting indexRetentionPeriodEnabledSetting,
                      IndexRetentionPeriodSetting indexRetentionPeriodSetting,
                      FileService fileService, SettingStoreProvider settingStoreProvider, StringResource strRes) {
    this.indexRetentionPeriodEnabledSetting = indexRetentionPeriodEnabledSetting;
    this.indexRetentionPeriodSetting = indexRetentionPeriodSetting;
    this.fileService = fileService;
    this.settingStoreProvider = settingStoreProvider;
    this.strRes = strRes;
  }

  /**
   * A disabled setting ends the call after a debug log. Otherwise clean runs synchronously, and
   * the completed message is logged even if clean returned early.
   */
  public void cleanup(Path accountPath, List<com.jalvelio.dto.tasks.BackupInfo> backupList, CancellationToken cancellationToken) {
    if (!isIndexCleanupEnabled()) {
      LOGGER.debug(strRes.getString("index.cleanup.disabled"));
      return;
    }
    LOGGER.debug(strRes.getString("index.cleanup.started"));
    clean(accountPath, backupList, cancellationToken);
    LOGGER.debug(strRes.getString("index.cleanup.completed"));
  }

  /**
   * Both settings are fetched through getSettingStore on each call, so a changed setting takes
   * effect on the next cleanup.
   */
  private boolean isIndexCleanupEnabled() {
    return indexRetentionPeriodEnabledSetting.getValue(getSettingStore());
  }

  private int getRetentionDays() {
    return indexRetentionPeriodSetting.getValue(getSettingStore());
  }

  private SettingStore getSettingStore() {
    return settingStoreProvider.getSettingStore();
  }

  /**
   * Cancellation is checked once here, before any work. After that, the token only reaches
   * deleteFiles, so attribute reads for the remaining entries still run after a cancel.
   */
  private void clean(Path backupsPath, List<com.jalvelio.dto.tasks.BackupInfo> backups, CancellationToken cancellationToken) {
    if (!fileService.exists(backupsPath) || cancellationToken.isCancelled()) {
      return;
    }
    // With zero or one backup nothing can be deleted, because the newest backup is always kept.
    if (backups.size() < 2) {
      return;
    }
    LOGGER.info(strRes.format("index.cleanup.cleaning.location.0", backupsPath));

    // The caller's list is sorted in place, so it must be mutable; an unmodifiable list throws
    // UnsupportedOperationException, and a null date throws NullPointerException in the
    // comparator.
    backups.sort(Comparator.comparing(com.jalvelio.dto.tasks.BackupInfo::getDate).reversed());
    Iterable<com.jalvelio.dto.tasks.BackupInfo> backupsToClean = Iterables.skip(backups, 1);

    // With 30 retention days, a directory last modified 31 days ago is before the cutoff and is
    // deleted, while one modified 29 days ago is kept. isBefore is strict, so a time exactly at
    // the cutoff is kept. A value of 0 puts the cutoff at the current moment.
    LocalDateTime retentionDate = LocalDateTime.now().minusDays(getRetentionDays());

    StreamSupport.stream(backupsToClean.spliterator(), false)
        .map(backupInfo -> Paths.get(backupInfo.getPath()))
        .filter(fileService::isDirectory)
        .filter(backupPath -> {
          // Both the cutoff and the file time use the system default zone, so the comparison is
          // between local times.
          try {
            BasicFileAttributes attributes = fileService.readAttributes(backupPath, BasicFileAttributes.class);
            LocalDateTime lastModified = LocalDateTime.ofInstant(attributes.lastModifiedTime().toInstant(), ZoneId.systemDefault());
            return lastModified.isBefore(retentionDate);
          } catch (IOException e) {
            LOGGER.error(strRes.format("index.cleanup.could.not.read.index.0", backupPath.toAbsolutePath()), e);
          }
          // A directory whose attributes cannot be read is logged and kept, and the remaining
          // entries are still processed.
          return false;
        })
        .forEach(backupPath -> fileService.deleteFiles(backupPath, strRes, cancellationToken));
  }
}
