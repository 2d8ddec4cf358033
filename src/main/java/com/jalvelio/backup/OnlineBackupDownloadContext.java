/*
 * Binds one account's credentials, one backup date, a cancellation token, a retry manager and a
 * telemetry session, and forwards download requests to the backup server's backups manager. Every
 * call identifies the backup by the date in seconds. Index and cache downloads write into a
 * caller-supplied channel and stop through a cancellation check built from the token. The retry
 * manager is used only when fetching the transport key.
 */
package com.jalvelio.backup;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.BackupServer;
import com.jalvelio.cloud.CancellationCheck;
import com.jalvelio.cloud.ProgressCallback;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.security.SecureKey;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.attribute.FileTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

public class OnlineBackupDownloadContext implements BackupDownloadContext {
  private final AccountCredentials credentials;
  private final BackupServer backupServer;
  private final BackupDate backupDate;
  private final CancellationToken cancellationToken;
  private final RetryManager retryManager;
  private final TelemetrySession telemetrySession;

  public OnlineBackupDownloadContext(
    AccountCredentials credentials,
    BackupServer backupServer,
    BackupDate backupDate,
    CancellationToken cancellationToken,
    RetryManager retryManager,
    TelemetrySession telemetrySession
  ) {
    this.credentials = credentials;
    this.backupServer = backupServer;
    this.backupDate = backupDate;
    this.cancellationToken = cancellationToken;
    this.retryManager = retryManager;
    this.telemetrySession = telemetrySession;
  }


  public BackupDate getBackupDate() {
    return backupDate;
  }

  @Override
  public Optional<byte[]> downloadLayout(FileTime time) throws IOException, StoragePlatformException {
    return backupServer.getBackupsManager().downloadLayout(
      credentials,
      backupDate.getDateInSeconds(),
      DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC).withLocale(Locale.UK).format(
        time.toInstant()
      ),
      telemetrySession
    );
  }

  @Override
  public byte[] downloadLayout() throws IOException, StoragePlatformException {
    return backupServer.getBackupsManager().downloadLayout(
      credentials,
      backupDate.getDateInSeconds(),
      telemetrySession
    );
  }

  @Override
  public SecureKey getTransportKey() throws IOException, StoragePlatformException {
    // Only this call passes the retry manager; the raw key returned by the server is wrapped in a
    // SecureKey.
    return new SecureKey(
      backupServer.getBackupsManager().getTransportKey(
        credentials,
        backupDate.getDateInSeconds(),
        retryManager,
        CancellationCheck.throwInterruptedExceptionIfCancelled(cancellationToken),
        telemetrySession
      )
    );
  }

  public long getIndexSize(UUID indexId) throws IOException, StoragePlatformException {
    return backupServer.getBackupsManager().getIndexSize(
      credentials,
      backupDate.getDateInSeconds(),
      indexId,
      telemetrySession
    );
  }

  public void downloadIndex(UUID indexId, ProgressCallback progressCallback, SeekableByteChannel indexChannel)
    throws IOException, StoragePlatformException {
    // The caller's callback is wrapped with ProgressCallback.sum before it is passed on; the
    // cancellation check throws an interrupted exception once the token is cancelled.
    backupServer.getBackupsManager().downloadIndex(
      credentials,
      backupDate.getDateInSeconds(),
      indexId,
      ProgressCallback.sum(progressCallback),
      indexChannel,
      CancellationCheck.throwInterruptedExceptionIfCancelled(cancellationToken),
      telemetrySession
    );
  }

  @Override
  public void downloadCache(UUID indexId, ProgressCallback progressCallback, SeekableByteChannel cacheChannel) throws IOException, StoragePlatformException {
    // Follows the same pattern as downloadIndex, but writes the cache for the given index id into
    // cacheChannel.
    backupServer.getBackupsManager().downloadCache(
      credentials,
      backupDate.getDateInSeconds(),
      indexId,
      ProgressCallback.sum(progressCallback),
      cacheChannel,
      CancellationCheck.throwInterruptedExceptionIfCancelled(cancellationToken),
      telemetrySession
    );
  }
}
