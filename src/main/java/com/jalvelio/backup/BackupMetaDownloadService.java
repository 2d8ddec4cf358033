/*
 * Fetches the per-path metadata of one stored backup for given account credentials. It converts
 * the requested instant to a BackupDate, downloads that backup's info through the shared
 * downloader, and returns the metadata map the download produced.
 */
package com.jalvelio.backup;

import com.jalvelio.account.BackupAccountCheckException;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.security.KeyNotFoundException;
import com.jalvelio.service.backup.BackupDownloader;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.progress.ProgressImpl;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BackupMetaDownloadService {

  private final SettingStore settingStore;
  private final BackupDownloader backupDownloader;

  @Autowired
  public BackupMetaDownloadService(SettingStore settingStore, BackupDownloader backupDownloader) {
    this.settingStore = settingStore;
    this.backupDownloader = backupDownloader;
  }

  /**
   * Every checked exception from the download propagates unchanged. A new ProgressImpl and
   * TelemetrySession.NO_OP are passed in, so the caller sees no progress updates and no telemetry
   * is recorded. The full BackupInfo is fetched and only its meta input's map is kept.
   */
  public Map<TreePath, byte[]> getMetaData(AccountCredentials credentials, Instant backupDateInstant) throws IOException, StoragePlatformException, BackupAccountCheckException, KeyNotFoundException {
    BackupDate backupDate = BackupDate.fromInstant(backupDateInstant);

    BackupInfo backupInfo = backupDownloader.download(credentials, settingStore, backupDate, new ProgressImpl(), Optional.empty(), TelemetrySession.NO_OP);

    return backupInfo.getMetaInput().getMetaDataMap();
  }

}
