/*
 * Fetches the remote backup list and waits while the newest backup is still finalizing.
 * getSortedOnlineBackups resets the caller's timer, then asks the RemoteBackupsListProvider for
 * the list once per pass, about a second apart. It returns as soon as the list is empty or its
 * first entry is not finalize-pending. Timer expiry and thread interruption both end the wait with
 * a TimeExpiredException.
 */
package com.jalvelio.service.backup;

import com.jalvelio.account.BackupAccountCheckException;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.StoragePlatformBackupInfo;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusLevel;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TimeExpiredException;
import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.service.storedbackups.RemoteBackupsListProvider;
import com.jalvelio.settings.SettingStore;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StoragePlatformBackupsFactory {
  private static final Logger LOGGER =
      LoggerFactory.getLogger(StoragePlatformBackupsFactory.class);

  private final ThreadControl threadControl;
  private final StringResource strRes;
  private final RemoteBackupsListProvider remoteBackupLocatorService;

  @Autowired
  StoragePlatformBackupsFactory(
      ThreadControl threadControl,
      final StringResource strRes,
      RemoteBackupsListProvider remoteBackupLocatorService) {
    this.threadControl = threadControl;
    this.strRes = strRes;
    this.remoteBackupLocatorService = remoteBackupLocatorService;
  }

  List<StoragePlatformBackupInfo> getSortedOnlineBackups(
      SettingStore settingStore,
      AccountCredentials credentials,
      StatusText statusText,
      CancellationToken cancellationToken,
      boolean includeFinalizePending,
      TimeoutTimer timer,
      Optional<String> alternateServer,
      TelemetrySession telemetrySession)
      throws IOException, StoragePlatformException, BackupAccountCheckException {

    // The timer is reset here, so the timeout counts only this call's polling and not any earlier
    // use of the same timer.
    timer.reset();
    int waitCount = 0;
    try {
      while (true) {
        // Checked before each fetch, so the final fetch can start just before expiry and still
        // return normally.
        if (timer.expired()) {
          throw new TimeExpiredException(
              strRes, strRes.getString("getting.online.backups"));
        }
        // The first fetch logs normally, and repeat fetches pass true to suppress info logging, so
        // waiting does not flood the log.
        List<StoragePlatformBackupInfo> storagePlatformBackupInfoList =
            remoteBackupLocatorService.getRemoteSortedBackups(
                settingStore,
                credentials,
                cancellationToken,
                telemetrySession,
                waitCount != 0,
                includeFinalizePending,
                alternateServer);

        // An empty list ends the wait, because there is no backup that could be pending.
        if (storagePlatformBackupInfoList.isEmpty()) {
          return Collections.emptyList();
        }
        // With RemoteBackupLocatorService's descending date order, index 0 is the newest backup
        // and the only one whose finalize state is checked.
        StoragePlatformBackupInfo storagePlatformBackupInfo =
            storagePlatformBackupInfoList.get(0);

        if (!storagePlatformBackupInfo.isFinalizePending()) {
          // The end message is logged only after at least one wait, so it always pairs with an
          // earlier begin message.
          if (waitCount > 0) {
            LOGGER.info(strRes.getString("waiting.for.backup.to.finalize.end"));
          }
          return storagePlatformBackupInfoList;
        }
        final String waitingForFinaliseMessage =
            strRes.getString("waiting.for.backup.to.finalize.begin");
        // The begin message and status text are set only on the first wait, not on every
        // one-second retry.
        if (waitCount == 0) {
          LOGGER.info(waitingForFinaliseMessage);
          statusText.set(
              StatusLevel.INFO,
              strRes.getString("waiting.for.backup.to.finalize.status"));
        }
        waitCount++;
        try {
          // The sleep goes through ThreadControl rather than Thread directly, and each pass takes
          // at least one second plus the fetch time.
          threadControl.sleep(1000L);
        } catch (InterruptedException e) {
          // An interrupt becomes the same exception type as a timeout, carrying the lower-cased
          // begin message.
          throw new TimeExpiredException(strRes, waitingForFinaliseMessage.toLowerCase());
        }
      }
    } finally {
      // Runs on every exit, whether by return, timeout, interrupt or any exception from the fetch.
      LOGGER.debug(
          this.strRes.format(
              "ui.process.status.complete.0",
              new Object[] {"Waiting for backup to finalize"}));
    }
  }

}
