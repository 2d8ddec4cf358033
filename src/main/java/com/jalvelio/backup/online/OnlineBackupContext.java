/*
 * Backup context that writes a backup through a session on a storage server. beginSession must
 * come first: it creates the session, retrying with a freshly resolved server between attempts,
 * and then starts the periodic speed-limit updater. open sends the layout to the session before
 * the local output opens it, and done sends it after the local output finishes with it. endSession
 * and abort both stop the updater and close the session; abort then also deletes the backup on the
 * server unless staged backups are used. The backupSession field is used by the output factory,
 * the layout calls and the missing-entry query, and closeSession sets it back to null.
 */
package com.jalvelio.backup.online;

import com.jalvelio.backup.AbstractBackupContext;
import com.jalvelio.backup.BackupAnalysisIssueConsolidator;
import com.jalvelio.backup.MountPointBackupOutputFactory;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.backupset.BackupSetInfo;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.AccountNotFoundException;
import com.jalvelio.cloud.BackupNotAllowedNotHomeServerException;
import com.jalvelio.cloud.BackupSession;
import com.jalvelio.cloud.CancellationCheck;
import com.jalvelio.cloud.ClientBackupType;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.RetryTracker;
import com.jalvelio.cloud.StoragePlatform;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.cloud.UnauthorizedException;
import com.jalvelio.cloud.backuppayload.OioConnectionParameters;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.StatusLevel;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.disk.BackupOutput;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.jalvelio.layout.Layout;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityServiceProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnlineBackupContext extends AbstractBackupContext {
    private static final Logger LOGGER = LoggerFactory.getLogger(OnlineBackupContext.class);

    private final int connectionPoolSize;
    private final OioConnectionParameters oioConnectionParameters;
    private final int heartbeatTimeoutInMillis;
    private final CancellationToken cancellationToken;
    private final AbortionToken abortionToken;
    private final RetryManager retryManager;
    /**
     * Controls only how many session-creation attempts are made and the wait between them;
     * retryManager is passed into each single server call instead.
     */
    private final RetryManager backupSessionRetryManager;
    private final LayoutService layouts;
    private final StoragePlatform storagePlatform;
    private final NetworkUtilisationProvider networkUtilisationProvider;
    private final BackupSessionSettingUpdater settingUpdater;
    private final IssueHandler issueHandler;
    private final StatusText statusText;
    private final boolean useStagedBackups;
    private final TelemetrySession telemetrySession;
    private final ExtraDataKeyFilter extraDataKeyFilter;

    /**
     * Null before beginSession and again after closeSession.
     */
    private BackupSession backupSession;

    OnlineBackupContext(TreePathFactory treePathFactory, SecurityServiceProvider securityServiceProvider, StoragePlatform storagePlatform,
                        StorageServer storageServer, AccountCredentials credentials, BackupOutput backupOutput, long backupDateInSeconds, int connectionPoolSize,
                        OioConnectionParameters oioConnectionParameters, int heartbeatTimeoutInMillis, CancellationToken cancellationToken,
                        AbortionToken abortionToken, StringResource strRes, LayoutService layouts, RetryManager retryManager, RetryManager backupSessionRetryManager,
                        NetworkUtilisationProvider networkUtilisationProvider, BackupSessionSettingUpdater backupSessionSettingUpdater,
                        BackupAnalysisIssueConsolidator backupAnalysisIssueConsolidator, IssueHandler issueHandler,
                        boolean useStagedBackups, StatusText statusText, ExtraDataKeyFilter extraDataKeyFilter,
                        TelemetrySession telemetrySession) {
        super(storageServer, credentials, backupDateInSeconds, treePathFactory, backupOutput, securityServiceProvider,
                backupAnalysisIssueConsolidator, strRes, cancellationToken, retryManager, telemetrySession);
        this.storagePlatform = storagePlatform;
        this.connectionPoolSize = connectionPoolSize;
        this.oioConnectionParameters = oioConnectionParameters;
        this.heartbeatTimeoutInMillis = heartbeatTimeoutInMillis;
        this.cancellationToken = cancellationToken;
        this.abortionToken = abortionToken;
        this.layouts = layouts;
        this.retryManager = retryManager;
        this.backupSessionRetryManager = backupSessionRetryManager;
        this.networkUtilisationProvider = networkUtilisationProvider;
        this.settingUpdater = backupSessionSettingUpdater;
        this.issueHandler = issueHandler;
        this.useStagedBackups = useStagedBackups;
        this.statusText = statusText;
        this.extraDataKeyFilter = extraDataKeyFilter;
        this.telemetrySession = telemetrySession;
    }

    public BackupSession getBackupSession() {
        return this.backupSession;
    }

    @Override
    public MountPointBackupOutputFactory createMountPointBackupOutputFactory(UUID accountId, SecureKey backupKey, boolean caseSensitive, long backupDateInSeconds, int smallFileThreshold,
                                                                             UUID backupSetId, ImmutableList<BackupSetInfo> backupSetInfoList) {
        // Passes the session reference held at this moment; clearing the field later in
        // closeSession does not change the reference passed here.
        return new OnlineMountPointBackupOutputFactory(securityServiceProvider, backupOutput, this.backupSession, accountId, backupKey,
                caseSensitive, backupDateInSeconds, backupSetId, backupSetInfoList, smallFileThreshold,
                connectionPoolSize, oioConnectionParameters, heartbeatTimeoutInMillis, cancellationToken, abortionToken, strRes, retryManager, extraDataKeyFilter);
    }

    @Override
    public void beginSession() throws IOException, StoragePlatformException {
        // If creation throws, the updater is never started; stopping it later in closeSession only
        // sets its flag.
        backupSession = createBackupSession();
        settingUpdater.startUpdate(backupSession, networkUtilisationProvider);
    }

    private BackupSession createBackupSession() throws IOException, StoragePlatformException {
        // The tracker is reset so that attempts counted in an earlier session do not use up this
        // one's retries.
        RetryTracker tracker = backupSessionRetryManager.getTracker();
        tracker.reset();
        Exception exception = null;
        // The loop ends on success, on cancellation, when retries run out, when the server cannot
        // be resolved again, or on a StoragePlatformException after an earlier retryable failure.
        // In every failure case except cancellation, the first failure is thrown with the later
        // ones suppressed on it. Example: an IOException, a retry, then an
        // AccountNotFoundException with no retries left ends in the first IOException, carrying
        // the second error and the "no more retries" marker.
        for (; ; ) {
            try {
                return storageServer.getBackupsManager().createBackupSession(credentials, backupDateInSeconds, retryManager, CancellationCheck.throwInterruptedExceptionIfCancelled(cancellationToken), issueHandler, telemetrySession);
            } catch (InterruptedIOException ex) {
                // Cancelled. Do not try to continue
                throw createBackupSessionCancelledException(ex, exception);
            } catch (IOException | AccountNotFoundException | UnauthorizedException | BackupNotAllowedNotHomeServerException ex) {
                // The first failure becomes the exception that is thrown; later failures are
                // attached to it so none are lost.
                if (exception == null) {
                    exception = ex;
                } else {
                    exception.addSuppressed(ex);
                }

                // proceed if retries are within limits
                if (tracker.acquire()) {
                    // A retry waits for the delay, resolves the server again and checks for
                    // cancellation before looping back to another creation attempt.
                    try {
                        RetryManager.RetryDelay retryDelay = backupSessionRetryManager.getDelay();
                        // The message wording depends on whether the server asked for the delay;
                        // its arguments are the delay in seconds, the retry count and the retry
                        // total.
                        LOGGER.warn(strRes.format(retryDelay.isServerRequestedDelay() ? "could.not.create.backup.session.on.storageserver.retrying.in.0.seconds.as.requested.by.server" : "could.not.create.backup.session.on.storageserver.retrying.in.0.seconds", retryDelay.getDelay(TimeUnit.SECONDS), tracker.getRetryCount(), tracker.getRetryTotal()));
                        retryDelay.delay();
                    } catch (InterruptedIOException ex2) {
                        // Cancelled. Do not try to continue
                        throw createBackupSessionCancelledException(ex2, exception);
                    }

                    // Reassigns the inherited storageServer field, so later attempts and abort's
                    // deleteBackup use the newly resolved server.
                    try {
                        // Resolve to new storage server and try again
                        storageServer = storagePlatform.resolve(credentials, retryManager, cancellationToken, telemetrySession);
                    } catch (InterruptedIOException ex2) {
                        // Cancelled. Do not try to continue
                        throw createBackupSessionCancelledException(ex2, exception);
                    } catch (IOException | StoragePlatformException ex2) {
                        // Failed to resolve storage server
                        exception.addSuppressed(ex2);
                        // A failed resolution ends the retries; its error is kept as suppressed on
                        // the first failure.
                        break;
                    }

                    // Only continue if not cancelled
                    if (cancellationToken.isCancelled()) {
                        // Cancellation is checked here because a cancel during the wait or the
                        // resolution does not always surface as an InterruptedIOException.
                        throw createBackupSessionCancelledException(exception);
                    }
                } else {
                    // The "no more retries" InterruptedIOException is only attached as suppressed;
                    // the thrown exception is still the first failure.
                    exception.addSuppressed(new InterruptedIOException(strRes.getString("backup.session.creation.aborted.no.more.retries.available")));
                    break;
                }
            } catch (StoragePlatformException ex) {
                if (exception == null) {
                    // With no earlier retryable failure, the platform error is thrown as it is;
                    // otherwise it is attached to the first failure, and no retry follows.
                    throw ex;
                }
                exception.addSuppressed(ex);
                break;
            }
        }

        // Rethrow
        if (exception instanceof IOException) {
            // Rethrows the first failure under whichever of the two checked types it belongs to.
            throw (IOException) exception;
        } else {
            throw (StoragePlatformException) exception;
        }
    }

    /**
     * Nulls are skipped because a cancel can come before any failure has been recorded, in which
     * case the collected exception is still null.
     */
    private InterruptedIOException createBackupSessionCancelledException(Exception... suppressed) {
        InterruptedIOException interruptedIOException = new InterruptedIOException(strRes.getString("backup.session.creation.cancelled"));
        for (Exception exception : suppressed) {
            if (exception != null) {
                interruptedIOException.addSuppressed(exception);
            }
        }
        return interruptedIOException;
    }

    @Override
    public void open(Layout layout) throws IOException, StoragePlatformException {
        // The layout must carry this context's backup date; a mismatch throws
        // IllegalArgumentException before anything is sent.
        Preconditions.checkArgument(layout.getBackupDateInSeconds() == backupDateInSeconds);
        Preconditions.checkState(backupSession != null, "backup session must be created first");

        // The server receives the layout before the local output opens it; done uses the reverse
        // order.
        backupSession.sendLayout(layouts.layoutBytes(layout), retryManager, CancellationCheck.throwInterruptedExceptionIfCancelled(cancellationToken), telemetrySession);
        backupOutput.open(layout);
    }

    @Override
    public void done(Layout layout) throws IOException, StoragePlatformException {
        Preconditions.checkArgument(layout.getBackupDateInSeconds() == backupDateInSeconds);
        // The local output finishes first, and then the final layout is sent; unlike open, there
        // is no check here that the session exists.
        backupOutput.done(layout);
        backupSession.sendLayout(layouts.layoutBytes(layout), retryManager, CancellationCheck.throwInterruptedExceptionIfCancelled(cancellationToken), telemetrySession);
    }

    @Override
    public void endSession() {
        closeSession();
    }

    @Override
    public AbortionToken getAbortionToken() {
        return abortionToken;
    }

    @Override
    public void abort() throws IOException, StoragePlatformException {
        closeSession();
        if (useStagedBackups) {
            return; // for staged backups: just close
        }
        // Deletion uses the manager's withoutCancellation variant and CancellationCheck.DISABLED,
        // not cancellationToken, and targets the server current at this point.
        storageServer.getBackupsManager().deleteBackup(credentials, backupDateInSeconds, retryManager.withoutCancellation(), CancellationCheck.DISABLED, telemetrySession);
    }

    @Override
    public RangeList getMissingEntries(long backupDateInSeconds, UUID indexId, boolean deduplicateMissing, TelemetrySession telemetrySession) throws IOException, StoragePlatformException {
        // Goes straight to the session field, which is null before beginSession and after
        // closeSession.
        return backupSession.getMissingFiles(backupDateInSeconds, indexId, deduplicateMissing, telemetrySession);
    }

    @Override
    public ClientBackupType getClientBackupType() {
        if (this.useStagedBackups) {
            return ClientBackupType.STAGED;
        }
        return ClientBackupType.STREAM;
    }

    private void closeSession() {
        statusText.set(StatusLevel.INFO, strRes.getString("ui.backupprogressui.closing.backup.session"));
        // The updater is stopped before the session is closed; because stopUpdate waits for the
        // updater's lock, no settings send is still running on the session when it closes.
        settingUpdater.stopUpdate();
        BackupSession session = this.backupSession;
        // The field is cleared before close, so the context drops the session even if close fails.
        this.backupSession = null;
        if (session != null) {
            try {
                session.close();
            } catch (IOException | StoragePlatformException ex) { // nothing more we can do
                // Close errors are logged and not rethrown, so endSession never throws from here
                // and abort always goes on to its deletion step.
                LOGGER.error(strRes.getString("could.not.close.backup.session"), ex);
            }
        }
    }
}
