/*
 * Builds downloaders that fetch a backup for a given date from an online backup server. `create`
 * only captures the server, credentials, progress, token, telemetry session and setting store into
 * a `Downloader`. Each `download` call then builds a storage system, restore context factory and
 * download service from the current settings. It asks that service for the backup and places it
 * under the backup history path. The three checked failure types it catches are rethrown as one
 * unchecked exception.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.account.BackupAccountCheckException;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupDownloadContext;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.OnlineBackupDownloadContext;
import com.jalvelio.backup.OnlineBackupLocationFactory;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.BackupServer;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.RetryStatus;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.restore.snapshot.SnapshotBackupMountPayloadInputProviderFactory;
import com.jalvelio.service.backup.BackupDownloadService;
import com.jalvelio.service.backup.BackupDownloadServiceFactory;
import com.jalvelio.service.locations.BackupHistoryLocation;
import com.jalvelio.service.restore.RestoreContextFactory;
import com.jalvelio.service.restore.RestoreContextService;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.progress.Progress;
import com.jalvelio.shared.settings.ConnectionRetryCountSetting;
import com.jalvelio.shared.settings.ConnectionRetryDelaySetting;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class BackupEntityDownloaderService {
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupEntityDownloaderService.class);

    private final StringResource strRes;
    private final BackupHistoryLocation backupHistoryLocation;
    private final BackupDownloadServiceFactory backupDownloadServiceFactory;
    private final StorageSystemService storageSystemService;
    private final RestoreContextService restoreContextService;
    private final ConnectionRetryCountSetting connectionRetryCountSetting;
    private final ConnectionRetryDelaySetting connectionRetryDelaySetting;

    @Autowired
    BackupEntityDownloaderService(StringResource strRes,
                                  BackupHistoryLocation backupHistoryLocation,
                                  BackupDownloadServiceFactory backupDownloadServiceFactory,
                                  StorageSystemService storageSystemService,
                                  RestoreContextService restoreContextService,
                                  ConnectionRetryCountSetting connectionRetryCountSetting,
                                  ConnectionRetryDelaySetting connectionRetryDelaySetting) {
        this.strRes = strRes;
        this.backupHistoryLocation = backupHistoryLocation;
        this.backupDownloadServiceFactory = backupDownloadServiceFactory;
        this.storageSystemService = storageSystemService;
        this.restoreContextService = restoreContextService;
        this.connectionRetryCountSetting = connectionRetryCountSetting;
        this.connectionRetryDelaySetting = connectionRetryDelaySetting;
    }

    /**
     * Does no work and contacts nothing; all setup is deferred until `download` is called.
     */
    EntityStoreFactory.EntityDownloader<BackupInfo> create(SettingStore settingStore,
                                                           BackupServer server,
                                                           AccountCredentials credentials,
                                                           Progress progress,
                                                           CancellationToken cancellationToken,
                                                           TelemetrySession telemetrySession) {
        return new Downloader(settingStore, server, credentials, progress, cancellationToken, telemetrySession);
    }

    /**
     * Carries the checked failures of `download` as an unchecked exception, keeping the original
     * exception as its cause.
     */
    private static class BackupDownloadException extends RuntimeException {
        BackupDownloadException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * The captured fields are fixed for the downloader's lifetime, but every service is rebuilt
     * per `download`, so setting changes between calls take effect.
     */
    private class Downloader implements EntityStoreFactory.EntityDownloader<BackupInfo> {
        private final SettingStore settingStore;
        private final BackupServer server;
        private final AccountCredentials credentials;
        private final Progress progress;
        private final CancellationToken cancellationToken;
        private final TelemetrySession telemetrySession;

        Downloader(SettingStore settingStore,
                   BackupServer server,
                   AccountCredentials credentials,
                   Progress progress,
                   CancellationToken cancellationToken,
                   TelemetrySession telemetrySession) {
            this.settingStore = settingStore;
            this.server = server;
            this.credentials = credentials;
            this.progress = progress;
            this.cancellationToken = cancellationToken;
            this.telemetrySession = telemetrySession;
        }

        @Override
        public BackupInfo download(Instant date) {
            try {
                LOGGER.info(strRes.getString("backup.not.found.retrieving"));
                StorageSystem storageSystem = storageSystemService.getStorageSystem(settingStore);
                // Retry count and delay are read per call and go only to the restore context
                // factory, not to the download context.
                int maximumRetryCount = connectionRetryCountSetting.getValue(settingStore);
                int retryDelay = connectionRetryDelaySetting.getValue(settingStore);
                RetryStatus retryStatus = new RetryStatus();
                RestoreContextFactory restoreContextFactory = restoreContextService.createFactory(
                        maximumRetryCount, retryDelay, cancellationToken, retryStatus,
                        SnapshotBackupMountPayloadInputProviderFactory.UNSUPPORTED, telemetrySession);
                BackupDownloadService backupDownloadService = backupDownloadServiceFactory
                        .createService(storageSystem, restoreContextFactory);
                // The download context gets a disabled retry manager, while the restore context
                // factory above carries its own retry count and delay.
                RetryManager retryManager = RetryManager.disabled();

                BackupDownloadContext backupDownloadContext =
                        new OnlineBackupDownloadContext(credentials, server, BackupDate.fromInstant(date), cancellationToken,
                                retryManager, telemetrySession);
                // The backup history path comes from the settings, and the location factory is
                // rooted there, so downloaded backups go under that path.
                Path backupHistoryPath = backupHistoryLocation.resolvePath(settingStore);
                OnlineBackupLocationFactory locationFactory = new OnlineBackupLocationFactory(backupHistoryPath);
                return backupDownloadService.downloadPreviousBackup(
                        credentials, locationFactory, backupDownloadContext,
                        progress, Optional.empty());
            } catch (BackupAccountCheckException | IOException | StoragePlatformException ex) {
                throw new BackupDownloadException(ex);
            }
        }
    }
}
