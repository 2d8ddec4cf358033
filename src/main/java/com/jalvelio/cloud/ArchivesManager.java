/*
 * Defines the operations for one archive server's archives. Most are keyed by account credentials
 * and an archive date in seconds, and some also take an archive UUID. The operations cover listing
 * archives, fetching the transport key and layout, sizing and downloading the index, finding
 * missing files, opening sessions and deleting archives.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.RangeList;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.util.List;
import java.util.UUID;

public interface ArchivesManager
{
    /**
     * The canDecrypt flag is passed along with the retry and cancellation hooks; this listing call
     * takes no archive date.
     */
    List<StoragePlatformArchiveInfo> getList(final AccountCredentials credentials, RetryManager retryManager, CancellationCheck cancellationCheck, boolean canDecrypt, TelemetrySession telemetrySession)
        throws StoragePlatformException, IOException;

    byte[] getTransportKey(AccountCredentials credentials, long archiveDateInSeconds, RetryManager retryManager, CancellationCheck cancellationCheck, TelemetrySession telemetrySession)
        throws IOException, StoragePlatformException;

    /**
     * Returns raw bytes with no retry manager or cancellation check, unlike getTransportKey and
     * createSession.
     */
    byte[] getLayout(AccountCredentials credentials, long archiveDateInSeconds, TelemetrySession telemetrySession)
        throws IOException, StoragePlatformException;

    Long getIndexSize(AccountCredentials credentials, long archiveDateInSeconds, UUID archiveId, TelemetrySession telemetrySession)
        throws IOException, StoragePlatformException;

    /**
     * Writes the index into the caller's seekable channel, reports progress through the callback
     * and checks the cancellation hook.
     */
    void downloadIndex(AccountCredentials credentials, long archiveDateInSeconds, UUID archiveId, final ProgressCallback progressCallback, final SeekableByteChannel channel, CancellationCheck cancellationCheck, TelemetrySession telemetrySession)
        throws IOException, StoragePlatformException;

    ArchiveSession createSession(AccountCredentials credentials, long archiveDateInSeconds, RetryManager retryManager, CancellationCheck cancellationCheck, TelemetrySession telemetrySession)
        throws IOException, StoragePlatformException;

    void delete(final AccountCredentials credentials, final long archiveDateInSeconds, RetryManager retryManager, CancellationCheck cancellationCheck, TelemetrySession telemetrySession)
        throws IOException, StoragePlatformException;

    /**
     * Returns a RangeList describing the files missing from the archive identified by the date and
     * UUID.
     */
    RangeList getMissingFiles(AccountCredentials credentials, long archiveDateInSeconds, UUID archiveId, TelemetrySession telemetrySession) throws IOException, StoragePlatformException;
}
