/*
 * The entry point for fetching an online backup's metadata. For each request it builds a fresh
 * download service from the settings store and a location factory rooted at the backup history
 * location. It also builds a download context bound to a storage server resolved for the account.
 * downloadLayoutInfo stops after the layout file, while download goes on to fetch every index and
 * return a BackupInfo. Both pass CancellationToken.DISABLED, so neither request can be cancelled
 * through these methods.
 */
package com.jalvelio.service.backup;

import com.jalvelio.account.BackupAccountCheckException;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupDownloadContext;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.OnlineBackupDownloadContext;
import com.jalvelio.backup.OnlineBackupLocationFactory;
import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.RetryStatus;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.restore.snapshot.SnapshotBackupMountPayloadInputProviderFactory;
import com.jalvelio.security.KeyNotFoundException;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.account.BackupAccountResolverFactory;
import com.jalvelio.service.locations.Locations;
import com.jalvelio.service.restore.RestoreContextFactory;
import com.jalvelio.service.restore.RestoreContextService;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.progress.Progress;
import com.jalvelio.shared.settings.ConnectionRetryCountSetting;
import com.jalvelio.shared.settings.ConnectionRetryDelaySetting;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackupDownloader {

  private static final Logger LOGGER = LoggerFactory.getLogger(BackupDownloader.class);

  private final Locations locations;
  private final StorageSystemService storageSystemService;
  private final BackupDownloadServiceFactory backupDownloadServiceFactory;
  private final StringResource strRes;
  private final ConnectionRetryCountSetting connectionRetryCountSetting;
  private final ConnectionRetryDelaySetting connectionRetryDelaySetting;
  private final RestoreContextService restoreContextService;
  private final AccountSettingsManager.ProfileStore profileStore;
  private final BackupAccountResolverFactory backupAccountResolverFactory;

  @Autowired
  public BackupDownloader(
      Locations locations,
      StorageSystemService storageSystemService,
      BackupDownloadServiceFactory backupDownloadServiceFactory,
      StringResource strRes,
      ConnectionRetryCountSetting connectionRetryCountSetting,
      ConnectionRetryDelaySetting connectionRetryDelaySetting,
      RestoreContextService restoreContextService,
      AccountSettingsManager.ProfileStore profileStore,
      BackupAccountResolverFactory backupAccountResolverFactory) {
    this.locations = locations;
    this.storageSystemService = storageSystemService;
    this.backupDownloadServiceFactory = backupDownloadServiceFactory;
    this.strRes = strRes;
    this.connectionRetryCountSetting = connectionRetryCountSetting;
    this.connectionRetryDelaySetting = connectionRetryDelaySetting;
    this.restoreContextService = restoreContextService;
    this.profileStore = profileStore;
    this.backupAccountResolverFactory = backupAccountResolverFactory;
  }

  /**
   * Reads the retry count and delay from the given settings on every call, and gives each service
   * its own RetryStatus. Snapshot-based payload providers are marked unsupported for these
   * downloads.
   */
  private BackupDownloadService prepareDownloadService(
      SettingStore settingStore,
      CancellationToken cancellationToken,
      TelemetrySession telemetrySession) {
    StorageSystem storageSystem = storageSystemService.getStorageSystem(settingStore);
    int maximumRetryCount = connectionRetryCountSetting.getValue(settingStore);
    int retryDelay = connectionRetryDelaySetting.getValue(settingStore);
    RetryStatus retryStatus = new RetryStatus();
    RestoreContextFactory restoreContextFactory =
        restoreContextService.createFactory(
            maximumRetryCount,
            retryDelay,
            cancellationToken,
            retryStatus,
            SnapshotBackupMountPayloadInputProviderFactory.UNSUPPORTED,
            telemetrySession);

    return backupDownloadServiceFactory.createService(storageSystem, restoreContextFactory);
  }

  /**
   * Resolves the storage server with retries disabled and reuses that same disabled RetryManager
   * for the download context. It is the only helper here that needs the account to resolve, and it
   * may throw BackupAccountCheckException.
   */
  private BackupDownloadContext prepareDownloadContext(AccountCredentials credentials,
      BackupDate backupDate, Optional<String> alternateServer,
      CancellationToken cancellationToken, TelemetrySession telemetrySession)
      throws IOException, StoragePlatformException, BackupAccountCheckException {

    RetryManager retryManager = RetryManager.disabled();
    var backupAccountResolver = backupAccountResolverFactory.builder()
        .retryManager(retryManager)
        .cancellationToken(cancellationToken)
        .alternateServer(alternateServer)
        .build();
    BackupAccountResolver.Result result = backupAccountResolver.resolve();

    StorageServer storageServer = result.getStorageServer();
    // The profile store is updated from the resolved account as a side effect, even when only the
    // layout is requested.
    profileStore.update(storageServer.getAccount().getProfile());

    return new OnlineBackupDownloadContext(
        credentials,
        storageServer,
        backupDate,
        cancellationToken,
        retryManager,
        telemetrySession);
  }

  /**
   * The base path is resolved from settings on each call, so a changed backup history location
   * applies to the next request.
   */
  private OnlineBackupLocationFactory prepareOnlineBackupLocationFactory(SettingStore settingStore) {
    Path backupLocationBase = locations.getBackupHistoryLocation().resolvePath(settingStore);
    return new OnlineBackupLocationFactory(backupLocationBase);
  }

  /**
   * Builds a location factory, a service and a context, then returns the layout. The layout is
   * either reused from disk or refreshed there. A first download returns it without writing the
   * file.
   */
  public LayoutInfo downloadLayoutInfo(
      AccountCredentials credentials,
      SettingStore settingStore,
      BackupDate backupDate,
      Optional<String> alternateServer,
      TelemetrySession telemetrySession)
      throws IOException, StoragePlatformException, BackupAccountCheckException {
    LOGGER.info(strRes.getString("retrieving.layout.file"));

    OnlineBackupLocationFactory locationFactory =
        prepareOnlineBackupLocationFactory(settingStore);
    BackupDownloadService backupDownloadService =
        prepareDownloadService(settingStore, CancellationToken.DISABLED, telemetrySession);
    BackupDownloadContext backupDownloadContext =
        prepareDownloadContext(credentials, backupDate, alternateServer, CancellationToken.DISABLED,
            telemetrySession);

    // No progress object is involved; only the layout is fetched, with no index downloads.
    return backupDownloadService.getLatestLayoutFile(
        credentials,
        backupDownloadContext,
        locationFactory);
  }

  /**
   * Same setup as downloadLayoutInfo, but also downloads every index and, when a META mount
   * exists, restores it. The resulting layout is stored before the BackupInfo is returned.
   */
  public BackupInfo download(
      AccountCredentials credentials,
      SettingStore settingStore,
      BackupDate backupDate,
      Progress progress,
      Optional<String> alternateServer,
      TelemetrySession telemetrySession)
      throws KeyNotFoundException, IOException, StoragePlatformException, BackupAccountCheckException {
    LOGGER.info(strRes.getString("backup.not.found.retrieving"));

    OnlineBackupLocationFactory locationFactory =
        prepareOnlineBackupLocationFactory(settingStore);
    BackupDownloadService backupDownloadService =
        prepareDownloadService(settingStore, CancellationToken.DISABLED, telemetrySession);
    BackupDownloadContext backupDownloadContext =
        prepareDownloadContext(credentials, backupDate, alternateServer, CancellationToken.DISABLED,
            telemetrySession);

    // The alternate server is passed on again here, because the restore context built for the META
    // mount also uses it.
    return backupDownloadService.downloadPreviousBackup(
        credentials,
        locationFactory,
        backupDownloadContext,
        progress,
        alternateServer);
  }
}
