/*
 * Gives size and count figures for the backup index cache of the current account and refreshes a
 * per-backup folder's modified time. Each method first asks AccountSettingsManager for the account
 * id, then resolves the backup history location through the current setting store and appends the
 * id as a child folder. With no account id, or no folder on disk, the size and count methods
 * return 0, so they never fail for a fresh install.
 */
package com.jalvelio.backup;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.DirectorySizeCalculator;
import com.jalvelio.common.file.FileService;
import com.jalvelio.service.SettingStoreProvider;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.service.locations.Locations;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.Collections;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackupCacheService {
  private static final Logger LOGGER = LoggerFactory.getLogger(BackupCacheService.class);
  private final Locations locations;
  private final SettingStoreProvider settingStoreProvider;
  private final FileService fileService;
  private final AccountSettingsManager accountSettingsManager;
  private final StringResource stringResource;

  @Autowired
  public BackupCacheService(
      Locations locations,
      SettingStoreProvider settingStoreProvider,
      FileService fileService,
      AccountSettingsManager accountSettingsManager,
      StringResource stringResource) {
    this.locations = locations;
    this.settingStoreProvider = settingStoreProvider;
    this.fileService = fileService;
    this.accountSettingsManager = accountSettingsManager;
    this.stringResource = stringResource;
  }

  /**
   * The history location is resolved anew on each call, so a change in the setting store takes
   * effect without rebuilding this service.
   */
  private Path getAccountHistoryPath(UUID accountId) {
    Path historyPath =
        locations
            .getBackupHistoryLocation()
            .resolvePath(settingStoreProvider.getSettingStore());
    return historyPath.resolve(accountId.toString());
  }

  public long getIndexSize() throws IOException {
    Optional<UUID> accountId = accountSettingsManager.getAccountInfo().getAccountId();
    if (accountId.isPresent()) {
      Path historyPath = getAccountHistoryPath(accountId.get());
      if (fileService.exists(historyPath)) {
        DirectorySizeCalculator calculator =
            DirectorySizeCalculator.forAllFilesIn(Collections.singletonList(historyPath));
        return calculator.calculateSize();
      }
    }
    return 0;
  }

  public long getIndexCount() {
    Optional<UUID> accountId = accountSettingsManager.getAccountInfo().getAccountId();
    if (accountId.isPresent()) {
      Path accountHistoryPath = getAccountHistoryPath(accountId.get());
      if (fileService.exists(accountHistoryPath)) {
        AtomicLong count = new AtomicLong();
        fileService
            .listFiles(accountHistoryPath)
            .forEach(
                f -> {
                  // Only directory entries are counted, since each backup is held in a folder
                  // named by its date; loose files in the account folder are ignored.
                  if (f.isDirectory()) {
                    count.getAndIncrement();
                  }
                });
        return count.get();
      }
    }
    return 0;
  }

  /**
   * Returns false only when there is no account id or setting the attribute fails. If the folder
   * for that date does not exist, nothing is touched and the result is still true.
   */
  public boolean touchBackupIndex(Instant date) {
    Optional<UUID> accountId = accountSettingsManager.getAccountInfo().getAccountId();
    if (accountId.isPresent()) {
      Path accountHistoryPath = getAccountHistoryPath(accountId.get());
      BackupDate backupDate = BackupDate.fromInstant(date);
      // The folder name is the backup date rendered by BackupDate, so the instant must map to the
      // same string used when the folder was created.
      Path folder = accountHistoryPath.resolve(backupDate.asString());
      if (fileService.exists(folder)) {
        try {
          // The timestamp is set to the current time rather than the backup date, which marks the
          // index as recently used.
          Files.setAttribute(folder, "basic:lastModifiedTime", FileTime.from(Instant.now()));
          LOGGER.debug(
              stringResource.format("index.cleanup.updated.last.modified.0", folder));
        } catch (IOException e) {
          LOGGER.warn(
              stringResource.format("index.cleanup.could.not.update.last.modified.0", folder));
          return false;
        }
      }
    } else {
      return false;
    }
    return true;
  }
}
