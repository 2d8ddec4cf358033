/*
 * Finds the backups stored for the resolved backup account and returns them newest first.
 * getRemoteSortedBackups builds a BackupAccountResolver from the caller's cancellation token,
 * alternate server and logging flag, then resolves it to a storage server. It pushes that
 * account's profile into the profile store and asks the server's backups manager for the list. The
 * list it returns is a sorted copy, ordered by backup date in descending order.
 */
package com.jalvelio.service.backup;

import com.jalvelio.account.BackupAccountCheckException;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.BackupsManager;
import com.jalvelio.cloud.CancellationCheck;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.StoragePlatformBackupInfo;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.account.BackupAccountResolverFactory;
import com.jalvelio.service.storedbackups.RemoteBackupsListProvider;
import com.jalvelio.settings.SettingStore;
import com.google.common.collect.Ordering;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class RemoteBackupLocatorService implements RemoteBackupsListProvider {

  private final StringResource strRes;
  private final AccountSettingsManager.ProfileStore profileStore;
  private final BackupAccountResolverFactory backupAccountResolverFactory;

  @Autowired
  public RemoteBackupLocatorService(
      StringResource strRes,
      AccountSettingsManager.ProfileStore profileStore,
      BackupAccountResolverFactory backupAccountResolverFactory) {
    this.strRes = strRes;
    this.profileStore = profileStore;
    this.backupAccountResolverFactory = backupAccountResolverFactory;
  }

  @Override
  public List<StoragePlatformBackupInfo> getRemoteSortedBackups(
      SettingStore settingStore,
      AccountCredentials credentials,
      CancellationToken cancellationToken,
      TelemetrySession telemetrySession,
      boolean suppressInfoLogging,
      boolean includeFinalizePending,
      Optional<String> alternateServer)
      throws StoragePlatformException, IOException, BackupAccountCheckException {

    // Keys are the dates from getBackupDate(strRes) under their natural order, and reverse() flips
    // that order so the latest backup comes first; for example, dates 1, 3, 2 come out as 3, 2, 1.
    Ordering<StoragePlatformBackupInfo> backupInfoOrdering =
        Ordering.natural()
            .onResultOf(
                (StoragePlatformBackupInfo backupInfo) ->
                    backupInfo == null ? null : backupInfo.getBackupDate(strRes))
            .reverse();

    // A resolver is built on every call, so each listing picks up the current alternate server and
    // cancellation token rather than any earlier ones.
    BackupAccountResolver backupAccountResolver =
        backupAccountResolverFactory
            .builder()
            .cancellationToken(cancellationToken)
            .alternateServer(alternateServer)
            .suppressInfoLogging(suppressInfoLogging)
            .build();

    BackupAccountResolver.Result result = backupAccountResolver.resolve();
    StorageServer storageServer = result.getStorageServer();
    BackupsManager backupsManager = storageServer.getBackupsManager();
    // The profile is stored before the list is fetched, so the profile store already reflects the
    // resolved account even if the listing call then throws.
    profileStore.update(storageServer.getAccount().getProfile());

    // Retries are disabled here, so a listing failure reaches the caller at once, and the
    // cancellation check is built from the same token the resolver was given.
    return backupInfoOrdering.sortedCopy(
        backupsManager.getBackupList(
            credentials,
            RetryManager.disabled(),
            CancellationCheck.throwInterruptedExceptionIfCancelled(cancellationToken),
            includeFinalizePending,
            telemetrySession));
  }
}
