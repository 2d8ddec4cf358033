package com.jalvelio.backup;

import com.jalvelio.backupset.BackupSetInfo;
import com.jalvelio.cloud.BackupAnalysis;
import com.jalvelio.cloud.ClientBackupType;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.layout.Layout;
import com.jalvelio.security.SecureKey;
import com.google.common.collect.ImmutableList;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * The storage platform abstraction mainly used during backup
 */
public interface BackupContext {
    /**
     * The date of the backup context.
     * @return The unix seconds
     */
    long getBackupDateInSeconds();

    /**
     * Creates the factory of the mount point outputs of a backup of the account, written with the
     * backup key at the given backup date.
     */
    MountPointBackupOutputFactory createMountPointBackupOutputFactory(UUID accountId, SecureKey backupKey,
                                                                      boolean caseSensitive,
                                                                      long backupDateInSeconds,
                                                                      int smallFileThreshold,
                                                                      UUID backupSetId,
                                                                      ImmutableList<BackupSetInfo> backupSetInfoList);

    /**
     * Session calls are expected to bracket the open and done calls; endSession declares no
     * checked exceptions, so it can run in cleanup paths.
     */
    void beginSession() throws IOException, StoragePlatformException;

    SecureKey createTransportKey() throws IOException, StoragePlatformException;

    BackupDownloadContext getBackupDownloadContext(BackupDate backupDate);

    void open(Layout layout) throws IOException, StoragePlatformException;

    void done(Layout layout) throws IOException, StoragePlatformException;

    void endSession();

    /**
     * Abort may itself fail with a storage platform error, so callers handling a failed backup
     * must be ready for a second exception.
     */
    void abort() throws IOException, StoragePlatformException;

    AbortionToken getAbortionToken();

    /**
     * The backup time is in unix seconds, like getBackupDateInSeconds.
     */
    RangeList getMissingEntries(final long backupDateInSeconds, final UUID indexId, final boolean deduplicateMissing, TelemetrySession telemetrySession) throws IOException, StoragePlatformException;

    /**
     * The three submit methods report the outcome of a backup; each takes the backup's duration
     * in seconds, which the analysis sends as its duration.
     */
    void submitSuccessfulBackupAnalysis(BackupAnalysis backupAnalysis, long elapsedTimeInSeconds, BackupSummary backupSummary, List<Issue> issues);

    void submitInterruptedBackupAnalysis(BackupAnalysis backupAnalysis, long elapsedTimeInSeconds, String backupFailReason);

    void submitFailedBackupAnalysis(BackupAnalysis backupAnalysis, long elapsedTimeInSeconds, String message);

    TreePath getMetaPath();

    void setMetaContent(MetaDataItem backupPathMeta) throws IOException;

    ClientBackupType getClientBackupType();
}
