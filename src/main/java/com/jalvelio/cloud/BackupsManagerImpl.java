/*
 * Manages backups on the storage server as entities of the "backups" kind, building on the list,
 * path, session, download and delete helpers of the abstract base. Listing, cache download,
 * missing-file lookup and deletion each turn a backup date in seconds into a server path or id,
 * then delegate to those helpers or to the missing files manager. Creating a backup session also
 * passes a sync token along. The stored token goes to the server and is compared with the token
 * the server echoes back, and the new session id is committed as the next token before the session
 * object is built.
 */
package com.jalvelio.cloud;

import com.jalvelio.cloud.backuppayload.ProxySupplier;
import com.jalvelio.cloud.sync.SyncTokenService;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.utils.Redactor;
import com.jalvelio.settings.SettingStore;
import com.google.common.base.Strings;
import com.talrotro.telemetry.TelemetrySession;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BackupsManagerImpl extends AbstractEntityManager implements BackupsManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupsManagerImpl.class);

    private final StoragePlatformClient client;
    private final RequestManager requestManager;
    private final ErrorManager errorManager;
    private final StringResource strRes;
    private final SettingStore settings;
    private final MissingFilesManager missingFilesManager;
    private final FileService fileService;
    private final SyncTokenService syncTokenService;
    private final ProxySupplier proxySupplier;

    BackupsManagerImpl(
            final StoragePlatformClient client,
            StringResource strRes,
            final RequestManager requestManager,
            final ErrorManager errorManager,
            @Nonnull SettingStore settings,
            MissingFilesManager missingFilesManager,
            TransportKeyManager transportKeyManager,
            FileService fileService,
            SyncTokenService syncTokenService,
            ProxySupplier proxySupplier) {

        // Registers with the base class under the "backups" name; the collaborators are also kept
        // here because the session objects built below need them directly.
        super("backups", client, errorManager, requestManager, transportKeyManager);
        this.client = client;
        this.requestManager = requestManager;
        this.errorManager = errorManager;
        this.strRes = strRes;
        this.settings = settings;
        this.missingFilesManager = missingFilesManager;
        this.fileService = fileService;
        this.syncTokenService = syncTokenService;
        this.proxySupplier = proxySupplier;
    }

    @Override
    public List<StoragePlatformBackupInfo> getBackupList(
            final AccountCredentials credentials,
            RetryManager retryManager,
            final CancellationCheck cancellationCheck,
            TelemetrySession telemetrySession)
            throws StoragePlatformException, IOException {

        // Defaults finalizePending to true; use the longer overload to pass false.
        return getBackupList(credentials, retryManager, cancellationCheck, true, telemetrySession);
    }

    @Override
    public List<StoragePlatformBackupInfo> getBackupList(
            final AccountCredentials credentials,
            RetryManager retryManager,
            final CancellationCheck cancellationCheck,
            boolean finalizePending,
            TelemetrySession telemetrySession)
            throws StoragePlatformException, IOException {

        // Delegates to the generic entity listing typed to backup info, passing a message key for
        // the failure case along with the retry, cancellation and finalize settings.
        return getEntityList(credentials, StoragePlatformBackupInfo.class, "could.not.get.list.of.previous.backups.from.storageserver.on.0", retryManager, cancellationCheck, finalizePending, telemetrySession);
    }

    @Override
    public void downloadCache(
            final AccountCredentials credentials,
            final long backupDateInSeconds,
            final UUID indexId,
            final ProgressCallback progressCallback,
            final SeekableByteChannel channel,
            final CancellationCheck cancellationCheck,
            TelemetrySession telemetrySession
    ) throws IOException, StoragePlatformException {

        // The cache lives under the backup's path, then the index id, then "cache", as <backup
        // path>/<indexId>/cache; the bytes are written into the caller's channel.
        final String path = getEntityPath(backupDateInSeconds) + "/" + indexId.toString() + "/cache";

        download(credentials, path, progressCallback, channel, cancellationCheck, telemetrySession);
    }

    @Override
    public RestoreSession createRestoreSession(
            AccountCredentials credentials,
            final long backupDateInSeconds,
            RetryManager retryManager,
            final CancellationCheck cancellationCheck,
            TelemetrySession telemetrySession
    ) throws IOException, StoragePlatformException {

        // The same date text goes both into the request parameter and into the restore session, so
        // both refer to one backup.
        final String backupDateText = getEntityId(backupDateInSeconds);

        // Opens a server session of type "restore" for that date; if this throws, no
        // RestoreSession is created.
        final Session session = createSession(
                credentials,
                "restore",
                "&backupDate=" + backupDateText,
                retryManager,
                cancellationCheck,
                telemetrySession
        );

        return new RestoreSession(telemetrySession, client, requestManager, errorManager, retryManager, credentials, session, backupDateText, strRes);
    }

    @Override
    public BackupSession createBackupSession(
            AccountCredentials credentials,
            final long backupDateInSeconds,
            RetryManager retryManager,
            final CancellationCheck cancellationCheck,
            IssueHandler issueHandler,
            TelemetrySession telemetrySession
    ) throws IOException, StoragePlatformException {

        final String backupDateText = getEntityId(backupDateInSeconds);

        String backupDateParameter = "&backupDate=" + backupDateText;

        Optional<String> lastBackupSessionID = syncTokenService.getToken();

        // Builds the query suffix: with a stored token T and date text D the result is
        // "&backupDate=D&lastBackupSessionID=T", and with no stored token it is just
        // "&backupDate=D".
        String parameters = lastBackupSessionID
                .map(s -> backupDateParameter + "&lastBackupSessionID=" + s)
                .orElse(backupDateParameter);

        // Opens a "backup" session; if this throws, the stored token stays as it was because the
        // commit below is never reached.
        final Session session = createSession(credentials, "backup", parameters, retryManager, cancellationCheck, telemetrySession);

        // The comparison runs only when a token was sent, since otherwise there is nothing to
        // compare the server's value against.
        lastBackupSessionID.ifPresent(ourToken ->
                checkLastBackupSessionID(ourToken, session.getLastBackupSessionID(), session.getId(), issueHandler)
        );
        // The new session id becomes the token for the next backup. It is committed even when the
        // check above raised a warning, because the check reports the issue rather than throwing.
        syncTokenService.commit(session.getId());

        return new BackupSession(client, requestManager, errorManager, retryManager, credentials, session, backupDateText, strRes, fileService, settings, proxySupplier, missingFilesManager, telemetrySession);
    }

    /**
     * Raises a warning issue when the server's last token differs from the one this client sent,
     * with only redacted forms of the tokens going to the log and into the issue. A null or empty
     * server token counts as a match, and the comparison ignores case. So client "abcd" against
     * server "ABCD" raises nothing, while against "efgh" it raises a warning.
     */
    private void checkLastBackupSessionID(String ourToken, String theirToken, String nextToken, IssueHandler issueHandler) {
        String redactedClientToken = Redactor.redact(ourToken, 4, 4);
        String redactedServerToken = Redactor.redact(theirToken, 4, 4);
        String redactedNextToken = Redactor.redact(nextToken, 4, 4);

        LOGGER.debug("Sync token: client={}, server={}, next expected token={}", redactedClientToken, redactedServerToken, redactedNextToken);

        if (!
                (Strings.isNullOrEmpty(theirToken) || theirToken.equalsIgnoreCase(ourToken))
        ) {
            Issue issue = Issue.warning("backup.detected.multiple.clients.client.0.server.1", redactedClientToken, redactedServerToken);

            // The issue is logged using the string resources and also handed to the caller's
            // handler, which decides what to do with it.
            issue.logIssue(strRes, LOGGER);
            issueHandler.handle(issue);
        }
    }

    @Override
    public RangeList getMissingFiles(
            final AccountCredentials credentials,
            final long backupDateInSeconds,
            final UUID indexId,
            TelemetrySession telemetrySession
    ) throws IOException, StoragePlatformException {

        // Missing-file data sits at <backup path>/<indexId>/missing.
        final String path = getEntityPath(backupDateInSeconds) + "/" + indexId + "/missing";

        // Retries are always disabled for this lookup, whatever policy other calls use, so
        // failures reach the caller on the first attempt.
        return missingFilesManager.getMissingFiles(path, RetryManager.disabled(), credentials, telemetrySession);
    }

    @Override
    public void deleteBackup(
            AccountCredentials credentials,
            final long backupDateInSeconds,
            RetryManager retryManager,
            final CancellationCheck cancellationCheck,
            TelemetrySession telemetrySession
    ) throws IOException, StoragePlatformException {

        // Deletion goes through the shared entity delete, keyed by the backup date and given a
        // failure message key.
        delete(credentials, backupDateInSeconds, "could.not.delete.backup.on.storageserver.0", retryManager, cancellationCheck, telemetrySession);
    }
}
