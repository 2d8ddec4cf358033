/*
 * Declares the backup operations a storage server offers: listing backups, fetching transport
 * keys, layouts, index and cache data, opening restore and backup sessions, querying missing files
 * and deleting a backup. Every per-backup call identifies the backup by its date in seconds. Every
 * method takes credentials and a TelemetrySession and declares IOException and
 * StoragePlatformException.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.RangeList;
import com.jalvelio.common.issue.IssueHandler;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Manages backups.
 */
public interface BackupsManager {

    List<StoragePlatformBackupInfo> getBackupList(AccountCredentials credentials, RetryManager retryManager, CancellationCheck cancellationCheck, TelemetrySession telemetrySession) throws StoragePlatformException, IOException;
    /**
     * This overload adds a finalizePending flag, the same kind of flag that
     * ArchivesManagerImpl.getList passes to getEntityList.
     */
    List<StoragePlatformBackupInfo> getBackupList(AccountCredentials credentials, RetryManager retryManager, CancellationCheck cancellationCheck, boolean finalizePending, TelemetrySession telemetrySession) throws StoragePlatformException, IOException;

    byte[] getTransportKey(final AccountCredentials credentials, long backupDateInSeconds, RetryManager retryManager, CancellationCheck cancellationCheck, TelemetrySession telemetrySession) throws IOException, StoragePlatformException;

    /**
     * This overload selects a layout file by name and returns an Optional, whereas the next one
     * returns the bytes directly.
     */
    Optional<byte[]> downloadLayout(AccountCredentials credentials, long backupDateInSeconds, String fileName, TelemetrySession telemetrySession) throws IOException, StoragePlatformException;
    byte[] downloadLayout(AccountCredentials credentials, long backupDateInSeconds, TelemetrySession telemetrySession) throws IOException, StoragePlatformException;

    Long getIndexSize(AccountCredentials credentials, long backupDateInSeconds, UUID indexId, TelemetrySession telemetrySession) throws IOException, StoragePlatformException;
    /**
     * downloadIndex and downloadCache write into the given SeekableByteChannel despite its
     * parameter name, report through a ProgressCallback and take a CancellationCheck.
     */
    void downloadIndex(AccountCredentials credentials, long backupDateInSeconds, UUID indexId, ProgressCallback progressCallback, SeekableByteChannel outputStream, CancellationCheck cancellationCheck, TelemetrySession telemetrySession) throws IOException, StoragePlatformException;
    void downloadCache(AccountCredentials credentials, long backupDateInSeconds, UUID indexId, ProgressCallback progressCallback, SeekableByteChannel outputStream, CancellationCheck cancellationCheck, TelemetrySession telemetrySession) throws IOException, StoragePlatformException;

    RestoreSession createRestoreSession(AccountCredentials credentials, long backupDateInSeconds, RetryManager retryManager, CancellationCheck cancellationCheck, TelemetrySession telemetrySession) throws IOException, StoragePlatformException;
    /**
     * Unlike the restore session, the backup session also takes an IssueHandler; the returned
     * BackupSession issues the per-session requests.
     */
    BackupSession createBackupSession(AccountCredentials credentials, long backupDateInSeconds, RetryManager retryManager, CancellationCheck cancellationCheck, IssueHandler issueHandler, TelemetrySession telemetrySession) throws IOException, StoragePlatformException;

    /**
     * Takes no retry manager, like ArchivesManagerImpl.getMissingFiles.
     */
    RangeList getMissingFiles(AccountCredentials credentials, long backupDateInSeconds, UUID indexId, TelemetrySession telemetrySession) throws IOException, StoragePlatformException;

    void deleteBackup(AccountCredentials credentials, long backupDateInSeconds, RetryManager retryManager, CancellationCheck cancellationCheck, TelemetrySession telemetrySession) throws IOException, StoragePlatformException;

}
