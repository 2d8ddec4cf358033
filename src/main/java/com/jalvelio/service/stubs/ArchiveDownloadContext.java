/*
 * Binds account credentials, a server and one archive date, so download code can fetch that
 * archive's layout, transport key, index sizes and index data without repeating them. Each call
 * goes to the server's archives manager and identifies the archive by its date in epoch seconds.
 * Only the transport-key request receives the retry manager. Only the transport-key and index
 * downloads honour the cancellation token; layout and size requests get only the telemetry
 * session.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.ArchiveServer;
import com.jalvelio.cloud.CancellationCheck;
import com.jalvelio.cloud.ProgressCallback;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.security.SecureKey;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.util.UUID;

class ArchiveDownloadContext {
    private final AccountCredentials credentials;
    private final ArchiveServer archiveServer;
    private final ArchiveDate archiveDate;
    private final CancellationToken cancellationToken;
    private final RetryManager retryManager;
    private final TelemetrySession telemetrySession;

    ArchiveDownloadContext(AccountCredentials credentials,
                           ArchiveServer archiveServer,
                           ArchiveDate archiveDate,
                           CancellationToken cancellationToken,
                           RetryManager retryManager,
                           TelemetrySession telemetrySession) {
        this.credentials = credentials;
        this.archiveServer = archiveServer;
        this.archiveDate = archiveDate;
        this.cancellationToken = cancellationToken;
        this.retryManager = retryManager;
        this.telemetrySession = telemetrySession;
    }

    ArchiveDate getArchiveDate() {
        return archiveDate;
    }

    byte[] getLayout() throws IOException, StoragePlatformException {
        return archiveServer.getArchivesManager().getLayout(
                this.credentials,
                this.archiveDate.getDateInSeconds(),
                this.telemetrySession);
    }

    SecureKey getTransportKey() throws IOException, StoragePlatformException {
        // The raw key returned by the archives manager is wrapped as a SecureKey.
        // ArchiveDownloadService uses it as the fallback when the account's own encryption key
        // does not yield the backup key.
        return new SecureKey(
                this.archiveServer.getArchivesManager().getTransportKey(
                        this.credentials,
                        this.archiveDate.getDateInSeconds(),
                        this.retryManager,
                        CancellationCheck.delegateToCancellationTokenCheck(this.cancellationToken),
                        this.telemetrySession));
    }

    /**
     * Reports the stored size of one index. ArchiveDownloadService sums these sizes to set its
     * progress total before downloading anything.
     */
    long getIndexSize(UUID indexId) throws IOException, StoragePlatformException {
        return archiveServer.getArchivesManager().getIndexSize(
                this.credentials,
                this.archiveDate.getDateInSeconds(),
                indexId,
                this.telemetrySession);
    }

    void downloadIndex(
            UUID indexId,
            ProgressCallback progressListener,
            SeekableByteChannel target
    ) throws IOException, StoragePlatformException {
        // The caller's listener is passed through ProgressCallback.sum. The target channel comes
        // from the caller, which also closes it.
        this.archiveServer.getArchivesManager().downloadIndex(
                this.credentials,
                this.archiveDate.getDateInSeconds(),
                indexId,
                ProgressCallback.sum(progressListener),
                target,
                CancellationCheck.delegateToCancellationTokenCheck(this.cancellationToken),
                this.telemetrySession);
    }
}
